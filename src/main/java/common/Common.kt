/*
 * Collects small shared helpers: a state check, a main-thread test, UTC timestamp formatting and
 * the reporting of channel failures to a result callback.
 */
package common

import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import pigeon.ChannelError

object Checks {
    @JvmStatic
    fun check(message: String, condition: Boolean) {
        // A false condition throws IllegalStateException carrying the given message.
        if (!condition) throw IllegalStateException(message)
    }
}

object Threads {
    @JvmStatic
    fun isMain(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}

/**
 * A new SimpleDateFormat is built on each call; 0 formats as 1970-01-01T00:00:00.000Z.
 */
object Timestamps {
    /** Epoch milliseconds as ISO-8601 UTC text with milliseconds. */
    @JvmStatic
    fun format(timeMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(timeMs))
}

class ConcurrentSequencer

enum class CreationState { PENDING, CREATING, CREATED }

class RequestEntry(@JvmField var completed: Boolean)

object PigeonFailures {
    @JvmStatic
    fun report(error: ChannelError, apiName: String, callback: (Result<Unit>) -> Unit) = callback(Result.failure(error))

    /**
     * Wraps code, message and details in a ChannelError and passes it to the callback as a failed
     * Result.
     */
    @JvmStatic
    fun reportError(code: String, message: String, details: String?, apiName: String, callback: (Result<Unit>) -> Unit) =
        report(ChannelError(code, message, details), apiName, callback)
}
