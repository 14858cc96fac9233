package bridge

import channel.EventSink

/** Holds the sink of a stream while a listener is set. */
class StreamBridge {
    /**
     * Null while no listener is set.
     */
    @JvmField
    var sink: EventSink? = null
}
