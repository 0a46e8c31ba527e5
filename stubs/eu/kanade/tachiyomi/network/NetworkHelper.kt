// Stand-in for the extension host API: holds the HTTP client that sources use.
package eu.kanade.tachiyomi.network

import okhttp3.OkHttpClient

class NetworkHelper {
    val client: OkHttpClient = OkHttpClient()
}
