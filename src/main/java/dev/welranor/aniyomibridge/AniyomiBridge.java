/*
 * Loads anime and manga extensions from package URLs and answers search, listing and media queries
 * against them. Each load call derives a short name from the URL, converts the package to a jar
 * with ApkUtils.dex2Jar, builds its entry class through ExtensionLoader, and stores it under that
 * name in one of two static maps that every instance of this class shares. The query methods look
 * a source up by that name, call the matching CoroutineUtils method, call get() on its result and
 * copy what comes back into a new list. init must run before any load, since the extension patches
 * reload classes through the ByteBuddy agent it installs.
 */
package dev.welranor.aniyomibridge;

import dev.welranor.aniyomibridge.loader.ExtensionLoader;
import dev.welranor.aniyomibridge.loader.ExtensionPatches;
import dev.welranor.aniyomibridge.loader.JarInspector;
import dev.welranor.aniyomibridge.utils.ApkUtils;
import dev.welranor.aniyomibridge.utils.CoroutineUtils;

import eu.kanade.tachiyomi.animesource.model.SAnime;
import eu.kanade.tachiyomi.animesource.model.SEpisode;
import eu.kanade.tachiyomi.animesource.model.Video;
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource;
import eu.kanade.tachiyomi.source.CatalogueSource;
import eu.kanade.tachiyomi.source.model.Page;
import eu.kanade.tachiyomi.source.model.SChapter;
import eu.kanade.tachiyomi.source.model.SManga;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

import uy.kohesive.injekt.InjektKt;
import uy.kohesive.injekt.MyInjektModule;

public class AniyomiBridge {
    private static final Logger LOGGER = Logger.getLogger(AniyomiBridge.class);

    public static final CoroutineUtils COROUTINE_UTILS = CoroutineUtils.INSTANCE;

    /**
     * A name parsed from a URL that appears as a key here is replaced by its paired value before
     * it becomes a source key, so an extension parsed as torrentioanime is stored as torrentio.
     */
    private static final Map<String, String> correctedName = Map.of(
        "torrentioanime", "torrentio",
        "zoro", "hianime"
    );

    /**
     * Static, so every AniyomiBridge object sees the same loaded sources; loading a second
     * extension with the same derived name replaces the earlier entry.
     */
    private static final Map<String, AnimeHttpSource> animeSources = new HashMap<>();
    private static final Map<String, CatalogueSource> mangaSources = new HashMap<>();

    /**
     * The agent is installed before the Injekt module is imported; without the agent,
     * ClassReloadingStrategy.fromInstalledAgent fails inside the patch step and extensions load
     * with their original methods.
     */
    public static void init() {
        ExtensionPatches.installByteBuddyAgent();
        InjektKt.getInjekt().importModule(MyInjektModule.INSTANCE);
    }

    /**
     * The name and file name are derived outside the try block, so a URL whose file name has no
     * '-' after its first '.' makes getExtensionName throw straight to the caller instead of being
     * logged.
     */
    public void loadAnimeExtension(String extensionUrl, String basePath) {

        String extensionName = getExtensionName(extensionUrl);
        File jarFile = ApkUtils.dex2Jar(extensionUrl, getExtensionFileName(extensionUrl), basePath);
        
        try {
            // Asserts only run when the JVM is started with -ea; otherwise a null jar or instance
            // surfaces as a NullPointerException, which the catch below logs.
            assert jarFile != null;

            Object instance = ExtensionLoader.loadClassFromJar(jarFile.getPath(), JarInspector.getClassName(jarFile.getPath(), extensionName));

            assert instance != null;
            LOGGER.infof("Loaded class: %s", instance.getClass().getName());

            // A class that loads but is not an AnimeHttpSource is logged and not stored, so it
            // never shows up in getAnimeLoadedExtensions.
            if(instance instanceof AnimeHttpSource) {
                AnimeHttpSource animeSource = (AnimeHttpSource) instance;
                animeSources.put(extensionName, animeSource);
                LOGGER.info("Loaded Anime extension: " + animeSource.getClass().getName());
            } else {
                LOGGER.errorf("Failed to load the extension as AnimeHttpSource");
            }
        } catch(Exception e) {
            LOGGER.error("Failed to load the extension as AnimeHttpSource", e);
        }
    }

    /**
     * Takes the same steps as loadAnimeExtension, but the instance must be a CatalogueSource and
     * it goes into mangaSources.
     */
    public void loadMangaExtension(String extensionUrl, String basePath) {

        String extensionName = getExtensionName(extensionUrl);
        File jarFile = ApkUtils.dex2Jar(extensionUrl, getExtensionFileName(extensionUrl), basePath);
        
        try {
            assert jarFile != null;

            Object instance = ExtensionLoader.loadClassFromJar(jarFile.getPath(), JarInspector.getClassName(jarFile.getPath(), extensionName));

            assert instance != null;
            LOGGER.infof("Loaded class: %s", instance.getClass().getName());

            if(instance instanceof CatalogueSource) {
                CatalogueSource mangaSource = (CatalogueSource) instance;
                mangaSources.put(extensionName, mangaSource);
                LOGGER.info("Loaded Manga extension: " + mangaSource.getClass().getName());
            } else {
                LOGGER.errorf("Failed to load the extension as CatalogueSource");
            }
        } catch(Exception e) {
            LOGGER.error("Failed to load the extension as CatalogueSource", e);
        }
    }

