package futures

import java.util.concurrent.Executor

/** A result that comes later. */
interface PendingResult {
    /** Runs the listener on the executor once the result is there, or at once if it already is. */
    fun addListener(listener: Runnable, executor: Executor)

    /**
     * Waits for the result and gives it; throws CancellationException when it was cancelled and
     * ExecutionException around a failure.
     */
    fun get(): Any?
}
