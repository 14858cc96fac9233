// Stands in for Flutter's io.flutter.plugin.common package, with only the members that this project calls.
package io.flutter.plugin.common

import io.sentry.util.g_2
import messaging.IncomingHandler
import messaging.MessageBus
import messaging.MethodCodecs
import messaging.ReplyCallback

/** The answer to a method call: a(result) on success, c() when the method is not implemented. */
fun interface a_2 {
    fun a(result: Any?)

    fun c() {}
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

/** A named channel of method calls over a MessageBus. */
class MethodChannel(
    private val messenger: MessageBus,
    private val name: String,
    private val codec: MethodCodecs,
    private val taskQueue: g_2?,
) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: a_2)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        val incoming = handler?.let {
            // A handler exception propagates here, unlike Flutter, which replies with an error
            // envelope.
            IncomingHandler { message, reply ->
                it.onMethodCall(codec.decodeMethodCall(message!!), object : a_2 {
                    override fun a(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

                    override fun c() = reply.reply(null)
                })
            }
        }
        messenger.setHandler(name, incoming, taskQueue)
    }

    fun invokeMethod(method: String, arguments: Any?, callback: a_2?) {
        val reply = callback?.let { ReplyCallback { r -> if (r == null) it.c() else it.a(codec.decodeEnvelope(r)) } }
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), reply)
    }
}
