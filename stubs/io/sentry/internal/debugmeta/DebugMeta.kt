// Stands in for the Sentry SDK's io.sentry.internal.debugmeta package, with only the members that this project calls.
package io.sentry.internal.debugmeta

import android.widget.EditText
import java.util.concurrent.atomic.AtomicBoolean

/** Wraps an EditText, or a reply function that c(...) calls once. */
class b_2(@JvmField val a: Any?) {
    constructor(text: EditText) : this(text as Any?)

    private val sent = AtomicBoolean()

    @Suppress("UNCHECKED_CAST")
    fun c(reply: Any?) {
        if (sent.compareAndSet(false, true)) (a as (Any?) -> Unit)(reply)
    }
}
