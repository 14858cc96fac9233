/*
 * Declares media periods with their update and prepared callbacks, and TrackGroups, a fixed array
 * of track group entries.
 */
package source

import media.TrackGroupEntry

interface Period

interface PeriodCallback {
    fun notifyUpdate(period: Period)
}

interface PreparedCallback : PeriodCallback {
    fun onPrepared(period: Period)
}

class TrackGroups(private val groups: Array<TrackGroupEntry?>) {
    @JvmField
    val length = groups.size

    /**
     * A null slot throws NullPointerException, and an index outside 0 until length throws.
     */
    fun get(index: Int): TrackGroupEntry = groups[index]!!
}
