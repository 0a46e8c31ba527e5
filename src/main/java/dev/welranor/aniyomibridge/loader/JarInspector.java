/*
 * Finds the fully qualified name of the class inside a jar whose simple name matches an extension
 * name, ignoring case. Entry paths ending in .class become dotted names, and the first match in
 * jar order wins.
 */
package dev.welranor.aniyomibridge.loader;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jboss.logging.Logger;

public class JarInspector {

    private static final Logger LOGGER = Logger.getLogger(JarInspector.class);

    /**
     * Example: the entry eu/kanade/tachiyomi/animeextension/en/animekai/AnimeKai.class matches
     * "animekai". No match throws ClassNotFoundException, and an unreadable jar throws
     * IOException; the jar is closed either way.
     */
    public static String getClassName(String jarPath, String extensionName) throws IOException, ClassNotFoundException {
        LOGGER.info("Looking for class " + extensionName + " in " + jarPath);

        try (JarFile jarFile = new JarFile(jarPath)) {
            // The source class's simple name is the extension name, case aside; a nested class's carries its outer name
            return jarFile.stream()
                    .map(JarEntry::getName)
                    .filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                    .filter(className -> className.substring(className.lastIndexOf('.') + 1).equalsIgnoreCase(extensionName))
                    .findFirst()
                    .orElseThrow(() -> new ClassNotFoundException("No class named " + extensionName + " in " + jarPath));
        }
    }
}
