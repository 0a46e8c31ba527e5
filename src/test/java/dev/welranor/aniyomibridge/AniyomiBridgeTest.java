/*
 * End-to-end tests of the bridge. Once per class, the sources under src/test/extension are
 * compiled for Java 8 and dexed into one APK held in memory. Before each test, a fresh
 * MockWebServer starts and its address is published as the test.server property that the extension
 * sources read. The dispatcher serves that one APK for every /apk/ path and answers every other
 * request with tab-separated lines derived from the URL.
 */
package dev.welranor.aniyomibridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.dx.command.dexer.Main;

import dev.welranor.aniyomibridge.loader.ExtensionLoader;
import dev.welranor.aniyomibridge.loader.JarInspector;
import dev.welranor.aniyomibridge.utils.ApkUtils;
import dev.welranor.aniyomibridge.utils.CoroutineUtils;
import dev.welranor.aniyomibridge.utils.MediaSourceUtils;

import eu.kanade.tachiyomi.animesource.model.SAnime;
import eu.kanade.tachiyomi.animesource.model.SEpisode;
import eu.kanade.tachiyomi.animesource.model.Video;
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource;
import eu.kanade.tachiyomi.source.model.Page;
import eu.kanade.tachiyomi.source.model.SChapter;
import eu.kanade.tachiyomi.source.model.SManga;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the library on an extension APK built from src/test/extension (kept off the test class
 * path, so the classes come from the converted jar) and served, with the answers to the
 * extension's requests, by a server on 127.0.0.1.
 */
class AniyomiBridgeTest {
    /**
     * Read by the static dispatcher; set once, before any server starts.
     */
    private static byte[] apk;

    /**
     * JUnit Jupiter creates a test instance per method by default, so each test gets a new bridge.
     */
    private final AniyomiBridge bridge = new AniyomiBridge();
    private MockWebServer server;
    private String baseUrl;

    /**
     * A new empty directory per test, passed to the bridge as its work directory.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void initAndBuildExtensionApk(@TempDir Path build) throws Exception {
        // Every test runs behind init(): the patches need its agent, the sources its NetworkHelper
        AniyomiBridge.init();

        // The test class path lets javac resolve the stub host classes and OkHttp; --release 8
        // keeps the class files at a level dx can convert.
        List<String> javacArgs = new ArrayList<>(List.of("--release", "8", "-d", build.toString(),
                "-cp", System.getProperty("java.class.path")));
        try (Stream<Path> files = Files.walk(Path.of("src/test/extension"))) {
            files.filter(file -> file.toString().endsWith(".java")).forEach(file -> javacArgs.add(file.toString()));
        }
        // run returns 0 only on success; null streams send errors to System.err.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javacArgs.toArray(String[]::new)));

        Path apkFile = build.resolve("extension.apk");
        Main.Arguments dx = new Main.Arguments();
        // Because the output name ends in .apk, dx writes an archive holding classes.dex. Only the
        // classes compiled into build go in, so the stubs stay on the test class path.
        dx.parseFlags(new String[] {"--output=" + apkFile});
        dx.fileNames = new String[] {build.toString()};
        assertEquals(0, Main.run(dx));
        apk = Files.readAllBytes(apkFile);
    }

    @BeforeEach
    void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request.getRequestUrl());
            }
        });
        // Port 0 picks a free port, so each test gets its own base URL.
        server.start(0);
        // Drops the trailing slash so paths like "/search" can be appended directly.
        baseUrl = server.url("").toString().replaceAll("/$", "");
        // Must be set before an extension source is constructed, since each source reads it when
        // built.
        System.setProperty("test.server", baseUrl);
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    /** The APK, a 500 for anything "broken", else lines of "url TAB name" made from the request. */
    private static MockResponse answer(HttpUrl url) {
        String path = url.encodedPath();
        // Every APK name gets the same bytes, so only the file name differs between loads.
        if (path.startsWith("/apk/")) {
            return new MockResponse().setBody(new Buffer().write(apk));
        }
        // Checked on the whole URL, so "broken" as a search query or in a path both give 500.
        if (url.toString().contains("broken")) {
            return new MockResponse().setResponseCode(500);
        }
        if (path.equals("/search")) {
            // For q=naruto the body is "/title/naruto TAB naruto": one hit titled with the query.
            return new MockResponse().setBody("/title/" + url.queryParameter("q") + "\t" + url.queryParameter("q"));
        }
        // Other paths echo themselves: /title/naruto/episodes gives "/title/naruto/episodes/1 TAB
        // episodes 1", so each URL prefixes the next request.
        return new MockResponse().setBody(path + "/1\t" + path.substring(path.lastIndexOf('/') + 1) + " 1");
    }

