/*
 * Test KickAssAnime source whose search adds a genre parameter from its filter helper. That helper
 * reads the first filter, so an empty filter list throws before any request is built.
 */
package eu.kanade.tachiyomi.animeextension.en.kickassanime;

import eu.kanade.tachiyomi.animeextension.TestAnimeSource;
import eu.kanade.tachiyomi.animesource.model.AnimeFilterList;

import okhttp3.Request;

public class KickAssAnime extends TestAnimeSource {
    protected Request searchAnimeRequest(int page, String query, AnimeFilterList filters) {
        KickAssAnimeFilters.FilterSearchParams params = KickAssAnimeFilters.getSearchParameters(filters);
        return new Request.Builder().url(baseUrl + "/search?q=" + query + "&genre=" + params.genre).build();
    }
}
