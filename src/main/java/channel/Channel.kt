/*
 * Declares the stream listener contract that receives and cancels an event sink.
 */
package channel

interface EventSink

interface StreamListener {
    fun setListener(target: Any?, listener: EventSink)
    fun onCancel()
}
