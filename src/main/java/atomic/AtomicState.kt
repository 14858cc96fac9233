/*
 * Wraps one volatile reference whose compare-and-set goes through a single shared field updater,
 * so instances need no separate AtomicReference object.
 */
package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** One volatile reference, changed through UPDATER. */
class AtomicState(@Volatile @JvmField var value: Any?) {
    fun compareAndSet(expect: Any?, update: Any?): Boolean = UPDATER.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val UPDATER: AtomicReferenceFieldUpdater<AtomicState, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(AtomicState::class.java, Any::class.java, "value")
    }
}
