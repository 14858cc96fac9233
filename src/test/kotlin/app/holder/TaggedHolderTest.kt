/*
 * Robolectric tests for TaggedHolder, one class that acts, depending on its constructor and kind,
 * as a map writer, text parsers, a breadcrumb converter, a layout view, an event-store task, a
 * camera releaser, a period callback, a metadata copy, a codec adapter and several Android and
 * Sentry callbacks. Each test wraps a real platform object or a small stub and then checks that
 * object or the captured logs. logger appends level and message to logged, and the main looper is
 * idled by hand wherever work is posted to it.
 */
package app.holder

import android.content.*
import android.graphics.Bitmap
import android.media.*
import android.os.*
import android.support.v4.media.MediaMetadataCompat
import android.text.*
import android.text.style.ForegroundColorSpan
import androidx.profileinstaller.ProfileInstallReceiver
import app.sentry.dispatch.SentryOptions
import bridge.StreamBridge
import camera.*
import camerax.*
import camerax.InternalState.*
import channel.EventSink
import concurrent.FutureCompleter
import decoder.CryptoData
import io.sentry.*
import io.sentry.android.core.*
import io.sentry.cache.PersistingScopeObserver
import java.io.*
import java.util.*
import kotlin.concurrent.thread
import media.TrackGroupEntry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import playback.*
import provide.Source
import runtime.SendContext
import scheduling.*
import source.*
import store.*

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {
    private val logged = ArrayList<String>()
    // Keeps the level and the message but drops the throwable, so tests can compare exact lines.
    private val logger = ILogger { level, message, _ -> logged.add("$level $message") }
    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    // Going by the next test's expected map, a Clip serializes to a map that holds only its id, as
    // a Long.
    private class Clip(val id: Int) : T_2 {
        override fun serialize(writer: ObjectWriter, logger: ILogger) {
            writer.h().h0("id").n(id.toLong()).f()
        }
    }

    @Test
    fun mapWriterBuildsNestedValues() {
        val root = HashMap<String, Any?>()
        val writer = TaggedHolder(root)
        // Date, Locale, enum and UUID come out as strings: UTC ISO time with milliseconds, en_CA,
        // the enum name and the UUID text; the list keeps its null, boolean and double.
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
        // A Thread has no known form, and writing it logs one warning.
        writer.h0("thread").U(logger, Thread.currentThread())
        assertEquals(listOf("WARNING Failed serializing unknown object."), logged)
        // A fresh writer over the same map rejects s with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TaggedHolder(root).s("no key") }
    }

    @Test
    fun parsersReadDurationsSizesAndDtmf() {
        // Durations come back in milliseconds with spaces trimmed: 2 s is 2000, 500 us is 0.5 and
        // 1500000 ns is 1.5.
        assertEquals(2000.0, TaggedHolder.parseDuration(" 2s ")!!, 0.0)
        assertEquals(0.5, TaggedHolder.parseDuration("500us")!!, 0.0)
        assertEquals(1.5, TaggedHolder.parseDuration("1500000ns")!!, 0.0)
        assertEquals(7.0, TaggedHolder.parseDuration("7ms")!!, 0.0)
        // A number with no unit, or a unit with no number, gives null.
        assertNull(TaggedHolder.parseDuration("10"))
        assertNull(TaggedHolder.parseDuration("xs"))
        // Sizes use powers of 1024: 2 KB is 2048, 3 MB is 3 × 1048576 = 3145728 and 1 GB is
        // 1073741824; a lowercase kb is rejected.
        assertEquals(2048L, TaggedHolder.parseByteSize("2KB"))
        assertEquals(1073741824L, TaggedHolder.parseByteSize("1GB"))
        assertEquals(3145728L, TaggedHolder.parseByteSize("3MB"))
        assertEquals(5L, TaggedHolder.parseByteSize("5B"))
        assertNull(TaggedHolder.parseByteSize("5kb"))
        assertTrue("0123456789#*".all { TaggedHolder.isDtmfChar(it.code) })
        assertTrue("AD+ ".none { TaggedHolder.isDtmfChar(it.code) })
    }

    @Test
    fun breadcrumbConverterWritesAndReadsBack() {
        val converter = TaggedHolder(25, PersistingScopeObserver(SentryOptions().also { it.logger = logger }))
        val out = ByteArrayOutputStream().also { converter.y(Breadcrumb(5, "tap"), it) }
        // Bytes from y for a breadcrumb map through t to an equal breadcrumb, while the lone byte
        // 1 maps to null and logs one error.
        assertEquals(listOf(Breadcrumb(5, "tap"), null), listOf(out.toByteArray(), byteArrayOf(1)).map(converter::t))
        assertEquals(listOf("ERROR Error reading entity from scope cache"), logged)
    }

    @Test
    fun layoutViewGivesDominantColourAndLines() {
        val text = SpannableString("a\nbcde\nfg")
        // The end passed to setSpan is exclusive, so the spans cover a, bcde and fg, and only the
        // colour on bcde has alpha 0x40.
        for ((colour, range) in listOf(1 to 0..1, 0x40336699 to 2..6, 2 to 7..9)) text.setSpan(ForegroundColorSpan(colour), range.first, range.last, 0)
        val view = { t: CharSequence ->
            TaggedHolder(0, StaticLayout.Builder.obtain(t, 0, t.length, TextPaint(), 60).setAlignment(Layout.Alignment.ALIGN_CENTER).build())
        }
        val lines = view(text)
        val layout = lines.value as Layout
        // The expected colour is the one on bcde with its alpha raised from 0x40 to 0xFF; text
        // with no spans gives null.
        assertEquals(listOf(0xFF336699.toInt(), null), listOf(lines.A(), view("a").A()))
        // The line count, and each line's top, bottom, left and right, match the three lines of
        // the StaticLayout.
        assertEquals((0..2).flatMap { listOf(layout.getLineTop(it), layout.getLineBottom(it), layout.getLineLeft(it), layout.getLineRight(it)) },
            (0..<lines.w()).flatMap { listOf(lines.o(it), lines.u(it), lines.K(it), lines.x(it)) })
    }

    @Test
    fun eventStoreCleansUpAndSchedulesPendingContexts() {
        // Kind 13 over a kind 0 holder around the application source yields the EventStore checked
        // here.
        val store = TaggedHolder(13, TaggedHolder(0, object : Source { override fun get() = app })).get() as EventStore
        val db = store.getDatabase()
        assertEquals(4 to app.getDatabasePath("com.google.android.datatransport.events").path, db.version to db.path)
        val cutoff = System.currentTimeMillis() - StoreConfig.DEFAULT.cleanupAgeMs
        for (id in 1L..3L) db.execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf(id, "b$id", id, "e$id"))
        // Events sit one minute either side of the cleanup cutoff: age 1 gives cutoff − 60000 ms,
        // which is older than the cutoff, and age −1 gives cutoff + 60000 ms.
        for ((id, age) in listOf(1 to 1, 2 to 1, 1 to -1, 1 to -1, 3 to -1)) {
            db.execSQL("INSERT INTO events (context_id, timestamp_ms) VALUES (?, ?)", arrayOf(id, cutoff - age * 60000))
        }
        // Kind 7 returns 2, the number of events older than the cutoff: one belongs to context 1
        // and the other is the only event of context 2.
        assertEquals(2, TaggedHolder(7, store).runTask())
        val scheduled = ArrayList<SendContext>()
        TaggedHolder(0, WorkInitializer(store, object : WorkScheduler {
            override fun schedule(context: SendContext, attempt: Int, force: Boolean) { assertEquals(1 to false, attempt to force); scheduled += context }
        })).runTask()
        // Contexts 1 and 3, which have events newer than the cutoff, are scheduled and context 2
        // is not; each call gets attempt 1 and no force.
        assertEquals(listOf(SendContext(1, "b1", 1, "e1"), SendContext(3, "b3", 3, "e3")), scheduled.sortedBy { it.id })
    }

    @Test
    fun releaseCameraShutsTheCoreDownByState() {
        val closed = FutureCompleter()
        // Builds a holder whose core runs tasks inline and owns a started worker thread and one
        // camera whose release returns closed; the caches are filled and the core is in the given
        // state.
        fun holder(state: InternalState) = CameraHolder().apply {
            cameraCore = CameraCore(CoreConfig { it.run() }, object : CoreResources { override fun release() {} },
                CameraRegistry().apply { cameras["0"] = object : RegisteredCamera { override fun release() = closed } },
                lazy { error("") }, HandlerThread("worker").apply { start() }).also { it.state = state }
            boundCameras += 1; cameraCache[1] = 1; infoCache[1] = 1; initFuture = closed
        }
        val release = { holder: CameraHolder -> TaggedHolder(0, holder).releaseCamera(null); holder.shutdownFuture as FutureCompleter }
        val idle = holder(UNINITIALIZED)
        val core = idle.cameraCore!!
        // Releasing from another thread waits on the main looper: the caller is still alive after
        // 300 ms and ends only as the looper is idled.
        val caller = thread { release(idle) }
        caller.join(300)
        assertTrue(caller.isAlive)
        while (caller.isAlive) { main.idle(); caller.join(10) }
        // An uninitialized core ends at SHUTDOWN with its future done before closed completes, and
        // the holder drops initFuture, its core and all three caches.
        assertEquals(listOf(SHUTDOWN, true, null, null, 0), listOf(core.state, (idle.shutdownFuture as FutureCompleter).isDone,
            idle.initFuture, idle.cameraCore, idle.boundCameras.size + idle.cameraCache.size + idle.infoCache.size))
        assertThrows(IllegalStateException::class.java) { release(holder(INITIALIZING)) }
        val holders = listOf(INITIALIZING_ERROR, INITIALIZED).map(::holder)
        val workers = holders.map { it.cameraCore!!.worker!! }
        val futures = holders.map(release)
        // In the error and initialized states the workers stop, but the futures stay pending until
        // closed, the camera's release future, completes.
        workers.forEach { it.join(5000); assertFalse(it.isAlive) }
        assertFalse(futures.any { it.isDone })
        closed.set(null)
        assertTrue(futures.all { it.isDone })
    }

    private fun TrackGroups.list() = List(length) { get(it) }

    @Test
    fun mergingPeriodPreparesOnceWithGroupsInChildOrder() {
        val children = listOf(2, 0, 3).map { PeriodWrapper().apply { trackGroups = TrackGroups(Array(it) { TrackGroupEntry() }) } }
        val calls = ArrayList<Any>()
        val period = MergingPeriod(object : PreparedCallback {
            override fun onPrepared(period: Period) { calls.add((period as MergingPeriod).trackGroups!!.list()) }
            override fun notifyUpdate(period: Period) { calls.add(period) }
        }, children.toTypedArray())
        // Three finishUpdate calls, one per child, give a single onPrepared with all 5 groups in
        // child order; a child's update then reaches the callback as an update of the merging
        // period.
        TaggedHolder(0, period).apply { repeat(3) { finishUpdate() }; notifyUpdate(children[0]) }
        assertEquals(listOf(children.flatMap { it.trackGroups.list() }, period), calls)
    }

    @Test
    fun metadataCopyRejectsKnownKeysOfAnotherType() {
        val title = "android.media.metadata.TITLE"
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val holder = TaggedHolder(MediaMetadataCompat(Bundle().apply { putString(title, "Song") }))
        // Keys outside the known set take a long, a string or a bitmap, and the copy keeps the
        // source's title.
        holder.apply { putLong("a", 1); putString("b", "x"); putBitmap("c", bitmap) }
        assertEquals(listOf("Song", 1L, "x", bitmap), listOf(title, "a", "b", "c").map { (holder.value as Bundle).get(it) })
        // Known keys refuse a value of the wrong type: TITLE takes no long or bitmap, and DURATION
        // takes no string.
        for (put in listOf({ holder.putLong(title, 1) }, { holder.putString("android.media.metadata.DURATION", "") }, { holder.putBitmap(title, bitmap) })) {
            assertThrows(IllegalArgumentException::class.java, put)
        }
    }

    @Test
    fun codecAdapterQueuesIntoAMediaCodec() {
        val type = MediaFormat.MIMETYPE_AUDIO_RAW
        val codec = MediaCodec.createDecoderByType(type).apply { configure(MediaFormat.createAudioFormat(type, 8000, 1), null, null, 0); start() }
        val adapter = TaggedHolder(0, codec)
        // The size 4 and time 7 given for the input come back in the output buffer's info.
        adapter.queueInput(codec.dequeueInputBuffer(0), 4, 7, 0)
        val info = MediaCodec.BufferInfo().also { repeat(2) { _ -> codec.dequeueOutputBuffer(it, 0) } }
        assertEquals(4 to 7L, info.size to info.presentationTimeUs)
        adapter.queueSecureInput(codec.dequeueInputBuffer(0), CryptoData(MediaCodec.CryptoInfo()), 8, 0)
        adapter.setCodecParameters(Bundle())
    }

    @Test
    fun installResultSetsTheCodeAndLogsItsName() {
        val receiver = ProfileInstallReceiver().also { app.registerReceiver(it, IntentFilter("install")) }
        app.sendOrderedBroadcast(Intent("install"), null)
        main.idle()
        val error = IOException()
        // Codes 1 and 7 and the compressed diagnostic each log one named line with their
        // throwable; the last code set, 7, is the receiver's result code.
        TaggedHolder(0, receiver).apply { onInstallResult(1, null); onInstallResult(7, error); onDiagnosticCompressed() }
        assertEquals(7, receiver.resultCode)
        assertEquals(listOf("RESULT_INSTALL_SUCCESS null", "RESULT_IO_EXCEPTION $error", "DIAGNOSTIC_PROFILE_IS_COMPRESSED null"),
            ShadowLog.getLogsForTag("ProfileInstaller").map { "${it.msg} ${it.throwable}" })
    }

    @Test
    fun streamListenerSetsAndClearsTheSink() {
        val bridge = StreamBridge()
        val sink = object : EventSink {}
        // setListener puts the sink on the bridge, and onCancel sets it back to null.
        TaggedHolder(0, bridge).run { setListener(null, sink); assertSame(sink, bridge.sink); onCancel() }
        assertNull(bridge.sink)
    }

    @Test
    fun uriPermissionCheckAdmitsOnlyTheOwnPackageOnApi28() {
        val provider = Robolectric.setupContentProvider(SentryPerformanceProvider::class.java)
        val check = { caller: String -> shadowOf(provider).setCallingPackage(caller); TaggedHolder(0, null).checkGrantUriPermission(provider) }
        // At the default SDK level another package passes; at 28 it throws SecurityException,
        // while the app's own package still passes.
        check("other")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        assertThrows(SecurityException::class.java) { check("other") }
        check(app.packageName)
    }

    @Test
    fun audioSinkErrorIsLoggedAndPostedToTheListener() {
        val errors = ArrayList<Exception?>()
        val error = Exception()
        for (handler in listOf(null, Handler(Looper.getMainLooper()))) {
            // Both errors are logged at once, but only the holder with a main-looper handler
            // reaches the listener, and only after the looper idles.
            TaggedHolder(0, AudioRenderer(AudioEventDispatcher(handler) { errors.add(it) })).onAudioSinkError(error)
        }
        assertTrue(errors.isEmpty())
        main.idle()
        assertEquals(listOf(error), errors)
        assertEquals(List(2) { error }, ShadowLog.getLogsForTag("MediaCodecAudioRenderer").map { it.throwable })
    }

    @Test
    fun versionCheckReportsMixedPackagesToTheFatalLogger() {
        val packages = j1_2.d().packages
        packages += mapOf("core" to "8.0.0", "android" to "7.0.0")
        val mixed = TaggedHolder(0, SentryAndroidOptions(logger)).k()
        // Packages at 8.0.0 and 7.0.0 count as mixed and log two lines; the map is cleared before
        // the assertions so that the entries cannot outlive the test.
        packages.clear()
        assertTrue(mixed)
        assertEquals(2, logged.size)
    }
}
