// Stands in for a minified coroutine library package (z5), with only the members that this project calls.
package z5

import E5.d_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.startCoroutine

/** A job: O(handler) calls the handler with the failure, or null, once the job completes. */
interface m0_2 {
    fun O(handler: (Throwable?) -> Any?): Any?
}

object A_2 {
    /** Launches block in the scope's context at once and gives its job. */
    @JvmStatic
    fun p(scope: d_2, context: Any?, block: suspend () -> Unit, mask: Int): m0_2 {
        val job = Job()
        block.startCoroutine(Continuation(scope.context) { job.complete(it.exceptionOrNull()) })
        return job
    }
}

private class Job : m0_2 {
    private var done = false
    private var cause: Throwable? = null
    private val handlers = ArrayList<(Throwable?) -> Any?>()

    fun complete(cause: Throwable?) {
        val waiting = synchronized(this) {
            done = true
            this.cause = cause
            ArrayList(handlers).also { handlers.clear() }
        }
        waiting.forEach { it(cause) }
    }

    override fun O(handler: (Throwable?) -> Any?): Any? {
        synchronized(this) { if (!done) return handlers.add(handler) }
        return handler(cause)
    }
}
