// Stands in for the Sentry Android SDK's replay capture package, with only the members that this project calls.
package io.sentry.android.replay.capture

import app.sentry.dispatch.SentryOptions
import io.sentry.protocol.SentryId
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicReference

/** A capture strategy: a is its options, e its background executor, m its current screen. */
abstract class c_2(
    @JvmField val a: SentryOptions,
    @JvmField val e: ExecutorService,
    onScreenChange: (String?, String?) -> Unit,
) {
    /** a holds the screen name, b the owner, c the change callback. */
    class Property(@JvmField val a: AtomicReference<String?>, @JvmField val b: c_2, @JvmField val c: Any?)

    @JvmField
    var replayId: SentryId = SentryId.EMPTY_ID

    @JvmField
    val m = Property(AtomicReference(), this, onScreenChange)

    fun b(): SentryId = replayId
}

class o_2(a: SentryOptions, e: ExecutorService, onScreenChange: (String?, String?) -> Unit) : c_2(a, e, onScreenChange)

/** Kind 3 reports a screen change to the property's callback. */
class a_2(
    private val previous: Any?,
    private val current: Any?,
    private val c: Any?,
    private val kind: Int,
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            3 -> (c as (String?, String?) -> Unit)(previous as String?, current as String?)
        }
    }
}
