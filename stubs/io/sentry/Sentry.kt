// Stands in for the Sentry SDK's io.sentry package, with only the members that this project calls.
package io.sentry

import app.sentry.dispatch.SentryOptions
import java.io.Reader
import java.io.Writer
import java.util.Date
import org.json.JSONObject

/**
 * Only three levels; Sentry's SentryLevel also has DEBUG and FATAL.
 */
enum class SentryLevel { INFO, WARNING, ERROR }

/** The SDK's logger; the one-letter names are the same calls as log(...). */
fun interface ILogger {
    fun log(level: SentryLevel, message: String, throwable: Throwable?)

    fun log(level: SentryLevel, message: String, vararg args: Any?) = log(level, String.format(message, *args), null)

    fun E(level: SentryLevel, message: String, throwable: Throwable?) = log(level, message, throwable)

    fun S(level: SentryLevel, message: String, vararg args: Any?) = log(level, message, *args)

    fun B(level: SentryLevel, throwable: Throwable?, message: String, vararg args: Any?) =
        log(level, String.format(message, *args), throwable)
}

/** A breadcrumb, ordered by its timestamp. */
data class Breadcrumb(val timestamp: Long, val message: String?) : Comparable<Breadcrumb> {
    override fun compareTo(other: Breadcrumb): Int = timestamp.compareTo(other.timestamp)
}

/** Writes and reads breadcrumbs as JSON. */
class JsonSerializer {
    fun a(value: Any, writer: Writer) {
        // Every value is cast to Breadcrumb, so other types throw, unlike Sentry's serializer.
        val breadcrumb = value as Breadcrumb
        writer.write(JSONObject().put("timestamp", breadcrumb.timestamp).put("message", breadcrumb.message).toString())
    }

    fun <T> c(reader: Reader, clazz: Class<T>): T? {
        val json = JSONObject(reader.readText())
        return clazz.cast(Breadcrumb(json.getLong("timestamp"), if (json.isNull("message")) null else json.getString("message")))
    }
}

interface IVersionDetector {
    fun k(): Boolean
}

/** Streaming writer of JSON-like values. */
interface ObjectWriter {
    fun h(): ObjectWriter
    fun f(): ObjectWriter
    fun h0(name: String): ObjectWriter
    fun s(s: String): ObjectWriter
    fun Q(): ObjectWriter
    fun D(b: Boolean): ObjectWriter
    fun a0(b: Boolean?): ObjectWriter
    fun r(d: Double): ObjectWriter
    fun n(l: Long): ObjectWriter
    fun N(number: Number): ObjectWriter
    fun U(logger: ILogger, o: Any?): ObjectWriter
    fun setTag(tag: String?)
    fun getSourceName(): String?
}

/** An object that writes itself. */
interface T_2 {
    fun serialize(writer: ObjectWriter, logger: ILogger)
}

class g0_2 {
    companion object {
        @JvmField
        val X = g0_2()
    }
}

/** Package versions of the SDK's integrations; mixed versions are reported. */
class j1_2 {
    @JvmField
    val packages = LinkedHashMap<String, String>()

    fun c(logger: ILogger): Boolean {
        val mixed = packages.values.toSet().size > 1
        if (mixed) {
            for ((name, version) in packages) logger.log(SentryLevel.ERROR, "The Sentry SDK has mixed versions: %s %s", name, version)
        }
        return mixed
    }

    companion object {
        private val instance = j1_2()

        @JvmStatic
        fun d(): j1_2 = instance
    }
}

/** A span: f tells that it has finished, b holds its end timestamp. */
class A1_2(@JvmField var f: Boolean, @JvmField var b: Any?)

interface D1_2 {
    fun c(span: A1_2)
}

interface ITransaction

class PropagationContext

class Session(@JvmField val X: Date?)

class e1_2

interface IScope {
    val session: Session?
    val transaction: ITransaction?
    val breadcrumbs: Collection<*>
    val replayId: io.sentry.protocol.SentryId
    val screen: String?
    fun setPropagationContext(propagationContext: PropagationContext)
    fun withTransaction(callback: Scope.IWithTransaction)
    fun withPropagationContext(callback: Scope.IWithPropagationContext)
    fun setTransaction(transaction: ITransaction?)
    fun setReplayId(id: io.sentry.protocol.SentryId)
}

class Scope {
    fun interface IWithPropagationContext {
        fun accept(propagationContext: PropagationContext)
    }

    fun interface IWithTransaction {
        fun accept(transaction: ITransaction?)
    }
}

fun interface ScopeCallback {
    fun run(scope: IScope)
}

/** Sets the scope's propagation context to the captured one. */
class H0_2(
    private val scope: IScope,
    private val propagationContext: PropagationContext,
    private val kind: Int,
) : Scope.IWithPropagationContext {
    override fun accept(propagationContext: PropagationContext) {
        scope.setPropagationContext(this.propagationContext)
    }
}

/** The transaction tracer: it finishes once, with a status. */
class y1(
    @JvmField val q: Collector?,
    @JvmField val f: FinishStatus,
    @JvmField val r: TransactionOptions,
    @JvmField val c: List<A1_2>,
) {
    fun interface Collector {
        fun b(span: A1_2)
    }

    class FinishStatus(@JvmField var a: Boolean, @JvmField var b: Any?)

    /** e0 waits for the children; f0 is the idle timeout. */
    class TransactionOptions(@JvmField val e0: Boolean, @JvmField val f0: Any?)

    @JvmField
    var finished = false

    @JvmField
    var status: Any? = null

    fun p() = v(f.b, null)

    fun v(status: Any?, timestamp: Any?) {
        if (finished) return
        finished = true
        this.status = status
    }
}
