package futureutils

import concurrent.FutureCompleter
import futures.PendingResult
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

object ImmediateFutures {
    /**
     * Already completed with null, so listeners run at once and get() never blocks.
     */
    @JvmField
    val NULL_RESULT: PendingResult = FutureCompleter().apply { set(null) }
}

object FutureChains {
    /**
     * Copies the source's value, failure or cancellation into the completer once the source is
     * done. Cancelling the completer doesn't reach the source.
     */
    @JvmStatic
    fun propagate(propagateCancel: Boolean, source: PendingResult, completer: FutureCompleter, executor: Executor) {
        // Runs once the source is done, so get() returns without blocking.
        source.addListener({
            try {
                completer.set(source.get())
            } catch (e: CancellationException) {
                completer.setCancelled()
            } catch (e: ExecutionException) {
                // Unwraps the ExecutionException so that the completer holds the source's own
                // failure.
                completer.setException(e.cause ?: e)
            }
        }, executor)
    }
}

interface FutureListener {
    fun onResult(result: Any?)
    fun onError(t: Throwable)
}
