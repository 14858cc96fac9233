// Stands in for the Sentry SDK's io.sentry.protocol package, with only the members that this project calls.
package io.sentry.protocol

data class SentryId(val id: String) {
    companion object {
        @JvmField
        val EMPTY_ID = SentryId("00000000000000000000000000000000")
    }
}

/** The event's contexts. */
class c_2 : HashMap<String, Any?>()
