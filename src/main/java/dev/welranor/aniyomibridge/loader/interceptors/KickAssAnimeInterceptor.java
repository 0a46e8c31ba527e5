/*
 * Provides a ByteBuddy delegation target that replaces the intercepted call's result with a new,
 * default-constructed KickAssAnimeFilters$FilterSearchParams. The class is loaded by name through
 * the intercepted class's own loader.
 */
package dev.welranor.aniyomibridge.loader.interceptors;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

public class KickAssAnimeInterceptor {

    public static class KickAssAnimeFiltersGetSearchParamsInterceptor {
        @RuntimeType
        public static Object intercept(@AllArguments Object[] args, @Origin Class<?> origin) throws Exception {
            System.out.println("Intercepted getSearchParameters, returning new FilterSearchParams");
            // The extension class is reachable through the loader of the intercepted class, not the context one
            Class<?> clazz = Class.forName("eu.kanade.tachiyomi.animeextension.en.kickassanime.KickAssAnimeFilters$FilterSearchParams", true, origin.getClassLoader());
            // This needs a no-argument constructor. If there is none, NoSuchMethodException
            // propagates out of intercept.
            return clazz.getDeclaredConstructor().newInstance();
        }
    }
}
