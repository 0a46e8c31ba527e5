/*
 * Runs the bridge end to end from the command line. After init, it loads the extension APK named
 * by args[0] into the system temp directory and takes the first name the bridge lists as loaded.
 * Each later step feeds the first item of the previous list into the next: search, then episodes,
 * then videos.
 */
import dev.welranor.aniyomibridge.AniyomiBridge;

import eu.kanade.tachiyomi.animesource.model.SAnime;
import eu.kanade.tachiyomi.animesource.model.SEpisode;
import eu.kanade.tachiyomi.animesource.model.Video;

import java.util.List;

/** Loads the anime extension APK at args[0], searches args[1] and prints what the extension found. */
public class Example {
    public static void main(String[] args) {
        // init comes before any bridge is used; the tests note that the patches and the sources
        // depend on it.
        AniyomiBridge.init();
        AniyomiBridge bridge = new AniyomiBridge();

        bridge.loadAnimeExtension(args[0], System.getProperty("java.io.tmpdir"));
        List<String> loaded = bridge.getAnimeLoadedExtensions();
        if (loaded.isEmpty()) {
            System.out.println("No anime extension could be loaded from " + args[0]);
            return;
        }
        String source = loaded.get(0);

        List<SAnime> animes = bridge.getAnimeSearchResults(args[1], 1, source);
        if (animes.isEmpty()) {
            System.out.println("Nothing found for " + args[1] + " in " + source);
            return;
        }
        animes.forEach(anime -> System.out.println("Anime: " + anime.getTitle()));

        List<SEpisode> episodes = bridge.getEpisodeList(animes.get(0), source);
        episodes.forEach(episode -> System.out.println("Episode: " + episode.getName()));
        // Videos are fetched only for the first episode, and only when there is one; an empty
        // episode list prints nothing and ends the run.
        if (!episodes.isEmpty()) {
            for (Video video : bridge.getVideoList(episodes.get(0), source)) {
                System.out.println("Video: " + video.getQuality() + " " + video.getVideoUrl());
            }
        }
    }
}
