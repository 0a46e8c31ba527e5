package dev.welranor.aniyomibridge.utils

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope

/**
 * The coroutine body of CoroutineUtils.runSuspendFunction: runs the block and completes the future
 * with its value.
 */
class CoroutineUtilsRunSuspendFunctionClosure<T>(
    private val block: suspend () -> T,
    private val future: CompletableFuture<T>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The block's value completes the future. A throw from the block skips complete().
     */
    override suspend fun invoke(scope: CoroutineScope) {
        future.complete(block())
    }
}
