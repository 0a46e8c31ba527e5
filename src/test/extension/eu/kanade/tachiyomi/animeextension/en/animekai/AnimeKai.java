/*
 * Test AnimeKai source whose search is the shared GET with getCacheControl's value as its
 * Cache-Control. That value is FORCE_NETWORK, sent as no-cache, unless the getter is replaced.
 */
package eu.kanade.tachiyomi.animeextension.en.animekai;

import eu.kanade.tachiyomi.animeextension.TestAnimeSource;
import eu.kanade.tachiyomi.animesource.model.AnimeFilterList;

import okhttp3.CacheControl;
import okhttp3.Request;

public class AnimeKai extends TestAnimeSource {
    protected Request searchAnimeRequest(int page, String query, AnimeFilterList filters) {
        return super.searchAnimeRequest(page, query, filters).newBuilder().cacheControl(getCacheControl()).build();
    }

    public CacheControl getCacheControl() {
        return CacheControl.FORCE_NETWORK;
    }
}
