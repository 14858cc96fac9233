/*
 * Implements a one-shot future: set, setException and setCancelled each try to finish it, and only
 * the first of them succeeds. Listeners added before completion are queued, then run on their
 * executors once it finishes; listeners added later run at once. get blocks on a latch until
 * completion, then returns the value or throws.
 */
package concurrent

import futures.PendingResult
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

/** Completes a future once, with a value, a failure or a cancellation; it is that future too. */
class FutureCompleter : PendingResult {
    private val listeners = ArrayList<Pair<Runnable, Executor>>()
    private val finished = CountDownLatch(1)
    private var value: Any? = null
    private var failure: Throwable? = null
    private var cancelled = false

    val isDone: Boolean
        get() = finished.count == 0L

    fun set(value: Any?): Boolean = finish { this.value = value }

    fun setException(failure: Throwable): Boolean = finish { this.failure = failure }

    fun setCancelled(): Boolean = finish { cancelled = true }

    private fun finish(outcome: () -> Unit): Boolean {
        // The outcome is written and the latch released under the lock, so a racing second finish
        // sees isDone and returns false.
        val waiting = synchronized(this) {
            if (isDone) return false
            outcome()
            finished.countDown()
            ArrayList(listeners).also { listeners.clear() }
        }
        // Queued listeners run outside the lock, each on its own executor.
        for ((listener, executor) in waiting) executor.execute(listener)
        return true
    }

    override fun addListener(listener: Runnable, executor: Executor) {
        synchronized(this) {
            // Checking isDone under the same lock as finish means each listener is either queued
            // here or run below, and none is skipped.
            if (!isDone) {
                listeners.add(listener to executor)
                return
            }
        }
        executor.execute(listener)
    }

    override fun get(): Any? {
        finished.await()
        // The latch has been released, so exactly one outcome is fixed by now.
        if (cancelled) throw CancellationException()
        failure?.let { throw ExecutionException(it) }
        return value
    }
}

/** Attaches a completer to its work and gives a label for the future. */
interface FutureResolver {
    fun shutdownInternal(completer: FutureCompleter): Any
}
