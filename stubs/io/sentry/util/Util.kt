// Stands in for the Sentry SDK's io.sentry.util package, with only the members that this project calls.
package io.sentry.util

import io.sentry.ILogger
import io.sentry.SentryLevel
import java.util.Calendar
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicIntegerArray
import store.Clock

/**
 * Only holds the evaluator; Sentry's LazyEvaluator runs it on first getValue() and caches the
 * result.
 */
class LazyEvaluator(@JvmField val evaluator: Any?)

object a_2 {
    /** Takes note of a caught throwable; nothing more is done with it here. */
    @JvmStatic
    fun t(e: Throwable) {}
}

object e_2 {
    @JvmStatic
    fun a(array: AtomicIntegerArray): List<Int> = List(array.length()) { array.get(it) }

    @JvmStatic
    fun b(calendar: Calendar): Map<String, Any?> = mapOf(
        "year" to calendar.get(Calendar.YEAR),
        "month" to calendar.get(Calendar.MONTH),
        "dayOfMonth" to calendar.get(Calendar.DAY_OF_MONTH),
        "hourOfDay" to calendar.get(Calendar.HOUR_OF_DAY),
        "minute" to calendar.get(Calendar.MINUTE),
        "second" to calendar.get(Calendar.SECOND),
    )
}

interface f_2 {
    fun d(): Any?
}

/** Kind 25 is the wall clock; as a task queue it runs its tasks in order on one thread. */
class g_2(@JvmField val kind: Int) : Clock, Executor {
    private val worker by lazy { Executors.newSingleThreadExecutor() }

    override fun getTime(): Long = System.currentTimeMillis()

    override fun execute(command: Runnable) = worker.execute(command)

    companion object {
        /** Whether the class can be loaded; a missing one is logged. */
        @JvmStatic
        fun l(className: String, logger: ILogger): Boolean = try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            logger.log(SentryLevel.INFO, "Class not available: %s", className)
            false
        }
    }
}
