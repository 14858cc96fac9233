// Stands in for a minified library package (u), with only the members that this project calls.
package u

import Z0.e_2
import concurrent.FutureCompleter
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException

/** Runs the fetcher's fetch and completes the completer with its outcome. */
class C_2(
    private val fetcher: Any?,
    private val completer: Any?,
    private val continuation: Continuation<*>?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val done = completer as FutureCompleter
        try {
            done.set((fetcher as e_2).fetch())
        } catch (e: CancellationException) {
            done.setCancelled()
        } catch (e: Throwable) {
            done.setException(e)
        }
    }
}
