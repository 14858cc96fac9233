package runtime

/** A transport context: where and how its events are sent. */
data class SendContext(val id: Long, val backendName: String, val priority: Int, val extras: String?)
