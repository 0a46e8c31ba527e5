package eu.kanade.tachiyomi.animeextension.en.kickassanime;

import eu.kanade.tachiyomi.animesource.model.AnimeFilterList;

public class KickAssAnimeFilters {
    public static class FilterSearchParams {
        public String genre = "all";
    }

    /** Reads the first filter, so the empty default filter list fails here unless patched. */
    public static FilterSearchParams getSearchParameters(AnimeFilterList filters) {
        FilterSearchParams params = new FilterSearchParams();
        // The first filter's toString() becomes the genre query value, so the "all" default is
        // always replaced.
        params.genre = filters.get(0).toString();
        return params;
    }
}
