/*
 * Creates one instance of a named class from a jar. It builds a fresh class loader for the jar
 * through JarLoader, loads the class, lets ExtensionPatches rewrite it, then calls its public
 * no-arg constructor. Any failure is printed and yields null, which callers must handle.
 */
package dev.welranor.aniyomibridge.loader;

import java.lang.reflect.Constructor;
import java.net.URLClassLoader;

import org.jboss.logging.Logger;

public class ExtensionLoader {

    private static final Logger LOGGER = Logger.getLogger(ExtensionLoader.class);

    public static Object loadClassFromJar(String jarPath, String className) {

        Object instance = null;
        
        try {
            LOGGER.info("Attempting to load: " + className);

            // Create a class loader for the JAR
            URLClassLoader classLoader = JarLoader.getJarClassLoader(jarPath);

            // Load the class dynamically
            Class<?> clazz = classLoader.loadClass(className);

            // Patching happens before construction, so any patched method that the constructor
            // calls already runs the replaced code.
            ExtensionPatches.applyExtensionPatchesToJVM(clazz, classLoader);

            LOGGER.info("Class " + className + " loaded successfully.");

            // Get the no-arg constructor
            Constructor<?> constructor = clazz.getConstructor();
            LOGGER.info("Constructor found: " + constructor);

            // Instantiate the object
            instance = constructor.newInstance();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }
}
