/*
 * Provides a ByteBuddy delegation target that discards the intercepted call's arguments and
 * returns an OkHttp CacheControl that accepts cached responses up to one hour old.
 */
package dev.welranor.aniyomibridge.loader.interceptors;

import java.util.concurrent.TimeUnit;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

import okhttp3.CacheControl;

public class AnimeKaiInterceptor {

    public static class GetCacheControlInterceptor {
        @RuntimeType
        public static Object intercept(@AllArguments Object[] args) throws Exception {
            return new CacheControl.Builder().maxAge(1, TimeUnit.HOURS).build();
        }
    }
}
