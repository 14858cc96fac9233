/*
 * Writes error messages, with an optional throwable, to the Android log.
 */
package logging

import android.util.Log

object Logs {
    @JvmStatic
    fun error(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }
}
