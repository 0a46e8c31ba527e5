/*
 * Rewrites methods of specific extension classes after they are loaded, handing each matched
 * method to an interceptor class through ByteBuddy method delegation. applyExtensionPatchesToJVM
 * picks a patch by the fully qualified class name. It redefines that class, or in one case a
 * companion filters class from the same loader, and reloads it in place through the agent, so
 * installByteBuddyAgent must have run first. A class with no matching case is left unchanged, and
 * only a warning is logged.
 */
package dev.welranor.aniyomibridge.loader;

import dev.welranor.aniyomibridge.loader.interceptors.AnimeKaiInterceptor;
import dev.welranor.aniyomibridge.loader.interceptors.KickAssAnimeInterceptor;
import dev.welranor.aniyomibridge.loader.interceptors.TorrentioAnimeInterceptor;

import java.net.URLClassLoader;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassReloadingStrategy;
import net.bytebuddy.dynamic.scaffold.TypeValidation;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;

import org.jboss.logging.Logger;

public class ExtensionPatches {

    private static final Logger LOGGER = Logger.getLogger(ExtensionPatches.class);

    /**
     * Type validation is turned off, so ByteBuddy skips its checks on the types it redefines.
     */
    private static final ByteBuddy BYTE_BUDDY = new ByteBuddy().with(TypeValidation.DISABLED);

    public static void applyExtensionPatchesToJVM(Class<?> clazz, URLClassLoader classLoader) {
        try {
            switch (clazz.getName()) {
                // This patch targets the filters class rather than the extension class itself, so
                // the filters class is loaded by name through the extension's own loader and is
                // redefined there.
                case "eu.kanade.tachiyomi.animeextension.en.kickassanime.KickAssAnime": {
                    Class<?> filtersClazz = classLoader.loadClass("eu.kanade.tachiyomi.animeextension.en.kickassanime.KickAssAnimeFilters");

                    LOGGER.infof("Applying KickAssAnimeFilters.getSearchParameters patch to JVM");
                    // The matcher takes every non-synthetic method whose name starts with the
                    // prefix, so any overloads are delegated as well; synthetic methods keep their
                    // bodies.
                    BYTE_BUDDY.redefine(filtersClazz)
                            .method(ElementMatchers.nameStartsWith("getSearchParameters").and(ElementMatchers.not(ElementMatchers.isSynthetic())))
                            .intercept(MethodDelegation.to(KickAssAnimeInterceptor.KickAssAnimeFiltersGetSearchParamsInterceptor.class))
                            .make().load(classLoader, ClassReloadingStrategy.fromInstalledAgent());
                    // Each case returns, so the warning below is reached only for class names with
                    // no case.
                    return;
                }
                case "eu.kanade.tachiyomi.animeextension.all.torrentioanime.Torrentio": {
                    LOGGER.infof("Applying Torrentio.makeGraphQLRequest patch to JVM");
                    BYTE_BUDDY.redefine(clazz) // Redefine the specific class
                            .method(ElementMatchers.nameStartsWith("makeGraphQLRequest").and(ElementMatchers.not(ElementMatchers.isSynthetic()))) // Target the method to intercept
                            .intercept(MethodDelegation.to(TorrentioAnimeInterceptor.GraphQLRequestInterceptor.class)) // Interceptor class
                            .make()
                            .load(classLoader, ClassReloadingStrategy.fromInstalledAgent()); // Load using the agent
                    return;
                }
                case "eu.kanade.tachiyomi.animeextension.en.animekai.AnimeKai":{
                    LOGGER.infof("Applying AnimeKai.getCacheControl patch to JVM");
                    BYTE_BUDDY.redefine(clazz) // Redefine the specific class
                            .method(ElementMatchers.nameStartsWith("getCacheControl").and(ElementMatchers.not(ElementMatchers.isSynthetic()))) // Target the method to intercept
                            .intercept(MethodDelegation.to(AnimeKaiInterceptor.GetCacheControlInterceptor.class)) // Interceptor class
                            .make()
                            .load(classLoader, ClassReloadingStrategy.fromInstalledAgent()); // Load using the agent
                    return;
                }
            }

            LOGGER.warnf("No patches defined for class: %s", clazz.getName());
        } catch (Exception e) {
            // A failed patch is logged and swallowed, so the caller still builds the class with
            // its original methods.
            e.printStackTrace();
            LOGGER.errorf("Failed to apply extension patches to JVM: %s", e.getMessage());
        }
    }

    /**
     * ByteBuddyAgent.install attaches an instrumentation agent to the running JVM. If that fails,
     * the failure is only logged, and each later patch attempt fails inside
     * applyExtensionPatchesToJVM.
     */
    public static void installByteBuddyAgent() {
        try {
            ByteBuddyAgent.install(); // Ensures the ByteBuddy agent is installed
            LOGGER.info("ByteBuddy agent installed successfully.");
        } catch (Exception e) {
            LOGGER.errorf("Failed to install ByteBuddy agent: %s", e.getMessage());
        }
    }
}
