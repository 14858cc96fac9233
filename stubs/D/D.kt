// Stands in for a minified library package (D), with only the members that this project calls.
package D

import concurrent.FutureCompleter
import java.util.concurrent.CancellationException

/** Kind 11 completes the completer as its job ended; other kinds call the function that they hold. */
class v1_2(private val kind: Int, private val target: Any?) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p: Any?): Any? = when (kind) {
        11 -> {
            val completer = target as FutureCompleter
            when (p) {
                null -> completer.set(null)
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(p as Throwable)
            }
        }
        else -> (target as (Any?) -> Any?)(p)
    }
}
