package dev.welranor.aniyomibridge.utils

import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body of CoroutineUtils.getVideoListAsync: asks the source for the episode's videos
 * and completes the future with them.
 */
class CoroutineUtilsGetVideoListAsyncClosure(
    private val animeSource: AnimeHttpSource,
    private val episode: SEpisode,
    private val future: CompletableFuture<List<Video>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The future is completed only when getVideoList returns. A throw leaves invoke without
     * completing it here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        future.complete(animeSource.getVideoList(episode))
    }
}
