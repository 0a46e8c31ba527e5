package dev.welranor.aniyomibridge.loader.interceptors;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

public class KickAssAnimeInterceptor {

    public static class KickAssAnimeFiltersGetSearchParamsInterceptor {
        @RuntimeType
        public static Object intercept(@AllArguments Object[] args) throws Exception {
            System.out.println("Intercepted getSearchParameters, returning new FilterSearchParams");
            // The extension class is only reachable through the context class loader
            Class<?> clazz = Class.forName("eu.kanade.tachiyomi.animeextension.en.kickassanime.KickAssAnimeFilters$FilterSearchParams", true, Thread.currentThread().getContextClassLoader());
            Object instance = clazz.getDeclaredConstructor().newInstance();
            return instance;
        }
    }
}
