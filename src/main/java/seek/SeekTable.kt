/*
 * Declares a seek table's queries: whether it is enabled, its current position, conversions and
 * comparisons over long values, and the seek points at an index.
 */
package seek

import points.SeekPoints

interface SeekTable {
    fun isEnabled(): Boolean
    fun getCurrentPosition(): Long
    fun getSpeed(speed: Long): Long
    fun getOffset(offset: Long): Long
    fun getNextValue(current: Long, next: Long): Long
    fun getAdjustedValue(first: Long, second: Long): Long
    fun getMinimum(first: Long, second: Long): Long
    fun getMaxValue(first: Long, second: Long): Long
    fun getUnsetTime(first: Long, second: Long): Long
    fun getItem(index: Long): SeekPoints
}
