/*
 * Rebuilds the GraphQL request made by the intercepted method so that AniList results come back
 * sorted by popularity. The first two arguments are read as the query string and a JSON variables
 * string. The variables are parsed, their sort entry is overwritten, and they are re-serialized.
 * They are then sent with the query as a form-encoded POST to the AniList endpoint, using the
 * library's default headers and cache control.
 */
package dev.welranor.aniyomibridge.loader.interceptors;

import com.google.gson.Gson;

import eu.kanade.tachiyomi.network.RequestsKt;

import java.util.Map;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

import okhttp3.FormBody;

public class TorrentioAnimeInterceptor {
    public static class GraphQLRequestInterceptor {
        @RuntimeType
        public static Object intercept(@AllArguments Object[] args) throws Exception {
            String query = (String) args[0];
            String variables = (String) args[1];

            System.out.println("Intercepted makeGraphQLRequest");
            // Force the query to sort by popularity
            Gson gson = new Gson();
            Map<String, Object> map = gson.fromJson(variables, Map.class);
            // Any sort value the caller supplied is replaced, and one is added if it was absent.
            map.put("sort", "POPULARITY_DESC");
            String newVariables = gson.toJson(map);

            FormBody  requestBody = new FormBody.Builder()
                    .add("query", query)
                    .add("variables", newVariables)
                    .build();

            System.out.println("Modified variables: " + newVariables);

            return RequestsKt.POST(
                    "https://graphql.anilist.co",
                    RequestsKt.getDEFAULT_HEADERS(),
                    requestBody,
                    RequestsKt.getDEFAULT_CACHE_CONTROL()
            );
        }

    }
}