    private String apkUrl(String fileName) {
        return baseUrl + "/apk/" + fileName;
    }

    @Test
    void animeExtensionAnswersSearchEpisodesAndVideos() {
        // KickAssAnime's filters fail on the default filter list: its search works through its patch
        bridge.loadAnimeExtension(apkUrl("aniyomi-en.kickassanime-v14.1.apk"), dir.toString());
        assertTrue(bridge.getAnimeLoadedExtensions().contains("kickassanime"));

        List<SAnime> animes = bridge.getAnimeSearchResults("naruto", 1, "kickassanime");
        assertEquals("naruto", animes.get(0).getTitle());
        // Episodes come from /title/naruto/episodes, and videos from
        // /title/naruto/episodes/1/videos; the video URL is baseUrl plus the echoed path.
        List<SEpisode> episodes = bridge.getEpisodeList(animes.get(0), "kickassanime");
        assertEquals("/title/naruto/episodes/1", episodes.get(0).getUrl());
        List<Video> videos = bridge.getVideoList(episodes.get(0), "kickassanime");
        assertEquals(baseUrl + "/title/naruto/episodes/1/videos/1", videos.get(0).getVideoUrl());
    }

    @Test
    void mangaExtensionAnswersSearchChaptersAndPages() {
        bridge.loadMangaExtension(apkUrl("tachiyomi-en.testmanga-v1.4.apk"), dir.toString());
        assertTrue(bridge.getMangaLoadedExtensions().contains("testmanga"));

        List<SManga> mangas = bridge.getMangaSearchResults("berserk", 1, "testmanga");
        assertEquals("berserk", mangas.get(0).getTitle());
        List<SChapter> chapters = bridge.getChapterList(mangas.get(0), "testmanga");
        // The manga chain follows the same echo rule, through /chapters and /pages.
        assertEquals("/title/berserk/chapters/1", chapters.get(0).getUrl());
        List<Page> pages = bridge.getPageList(chapters.get(0), "testmanga");
        assertEquals(baseUrl + "/title/berserk/chapters/1/pages/1", pages.get(0).getImageUrl());
    }

    @Test
    void patchesSortTorrentioByPopularityAndCacheAnimeKaiForAnHour() throws Exception {
        bridge.loadAnimeExtension(apkUrl("aniyomi-all.torrentioanime-v14.1.apk"), dir.toString());
        bridge.loadAnimeExtension(apkUrl("aniyomi-en.animekai-v14.1.apk"), dir.toString());
        assertTrue(bridge.getAnimeLoadedExtensions().containsAll(List.of("torrentio", "animekai")));
        // Discards the two APK downloads so the next takeRequest is the search.
        server.takeRequest();
        server.takeRequest();

        assertEquals("bleach", bridge.getAnimeSearchResults("bleach", 1, "torrentio").get(0).getTitle());
        // Torrentio itself sends SEARCH_MATCH, so POPULARITY_DESC in the form body shows its
        // search was changed.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("POPULARITY_DESC"));
        bridge.getAnimeSearchResults("bleach", 1, "animekai");
        // AnimeKai's own getter gives no-cache, so max-age=3600 shows it was replaced.
        assertEquals("max-age=3600", server.takeRequest().getHeader("Cache-Control"));
    }

    @Test
    void dex2FileConvertsALocalApkToAJar() throws Exception {
        File jar = dir.resolve("extension.jar").toFile();
        // dex2File takes a local file, so the APK bytes are written to disk first.
        ApkUtils.dex2File(Files.write(dir.resolve("extension.apk"), apk).toFile(), jar);

        try (JarFile jarFile = new JarFile(jar)) {
            assertNotNull(jarFile.getEntry("eu/kanade/tachiyomi/animeextension/en/kickassanime/KickAssAnime.class"));
        }
    }

