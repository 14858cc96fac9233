package support

import android.util.Log
import camera.CameraHolder
import common.Threads
import concurrent.FutureCompleter
import concurrent.FutureResolver
import futures.PendingResult
import java.util.concurrent.Executor

object CameraLog {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object DirectExecutors {
    /**
     * Runs each task inline; a task that throws makes execute throw.
     */
    private val direct = Executor { it.run() }

    /** Runs each task on the calling thread. */
    @JvmStatic
    fun direct(): Executor = direct
}

object FutureAdapters {
    /** A future whose completer the resolver gets at once; it fails if the resolver throws. */
    @JvmStatic
    fun getFuture(resolver: FutureResolver): PendingResult {
        val completer = FutureCompleter()
        try {
            resolver.shutdownInternal(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return completer
    }
}

object ThreadGuard {
    /** Throws IllegalStateException off the main thread. */
    @JvmStatic
    fun check() = check(Threads.isMain()) { "Not in application's main thread" }
}

object StringJoin {
    @JvmStatic
    fun concat(a: String, b: String, c: String): String = a + b + c
}

/** Kind 7 drops the holder's cached cameras, on the camera core's executor. */
class TaggedRunnable(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            7 -> {
                val holder = target as CameraHolder
                // Other kinds do nothing. The cache is cleared under holder.lock.
                synchronized(holder.lock) { holder.cameraCache.clear() }
            }
        }
    }
}
