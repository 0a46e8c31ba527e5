/*
 * Builds a separate class loader for one jar file.
 */
package dev.welranor.aniyomibridge.loader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.jboss.logging.Logger;

public class JarLoader {
    private static final Logger LOGGER = Logger.getLogger(JarLoader.class);

    /**
     * The parent is JarLoader's own loader, so shared types such as AnimeHttpSource resolve to the
     * host's copy and the instanceof checks in AniyomiBridge can succeed. The path is not checked
     * for existence here.
     */
    public static URLClassLoader getJarClassLoader(String jarPath) throws IOException {
        File jarFile = new File(jarPath);

        // Convert JAR to URL
        URL jarUrl = jarFile.toURI().toURL();
        LOGGER.info("Loading JAR from: " + jarUrl);

        // Create a URLClassLoader
        return new URLClassLoader(new URL[]{jarUrl}, JarLoader.class.getClassLoader());
    }
}
