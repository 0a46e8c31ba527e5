/*
 * Test manga extension that implements CatalogueSource directly, with its own OkHttpClient and the
 * test.server address read when built. Each suspend method does its blocking HTTP call on the
 * caller's thread and returns the finished value instead of suspending. Chapter and page paths
 * extend the URL of the manga or chapter passed in. TestAnimeSource.lines parses every answer.
 */
package eu.kanade.tachiyomi.extension.en.testmanga;

import eu.kanade.tachiyomi.animeextension.TestAnimeSource;
import eu.kanade.tachiyomi.source.CatalogueSource;
import eu.kanade.tachiyomi.source.model.FilterList;
import eu.kanade.tachiyomi.source.model.MangasPage;
import eu.kanade.tachiyomi.source.model.Page;
import eu.kanade.tachiyomi.source.model.SChapter;
import eu.kanade.tachiyomi.source.model.SManga;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A manga source that answers each suspend call at once, over the test server. */
public class TestManga implements CatalogueSource {
    private final String baseUrl = System.getProperty("test.server");
    private final OkHttpClient client = new OkHttpClient();

    public Object getSearchManga(int page, String query, FilterList filters, Continuation<? super MangasPage> continuation) {
        List<SManga> mangas = new ArrayList<>();
        for (String[] line : fetch("/search?q=" + query)) {
            SManga manga = new SManga();
            manga.setUrl(line[0]);
            manga.setTitle(line[1]);
            mangas.add(manga);
        }
        return new MangasPage(mangas, false);
    }

    public Object getChapterList(SManga manga, Continuation<? super List<SChapter>> continuation) {
        List<SChapter> chapters = new ArrayList<>();
        for (String[] line : fetch(manga.getUrl() + "/chapters")) {
            SChapter chapter = new SChapter();
            chapter.setUrl(line[0]);
            chapter.setName(line[1]);
            chapters.add(chapter);
        }
        return chapters;
    }

    public Object getPageList(SChapter chapter, Continuation<? super List<Page>> continuation) {
        List<Page> pages = new ArrayList<>();
        for (String[] line : fetch(chapter.getUrl() + "/pages")) {
            // The index is the list size before adding, so pages are numbered 0, 1, 2 in line
            // order; imageUrl is baseUrl plus the first field.
            pages.add(new Page(pages.size(), line[0], baseUrl + line[0]));
        }
        return pages;
    }

    private List<String[]> fetch(String path) {
        // The response is closed after lines has read its body. A failed call's IOException is
        // wrapped here, while lines itself throws UncheckedIOException for a non-2xx status.
        try (Response response = client.newCall(new Request.Builder().url(baseUrl + path).build()).execute()) {
            return TestAnimeSource.lines(response);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
