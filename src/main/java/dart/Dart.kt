package dart

import app.bridge.DispatchAdapter
import io.sentry.util.g_2
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import messaging.IncomingHandler
import messaging.MessageBus
import messaging.QueueOptions
import messaging.ReplyCallback

/**
 * Stands in for the Dart side in this process: a message sent on a channel goes to the handler
 * set for that channel, on its task queue when one was given, and the handler's reply goes to the
 * callback; with no handler the callback gets null.
 */
class DartMessageRouter {
    private val handlers = ConcurrentHashMap<String, Pair<IncomingHandler, g_2?>>()

    fun createTaskQueue(options: QueueOptions): g_2 = g_2(0)

    fun setHandler(channel: String, handler: IncomingHandler?, queue: g_2?) {
        // A null handler removes the channel, so later sends get a null reply.
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler to queue
    }

    fun send(channel: String, message: ByteBuffer?, callback: ReplyCallback?) {
        // A missing callback becomes a no-op, so a handler can always reply.
        val reply = callback ?: ReplyCallback {}
        // With no handler, the null reply is given at once on the calling thread.
        val (handler, queue) = handlers[channel] ?: return reply.reply(null)
        val deliver = Runnable { handler.onMessage(message, reply) }
        // Without a queue, the handler runs on the sender's thread before send returns.
        if (queue != null) queue.execute(deliver) else deliver.run()
    }
}

/** The Dart executor: a MessageBus over its router. */
class DartRuntime(@JvmField val router: DartMessageRouter) : MessageBus by DispatchAdapter(11, router)
