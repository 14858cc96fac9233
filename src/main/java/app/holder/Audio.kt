package app.holder

import android.os.Handler

/** handler is null when no one listens; listener gets the audio sink's errors. */
class AudioEventDispatcher(@JvmField val handler: Handler?, @JvmField val listener: ((Exception?) -> Unit)?)

class AudioRenderer(@JvmField val eventDispatcher: AudioEventDispatcher)

/** Kind 8 passes the audio sink error to the dispatcher's listener. */
class AudioEventTask(private val events: AudioEventDispatcher, private val error: Exception?, private val kind: Int) : Runnable {
    override fun run() {
        // Kinds other than 8 do nothing, and with no listener the error is dropped.
        when (kind) {
            8 -> events.listener?.invoke(error)
        }
    }
}
