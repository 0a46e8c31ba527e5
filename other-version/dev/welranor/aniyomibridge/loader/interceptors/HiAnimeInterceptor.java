/*
 * Supplies a ByteBuddy delegation target that ignores every argument of the intercepted call and
 * returns a fresh, default ZoroThemeFilters.FilterSearchParams instead.
 */
package dev.welranor.aniyomibridge.loader.interceptors;

import eu.kanade.tachiyomi.multisrc.zorotheme.ZoroThemeFilters;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

public class HiAnimeInterceptor {
    public static class ZoroThemeFiltersGetSearchParamsInterceptor {
        @RuntimeType
        public static Object intercept(@AllArguments Object[] args) {
            return new ZoroThemeFilters.FilterSearchParams();
        }
    }
}
