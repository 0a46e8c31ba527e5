/*
 * Converts Android APK or DEX content into JAR files with dex2jar, from a local file, from raw
 * bytes, or from a URL downloaded with a shared OkHttp client. The URL path first looks in the
 * given directory for an already converted JAR named after the extension and reuses it. Otherwise
 * it downloads the whole APK into memory and passes the bytes to the byte-array conversion. Errors
 * are caught: the dex2Jar methods log them and return null, while dex2File only prints them.
 */
package dev.welranor.aniyomibridge.utils;

import com.googlecode.d2j.Method;
import com.googlecode.d2j.dex.Dex2jar;
import com.googlecode.d2j.dex.DexExceptionHandler;
import com.googlecode.d2j.node.DexMethodNode;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jboss.logging.Logger;
import org.objectweb.asm.MethodVisitor;

public class ApkUtils {

    private static final Logger LOGGER = Logger.getLogger(ApkUtils.class);
    /**
     * A single client is shared by all downloads, so its connection pool and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void dex2File(File apkOrDexFile, File destination) {
        try {
            Dex2jar d2Jar = Dex2jar.from(apkOrDexFile).withExceptionHandler(new DexExceptionHandler() {
                @Override
                public void handleFileException(Exception e) {
                    e.printStackTrace();
                }
                @Override
                public void handleMethodTranslateException(Method method, DexMethodNode dexMethodNode, MethodVisitor methodVisitor, Exception e) {
                    e.printStackTrace();
                }
            });
            d2Jar.to(destination.toPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File dex2Jar(String url, String extensionFileName, String jarsPath) {
        File outputJar = new File(jarsPath, extensionFileName + ".jar");
        // Only the file's existence decides reuse, and the URL is not consulted. A different URL
        // with the same extension name therefore returns the existing JAR.
        if (outputJar.exists()) {
            LOGGER.info("Found existing JAR file: " + outputJar.getAbsolutePath());
            return outputJar;
        }
        try {
            LOGGER.info("Downloading APK from " + url);
            byte[] apkData = downloadUrl(url);

            return dex2Jar(apkData, extensionFileName, jarsPath);
        } catch (Exception e) {
            LOGGER.error("Error processing APK from URL", e);
            return null;
        }
    }

    public static File dex2Jar(byte[] apkBytes, String extensionFileName, String jarsPath) {
        File outputJar = new File(jarsPath, extensionFileName + ".jar");

        try {
            // The handler logs file-level and method-level conversion errors instead of rethrowing
            // them.
            Dex2jar d2Jar = Dex2jar.from(apkBytes).withExceptionHandler(new DexExceptionHandler() {
                @Override
                public void handleFileException(Exception e) {
                    LOGGER.error("File error during conversion", e);
                }

                @Override
                public void handleMethodTranslateException(Method method, DexMethodNode dexMethodNode, MethodVisitor methodVisitor, Exception e) {
                    LOGGER.error("Method translation error during conversion", e);
                }
            });

            LOGGER.info("Converting APK bytes to JAR");
            d2Jar.to(outputJar.toPath());

            return outputJar;
        } catch (Exception e) {
            LOGGER.error("Error converting APK bytes to JAR", e);
            return null;
        }
    }

    private static byte[] downloadUrl(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            // Non-2xx statuses become an IOException, which the URL overload catches and turns
            // into a null result.
            if (!response.isSuccessful()) {
                throw new IOException("Failed to download APK: " + response);
            }
            // The whole body is read into memory before try-with-resources closes the response.
            return response.body().bytes();
        }
    }

}
