/*
 * Test Torrentio source whose search builds a GraphQL form POST with the query and a sort
 * variable. It then sends that request to the test server's search path; newBuilder keeps the POST
 * method and form body.
 */
package eu.kanade.tachiyomi.animeextension.all.torrentioanime;

import eu.kanade.tachiyomi.animeextension.TestAnimeSource;
import eu.kanade.tachiyomi.animesource.model.AnimeFilterList;
import eu.kanade.tachiyomi.network.RequestsKt;

import okhttp3.FormBody;
import okhttp3.Request;

public class Torrentio extends TestAnimeSource {
    protected Request searchAnimeRequest(int page, String query, AnimeFilterList filters) {
        // The sort sent here is SEARCH_MATCH, which the test checks was replaced.
        Request request = makeGraphQLRequest("query { Page { media { title } } }", "{\"search\":\"" + query + "\",\"sort\":\"SEARCH_MATCH\"}");
        // Sent to the test server, not to the GraphQL host the request names
        return request.newBuilder().url(baseUrl + "/search?q=" + query).build();
    }

    private Request makeGraphQLRequest(String query, String variables) {
        FormBody body = new FormBody.Builder().add("query", query).add("variables", variables).build();
        return RequestsKt.POST(baseUrl + "/graphql", RequestsKt.getDEFAULT_HEADERS(), body, RequestsKt.getDEFAULT_CACHE_CONTROL());
    }
}
