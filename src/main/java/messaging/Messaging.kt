/*
 * Declares the message-passing types and the standard method codec. Those types are reply
 * callbacks, incoming handlers and a bus that sends on named channels and sets handlers,
 * optionally on a task queue. MethodCodecs writes each value as a type byte followed by its
 * payload through DataOutputStream, then reads values back in the same order, recursing into lists
 * and maps.
 */
package messaging

import io.flutter.plugin.common.MethodCall
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

fun interface ReplyCallback {
    fun reply(reply: ByteBuffer?)
}

fun interface IncomingHandler {
    fun onMessage(message: ByteBuffer?, reply: ReplyCallback)
}

class QueueOptions

interface MessageBus {
    fun createTaskQueue(options: QueueOptions): io.sentry.util.g_2
    fun send(channel: String, message: ByteBuffer?)
    fun send(channel: String, message: ByteBuffer?, callback: ReplyCallback?)
    fun setHandler(channel: String, handler: IncomingHandler?)
    fun setHandler(channel: String, handler: IncomingHandler?, queue: io.sentry.util.g_2?)
}

interface MessageListener {
    fun onMessage(message: Any?, reply: io.sentry.internal.debugmeta.b_2)
}

interface ReplyListener {
    fun onPigeonMessage(reply: Any?)
}

/**
 * The standard method codec: a call is its method name then its arguments, a result is its value.
 * Values are null, booleans, Int, Long, Double, String, ByteArray, lists and maps, each after a
 * one-byte type code.
 */
class MethodCodecs private constructor() {
    /**
     * The arguments follow the method name as one encoded value; decodeMethodCall reads them back
     * in that same order.
     */
    fun encodeMethodCall(call: MethodCall): ByteBuffer = encode { write(it, call.method); write(it, call.arguments) }

    fun decodeMethodCall(message: ByteBuffer): MethodCall = decode(message) { MethodCall(read(it) as String, read(it)) }

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer = encode { write(it, result) }

    fun decodeEnvelope(envelope: ByteBuffer): Any? = decode(envelope) { read(it) }

    /**
     * Encodes into a growing byte array and wraps the finished bytes, so the result has position 0
     * and a limit equal to the encoded size.
     */
    private fun encode(body: (DataOutputStream) -> Unit): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use(body)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    private fun <T> decode(buffer: ByteBuffer, body: (DataInputStream) -> T): T {
        // Copies only the remaining bytes through a duplicate, so the caller's buffer keeps its
        // position and can be read again.
        val bytes = ByteArray(buffer.remaining())
        buffer.duplicate().get(bytes)
        return DataInputStream(ByteArrayInputStream(bytes)).use(body)
    }

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            // null, true and false are whole values in their type byte and carry no payload.
            null -> out.writeByte(0)
            true -> out.writeByte(1)
            false -> out.writeByte(2)
            is Int -> out.apply { writeByte(3) }.writeInt(value)
            is Long -> out.apply { writeByte(4) }.writeLong(value)
            is Double -> out.apply { writeByte(6) }.writeDouble(value)
            is String -> out.apply { writeByte(7) }.writeUTF(value)
            is ByteArray -> out.apply { writeByte(8) }.apply { writeInt(value.size) }.write(value)
            is List<*> -> {
                // A list is its type byte, a four-byte count, then each element in turn; for
                // example, listOf(1) becomes 12, 0 0 0 1, 3, 0 0 0 1.
                out.apply { writeByte(12) }.writeInt(value.size)
                value.forEach { write(out, it) }
            }
            is Map<*, *> -> {
                out.apply { writeByte(13) }.writeInt(value.size)
                // Each entry writes its key and then its value, so a map of n entries holds 2n
                // encoded values after the count.
                value.forEach { (k, v) -> write(out, k).also { write(out, v) } }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /**
     * Reading mirrors write: the type byte picks the reader, and lists and maps recurse for their
     * elements; a code that write never produces, such as 5, throws.
     */
    private fun read(input: DataInputStream): Any? = when (val type = input.readByte().toInt()) {
        0 -> null
        1 -> true
        2 -> false
        // Ints and longs are big-endian, and a value written as Int comes back as Int, not Long.
        3 -> input.readInt()
        4 -> input.readLong()
        6 -> input.readDouble()
        // writeUTF and readUTF use modified UTF-8 with a two-byte length, so a string whose
        // encoding exceeds 65535 bytes fails on write.
        7 -> input.readUTF()
        // readFully throws EOFException when fewer bytes remain than the length says.
        8 -> ByteArray(input.readInt()).also { input.readFully(it) }
        12 -> List(input.readInt()) { read(input) }
        // Maps decode into a HashMap, so entry order is not kept, and a repeated key keeps its
        // last value.
        13 -> HashMap<Any?, Any?>().apply { repeat(input.readInt()) { put(read(input), read(input)) } }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }

    companion object {
        @JvmField
        val STANDARD = MethodCodecs()
    }
}