    /**
     * Returns an unmodifiable snapshot of the keys, in whatever order the HashMap yields them.
     */
    public List<String> getAnimeLoadedExtensions() {
        return animeSources.keySet().stream().toList();
    }

    public List<String> getMangaLoadedExtensions() {
        return mangaSources.keySet().stream().toList();
    }

    /**
     * Keeps the text after the last '/', drops everything up to and including the first '.', then
     * keeps what comes before the first '-'. For dir/abc.xyz-v1.2.apk that gives abc.xyz-v1.2.apk,
     * then xyz-v1.2.apk, then xyz. With no '-' left, indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private String getExtensionName(String extensionUrl) {

        LOGGER.infof("Getting extension name for " + extensionUrl);
        String fileName = extensionUrl.substring(extensionUrl.lastIndexOf("/") + 1);
        String extensionAndVersion = fileName.substring(fileName.indexOf(".") + 1);

        String extensionName = extensionAndVersion.substring(0, extensionAndVersion.indexOf("-"));

        if(correctedName.containsKey(extensionName)){
            return correctedName.get(extensionName);
        }

        return extensionName;
    }

    /**
     * Takes the first two steps of getExtensionName without the cut at '-', so
     * dir/abc.xyz-v1.2.apk yields xyz-v1.2.apk. A file name with no '.' is returned whole, because
     * indexOf gives -1 and -1 + 1 is 0.
     */
    private String getExtensionFileName(String extensionUrl) {

        LOGGER.infof("Getting extension file name for " + extensionUrl);
        String fileName = extensionUrl.substring(extensionUrl.lastIndexOf("/") + 1);

        return fileName.substring(fileName.indexOf(".") + 1);
    }

    /**
     * Any exception from the async call or from get() is logged and the list stays empty, so a
     * caller cannot tell an empty result from a failure.
     */
    public List<SAnime> getAnimeSearchResults(String query, int page, String animeSource) {

        AnimeHttpSource animeHttpSource = animeSources.get(animeSource);

        List<SAnime> animes = new ArrayList<>();

        try {
            animes.addAll(COROUTINE_UTILS.getSearchAnimeAsync(animeHttpSource, page, query).get().getAnimes());
        } catch (Exception e) {
            LOGGER.error("Failed to get search anime for " + animeSource, e);
        }

        return animes;
    }

   /**
    * Mirrors getAnimeSearchResults, reading from mangaSources and unwrapping getMangas() instead.
    */
   public List<SManga> getMangaSearchResults(String query, int page, String mangaSource) {

        CatalogueSource mangaCatalogueSource = mangaSources.get(mangaSource);

        List<SManga> mangas = new ArrayList<>();

        try {
            mangas.addAll(COROUTINE_UTILS.getSearchMangaAsync(mangaCatalogueSource, page, query).get().getMangas());
        } catch (Exception e) {
            LOGGER.error("Failed to get search manga for " + mangaSource, e);
        }

        return mangas;
    }

    /**
     * Follows the search pattern: the result is awaited, then copied into a new list the caller
     * may modify, and the list stays empty on failure.
     */
    public List<SEpisode> getEpisodeList(SAnime anime, String animeSource) {

        AnimeHttpSource animeHttpSource = animeSources.get(animeSource);

        List<SEpisode> episodes = new ArrayList<>();

        try {
            episodes.addAll(COROUTINE_UTILS.getEpisodeListAsync(animeHttpSource, anime).get());
        } catch (Exception e) {
            LOGGER.error("Failed to get episode list for " + animeSource, e);
        }

        return episodes;
    }

    public List<SChapter> getChapterList(SManga manga, String mangaSource) {

        CatalogueSource mangaCatalogueSource = mangaSources.get(mangaSource);

        List<SChapter> chapters = new ArrayList<>();

        try {
            chapters.addAll(COROUTINE_UTILS.getChapterListAsync(mangaCatalogueSource, manga).get());
        } catch (Exception e) {
            LOGGER.error("Failed to get chapter list for " + mangaSource, e);
        }

        return chapters;
    }

    /**
     * Takes an episode from getEpisodeList of the same source and returns an empty list if the
     * lookup fails.
     */
    public List<Video> getVideoList(SEpisode episode, String animeSource) {

        AnimeHttpSource animeHttpSource = animeSources.get(animeSource);

        List<Video> videos = new ArrayList<>();

        try {
            videos.addAll(COROUTINE_UTILS.getVideoListAsync(animeHttpSource, episode).get());
        } catch (Exception e) {
            LOGGER.error("Failed to get video list for " + animeSource, e);
        }

        return videos;
    }

    public List<Page> getPageList(SChapter chapter, String mangaSource) {

        CatalogueSource mangaCatalogueSource = mangaSources.get(mangaSource);

        List<Page> pages = new ArrayList<>();

        try {
            pages.addAll(COROUTINE_UTILS.getPageListAsync(mangaCatalogueSource, chapter).get());
        } catch (Exception e) {
            LOGGER.error("Failed to get page list for " + mangaSource, e);
        }

        return pages;
    }
}
