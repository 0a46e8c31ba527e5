// Stand-in for the extension host API: an anime source that answers over HTTP. The extension
// builds each request and parses each response; the client comes from the NetworkHelper in Injekt.
package eu.kanade.tachiyomi.animesource.online

import eu.kanade.tachiyomi.animesource.model.AnimeFilterList
import eu.kanade.tachiyomi.animesource.model.AnimesPage
import eu.kanade.tachiyomi.animesource.model.SAnime
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.network.NetworkHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import uy.kohesive.injekt.injectLazy

abstract class AnimeHttpSource {
    protected val network: NetworkHelper by injectLazy()

    open val client: OkHttpClient
        get() = network.client

    open suspend fun getSearchAnime(page: Int, query: String, filters: AnimeFilterList): AnimesPage =
        fetch(searchAnimeRequest(page, query, filters), ::searchAnimeParse)

    open suspend fun getEpisodeList(anime: SAnime): List<SEpisode> =
        fetch(episodeListRequest(anime), ::episodeListParse)

    open suspend fun getVideoList(episode: SEpisode): List<Video> =
        fetch(videoListRequest(episode), ::videoListParse)

    protected abstract fun searchAnimeRequest(page: Int, query: String, filters: AnimeFilterList): Request

    protected abstract fun searchAnimeParse(response: Response): AnimesPage

    protected abstract fun episodeListRequest(anime: SAnime): Request

    protected abstract fun episodeListParse(response: Response): List<SEpisode>

    protected abstract fun videoListRequest(episode: SEpisode): Request

    protected abstract fun videoListParse(response: Response): List<Video>

    /**
     * The response goes to parse whatever its status, unlike the host's AnimeHttpSource, which
     * fails non-successful responses before parsing.
     */
    private suspend fun <T> fetch(request: Request, parse: (Response) -> T): T =
        withContext(Dispatchers.IO) { client.newCall(request).execute().use(parse) }
}
