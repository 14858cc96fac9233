/*
 * Holds one shared UUID constant and an empty track group entry class.
 */
package media

import java.util.UUID

object MediaIds {
    @JvmField
    val uuid = UUID(0L, 0L)
}

class TrackGroupEntry
