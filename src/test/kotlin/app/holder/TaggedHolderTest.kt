package app.holder

import io.sentry.ILogger
import io.sentry.ObjectWriter
import io.sentry.SentryLevel
import io.sentry.T_2
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {
    private val logged = ArrayList<String>()
    private val logger = ILogger { level, message, _ -> logged.add("$level $message") }

    private class Clip(val id: Int) : T_2 {
        override fun serialize(writer: ObjectWriter, logger: ILogger) {
            writer.h().h0("id").n(id.toLong()).f()
        }
    }

    @Test
    fun mapWriterBuildsNestedValues() {
        val root = HashMap<String, Any?>()
        val writer = TaggedHolder(root)
        writer.h0("clip").U(logger, mapOf(
            "at" to Date(0), "locale" to Locale.CANADA, "level" to SentryLevel.INFO, "id" to UUID(0, 1),
            "items" to listOf(Clip(7), null, true, 1.5),
        ))
        writer.h0("none").U(logger, emptyList<Any>())
        assertEquals(mapOf(
            "clip" to mapOf(
                "at" to "1970-01-01T00:00:00.000Z", "locale" to "en_CA", "level" to "INFO",
                "id" to "00000000-0000-0000-0000-000000000001", "items" to listOf(mapOf("id" to 7L), null, true, 1.5),
            ),
            "none" to emptyList<Any>(),
        ), root)
    }

    @Test
    fun mapWriterLogsUnknownObjectsAndRejectsBadStack() {
        val root = HashMap<String, Any?>()
        val writer = TaggedHolder(root)
        writer.h0("thread").U(logger, Thread.currentThread())
        assertEquals(listOf("WARNING Failed serializing unknown object."), logged)
        assertThrows(IllegalStateException::class.java) { TaggedHolder(root).s("no key") }
    }

    @Test
    fun parsersReadDurationsSizesAndDtmf() {
        assertEquals(2000.0, TaggedHolder.parseDuration(" 2s ")!!, 0.0)
        assertEquals(0.5, TaggedHolder.parseDuration("500us")!!, 0.0)
        assertEquals(1.5, TaggedHolder.parseDuration("1500000ns")!!, 0.0)
        assertEquals(7.0, TaggedHolder.parseDuration("7ms")!!, 0.0)
        assertNull(TaggedHolder.parseDuration("10"))
        assertNull(TaggedHolder.parseDuration("xs"))
        assertEquals(2048L, TaggedHolder.parseByteSize("2KB"))
        assertEquals(1073741824L, TaggedHolder.parseByteSize("1GB"))
        assertEquals(3145728L, TaggedHolder.parseByteSize("3MB"))
        assertEquals(5L, TaggedHolder.parseByteSize("5B"))
        assertNull(TaggedHolder.parseByteSize("5kb"))
        assertTrue("0123456789#*".all { TaggedHolder.isDtmfChar(it.code) })
        assertTrue("AD+ ".none { TaggedHolder.isDtmfChar(it.code) })
    }
}
