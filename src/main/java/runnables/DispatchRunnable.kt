package runnables

import camera.CameraRegistry
import concurrent.FutureCompleter

/**
 * Kind 14 takes released camera b off registry a's releasing set, and completes the registry's
 * deinit once the last one is gone. Kind 3 completes core a's shutdown completer b.
 */
class DispatchRunnable(private val kind: Int, private val a: Any?, private val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            14 -> {
                val registry = a as CameraRegistry
                synchronized(registry.lock) {
                    // The emptiness check runs even when b was not in the set.
                    registry.releasing.remove(b)
                    if (registry.releasing.isEmpty()) {
                        // set() returns false without effect if the deinit was already completed.
                        // Clearing both fields lets a later deinit start afresh.
                        registry.deinitCompleter?.set(null)
                        registry.deinitCompleter = null
                        registry.deinitFuture = null
                    }
                }
            }
            // Completes b with null; set() is a no-op if b is already done.
            3 -> (b as FutureCompleter).set(null)
        }
    }
}
