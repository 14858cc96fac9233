/*
 * Small task building blocks: a Runnable picked by kind that runs a task and then releases a
 * latch, listener callbacks for cancel, failure and result, and a completion flag that
 * CompletionSource wraps.
 */
package tasks

import java.util.concurrent.CountDownLatch

/** Kind 17 runs the task, then counts the latch down whatever happens. */
class LatchTask(private val kind: Int, private val task: Any?, private val latch: Any?) : Runnable {
    override fun run() {
        when (kind) {
            17 -> try {
                (task as Runnable).run()
            } finally {
                (latch as CountDownLatch).countDown()
            }
        }
    }
}

interface CancelListener {
    fun onCanceled()
}

interface FailureListener {
    fun onFailure(exception: Exception)
}

interface SuccessListener {
    fun onResult(result: Any?)
}

class CompletableTask {
    /**
     * Volatile so that a flag set by complete on one thread is seen by readers on another.
     */
    @Volatile
    @JvmField
    var isComplete = false

    fun complete() {
        isComplete = true
    }
}

class CompletionSource(@JvmField val task: CompletableTask)