    @Test
    void coroutineAndBlockingHelpersGiveTheSourcesAnswers() throws Exception {
        // From Java, the suspend block is a lambda taking only the continuation; its plain return
        // value completes the future.
        assertEquals("done", CoroutineUtils.INSTANCE.runSuspendFunction(continuation -> "done").get(10, TimeUnit.SECONDS));

        // Repeats the loading steps by hand: convert the downloaded APK, find the class named like
        // the extension, and instantiate it from the jar.
        File jar = ApkUtils.dex2Jar(apkUrl("aniyomi-en.animekai-v14.1.apk"), "animekai", dir.toString());
        AnimeHttpSource source = (AnimeHttpSource) ExtensionLoader.loadClassFromJar(jar.getPath(), JarInspector.getClassName(jar.getPath(), "animekai"));
        assertEquals("onepiece", MediaSourceUtils.INSTANCE.getSearchAnime(source, 1, "onepiece").getAnimes().get(0).getTitle());
    }

    @Test
    void unknownSourcesAndFailingCallsGiveEmptyListsAtOnce() {
        bridge.loadAnimeExtension(apkUrl("aniyomi-en.animekai-v14.1.apk"), dir.toString());
        bridge.loadMangaExtension(apkUrl("tachiyomi-en.testmanga-v1.4.apk"), dir.toString());
        SAnime brokenAnime = new SAnime();
        brokenAnime.setUrl("/broken");
        SEpisode brokenEpisode = new SEpisode();
        brokenEpisode.setUrl("/broken");
        SManga brokenManga = new SManga();
        brokenManga.setUrl("/broken");
        SChapter brokenChapter = new SChapter();
        brokenChapter.setUrl("/broken");

        // Each call must give an empty list instead of throwing, and the preemptive limit fails
        // the test if any call blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertEquals(List.of(), bridge.getAnimeSearchResults("naruto", 1, "nosuchsource"));
            // "broken" lands in the URL, so the server answers 500 and the source's parse throws.
            assertEquals(List.of(), bridge.getAnimeSearchResults("broken", 1, "animekai"));
            assertEquals(List.of(), bridge.getEpisodeList(brokenAnime, "animekai"));
            assertEquals(List.of(), bridge.getVideoList(brokenEpisode, "animekai"));
            assertEquals(List.of(), bridge.getMangaSearchResults("broken", 1, "testmanga"));
            assertEquals(List.of(), bridge.getChapterList(brokenManga, "testmanga"));
            assertEquals(List.of(), bridge.getPageList(brokenChapter, "testmanga"));
            // A throwing block must surface from get as ExecutionException rather than leave get
            // waiting.
            assertThrows(ExecutionException.class, () -> CoroutineUtils.INSTANCE.runSuspendFunction(continuation -> {
                throw new IllegalStateException("the block fails");
            }).get());
        });
    }

    @Test
    void loadingAgainReusesTheConvertedJar() {
        bridge.loadAnimeExtension(apkUrl("aniyomi-en.animekai-v14.1.apk"), dir.toString());
        bridge.loadAnimeExtension(apkUrl("aniyomi-en.animekai-v14.1.apk"), dir.toString());

        // One request in all: the second load downloads nothing and reuses the jar already in dir.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    void apksOfTheOtherKindOrWithoutTheClassAreNotRegistered() {
        // Neither a manga APK offered as anime nor an APK whose name matches no class may add its
        // name to a list.
        bridge.loadAnimeExtension(apkUrl("tachiyomi-en.testmanga-v1.4.apk"), dir.toString());
        bridge.loadMangaExtension(apkUrl("tachiyomi-en.nosuchmanga-v1.4.apk"), dir.toString());

        assertFalse(bridge.getAnimeLoadedExtensions().contains("testmanga"));
        assertFalse(bridge.getMangaLoadedExtensions().contains("nosuchmanga"));
    }
}
