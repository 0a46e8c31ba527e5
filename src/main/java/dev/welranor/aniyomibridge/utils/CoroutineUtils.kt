/*
 * Turns source calls into CompletableFuture results for callers that cannot suspend. Each method
 * creates a future and starts a GlobalScope coroutine that makes the call and completes the future
 * with its value. The future is returned at once, before the call has run. A shared failure
 * handler completes the same future exceptionally when the coroutine throws, so the future ends
 * with either a value or an error. Searches pass the two shared default filter lists below.
 */
package dev.welranor.aniyomibridge.utils

import eu.kanade.tachiyomi.animesource.model.AnimeFilterList
import eu.kanade.tachiyomi.animesource.model.AnimesPage
import eu.kanade.tachiyomi.animesource.model.SAnime
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangasPage
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CoroutineUtils {
    /**
     * Each instance is shared by every search of its kind, so changing one would affect all later
     * searches.
     */
    val defaultAnimeFilterList = AnimeFilterList()
    val defaultMangaFilterList = FilterList()

    /**
     * Completes the future exceptionally when the launched call throws, so a waiting caller sees
     * the error instead of waiting forever.
     */
    private fun failureHandler(future: CompletableFuture<*>) =
        CoroutineExceptionHandler { _, e -> future.completeExceptionally(e) }

    fun <T> runSuspendFunction(block: suspend () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()

        // The block and the future are handed to the closure object, which is launched as the
        // coroutine body; the failure handler still covers anything it throws.
        GlobalScope.launch(failureHandler(future), block = CoroutineUtilsRunSuspendFunctionClosure(block, future))

        return future
    }

    fun getSearchAnimeAsync(
        animeSource: AnimeHttpSource,
        page: Int,
        query: String,
    ): CompletableFuture<AnimesPage> {
        val future = CompletableFuture<AnimesPage>()

        // No dispatcher is given, so GlobalScope runs the body on Dispatchers.Default. The job is
        // not linked to the future, so cancelling the future leaves the source call running.
        GlobalScope.launch(failureHandler(future)) {
            val searchAnime = animeSource.getSearchAnime(page, query, defaultAnimeFilterList)
            // A failing call completes this future exceptionally through the failure handler.
            future.complete(searchAnime)
        }

        return future
    }

    fun getSearchMangaAsync(
        mangaSource: CatalogueSource,
        page: Int,
        query: String,
    ): CompletableFuture<MangasPage> {
        val future = CompletableFuture<MangasPage>()

        GlobalScope.launch(failureHandler(future)) {
            val searchManga = mangaSource.getSearchManga(page, query, defaultMangaFilterList)
            future.complete(searchManga)
        }

        return future
    }

    fun getEpisodeListAsync(
        animeSource: AnimeHttpSource,
        anime: SAnime,
    ): CompletableFuture<List<SEpisode>> {
        val future = CompletableFuture<List<SEpisode>>()

        GlobalScope.launch(failureHandler(future)) {
            // An empty list from the source completes the future normally; only a throw takes the
            // exceptional path.
            val episodeList = animeSource.getEpisodeList(anime)
            future.complete(episodeList)
        }

        return future
    }

    fun getChapterListAsync(
        mangaSource: CatalogueSource,
        manga: SManga,
    ): CompletableFuture<List<SChapter>> {
        val future = CompletableFuture<List<SChapter>>()

        GlobalScope.launch(failureHandler(future)) {
            val chapterList = mangaSource.getChapterList(manga)
            future.complete(chapterList)
        }

        return future
    }

    fun getVideoListAsync(
        animeSource: AnimeHttpSource,
        episode: SEpisode,
    ): CompletableFuture<List<Video>> {
        val future = CompletableFuture<List<Video>>()

        // The source, episode and future go to the closure object that serves as the coroutine
        // body; errors it throws still reach the handler.
        GlobalScope.launch(failureHandler(future), block = CoroutineUtilsGetVideoListAsyncClosure(animeSource, episode, future))

        return future
    }

    fun getPageListAsync(
        mangaSource: CatalogueSource,
        chapter: SChapter,
    ): CompletableFuture<List<Page>> {
        val future = CompletableFuture<List<Page>>()

        GlobalScope.launch(failureHandler(future)) {
            val pageList = mangaSource.getPageList(chapter)
            // The future completes only after getPageList returns, so a caller blocked in get()
            // waits until the list or the handler's exception arrives.
            future.complete(pageList)
        }

        return future
    }
}
