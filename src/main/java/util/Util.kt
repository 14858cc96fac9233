/*
 * Two single-method callback interfaces and a clamp of a Long into min to max.
 */
package util

interface ListenerEvent {
    fun invoke(listener: Any)
}

interface ValueConsumer {
    fun accept(obj: Any)
}

object MathUtils {
    @JvmStatic
    fun constrain(value: Long, min: Long, max: Long): Long = maxOf(min, minOf(value, max))
}
