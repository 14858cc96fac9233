// Stands in for the Sentry SDK's io.sentry.hints package, with only the members that this project calls.
package io.sentry.hints

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import store.Clock

/** A monotonic clock; its companion encodes cue batches. */
class k : Clock {
    override fun getTime(): Long = SystemClock.elapsedRealtime()

    companion object {
        /** The duration, the cue count, then each cue's text. */
        @JvmStatic
        fun h(durationUs: Long, cues: List<*>): ByteArray {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { out ->
                out.writeLong(durationUs)
                out.writeInt(cues.size)
                for (cue in cues) out.writeUTF(cue.toString())
            }
            return bytes.toByteArray()
        }
    }
}
