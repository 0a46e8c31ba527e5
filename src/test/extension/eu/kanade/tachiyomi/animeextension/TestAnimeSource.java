/*
 * Gives the test extensions one shared AnimeHttpSource over the test server. Each request method
 * builds a GET on the address taken from the test.server property, and each parse method turns
 * tab-separated lines into models. An anime's URL prefixes its episode request, and an episode's
 * URL prefixes its video request, so paths grow along the chain. TestManga parses with the same
 * public static lines.
 */
package eu.kanade.tachiyomi.animeextension;

import eu.kanade.tachiyomi.animesource.model.AnimeFilterList;
import eu.kanade.tachiyomi.animesource.model.AnimesPage;
import eu.kanade.tachiyomi.animesource.model.SAnime;
import eu.kanade.tachiyomi.animesource.model.SEpisode;
import eu.kanade.tachiyomi.animesource.model.Video;
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/** The test extensions' anime source: each line the test server answers is "url TAB name". */
public abstract class TestAnimeSource extends AnimeHttpSource {
    /**
     * Read when each source is built, so the property must be set before the extension class is
     * instantiated; if it is unset, URLs begin with the text "null".
     */
    protected final String baseUrl = System.getProperty("test.server");

    protected Request searchAnimeRequest(int page, String query, AnimeFilterList filters) {
        return new Request.Builder().url(baseUrl + "/search?q=" + query).build();
    }

    protected AnimesPage searchAnimeParse(Response response) {
        List<SAnime> animes = new ArrayList<>();
        for (String[] line : lines(response)) {
            SAnime anime = new SAnime();
            anime.setUrl(line[0]);
            anime.setTitle(line[1]);
            animes.add(anime);
        }
        return new AnimesPage(animes, false);
    }

    protected Request episodeListRequest(SAnime anime) {
        return new Request.Builder().url(baseUrl + anime.getUrl() + "/episodes").build();
    }

    protected List<SEpisode> episodeListParse(Response response) {
        List<SEpisode> episodes = new ArrayList<>();
        for (String[] line : lines(response)) {
            SEpisode episode = new SEpisode();
            episode.setUrl(line[0]);
            episode.setName(line[1]);
            episodes.add(episode);
        }
        return episodes;
    }

    protected Request videoListRequest(SEpisode episode) {
        return new Request.Builder().url(baseUrl + episode.getUrl() + "/videos").build();
    }

    protected List<Video> videoListParse(Response response) {
        List<Video> videos = new ArrayList<>();
        for (String[] line : lines(response)) {
            // Example: "/t/episodes/1/videos/1 TAB videos 1" gives url "/t/episodes/1/videos/1",
            // quality "videos 1", and videoUrl baseUrl plus that path.
            videos.add(new Video(line[0], line[1], baseUrl + line[0]));
        }
        return videos;
    }

    public static List<String[]> lines(Response response) {
        try {
            // A non-2xx status becomes UncheckedIOException before the body is read. An empty body
            // still gives one line holding one empty field, so the parse methods' line[1] throws
            // on it, as on any line without a tab.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            List<String[]> lines = new ArrayList<>();
            for (String line : response.body().string().split("\n")) {
                lines.add(line.split("\t"));
            }
            return lines;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
