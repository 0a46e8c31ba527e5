// Stand-in for the extension host API: request defaults and builders that extensions call.
package eu.kanade.tachiyomi.network

import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.Request
import okhttp3.RequestBody

val DEFAULT_CACHE_CONTROL: CacheControl = CacheControl.Builder().maxAge(10, TimeUnit.MINUTES).build()
val DEFAULT_HEADERS: Headers = Headers.Builder().build()

fun POST(url: String, headers: Headers, body: RequestBody, cache: CacheControl): Request =
    Request.Builder().url(url).headers(headers).cacheControl(cache).post(body).build()
