/*
 * Creates AtomicState instances holding a given initial value.
 */
package concurrency

import atomic.AtomicState

object AtomicFactory {
    @JvmStatic
    fun create(initial: Any?): AtomicState = AtomicState(initial)
}
