// Stands in for the support library's android.support.v4.media package, with only the members that this project calls.
package android.support.v4.media

import android.os.Bundle

/** Media metadata; c0 gives the type of each known key: 0 long, 1 text, 2 bitmap. */
class MediaMetadataCompat(@JvmField val X: Bundle) {
    companion object {
        @JvmField
        val c0: Map<String, Int> = mapOf(
            "android.media.metadata.TITLE" to 1,
            "android.media.metadata.ARTIST" to 1,
            "android.media.metadata.DURATION" to 0,
            "android.media.metadata.TRACK_NUMBER" to 0,
            "android.media.metadata.ART" to 2,
            "android.media.metadata.ALBUM_ART" to 2,
        )
    }
}
