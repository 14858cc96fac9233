/*
 * Tests ChannelDispatcher, which takes a selector number and a target and behaves by that pair:
 * cue batches become subtitle samples, constructors and classes make instances, microseconds map
 * to frame indexes, camera cores shut down, futures are linked, pigeon replies are decoded, images
 * are routed and events reach listener methods. Every callback appends to calls, and each test
 * asserts on that list in order.
 */
package app.webview

import android.view.OrientationEventListener
import audio.StreamInfo
import camera.*
import camerax.*
import capture.*
import concurrent.FutureCompleter
import cues.CueBatchSink
import java.io.DataInputStream
import java.util.concurrent.ExecutionException
import keyboard.KeyEventResponder
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pigeon.*
import playback.*
import players.*
import subtitles.*
import support.*
import text.CueGroupInfo

@RunWith(RobolectricTestRunner::class)
class ChannelDispatcherTest {
    /**
     * Its constructor always throws, so the tests can check how constructor failures are wrapped.
     */
    class Exploding { init { throw IllegalStateException("boom") } }

    /**
     * JUnit makes a new test instance for each test, so this list starts empty in every test.
     */
    private val calls = ArrayList<Any?>()
    /**
     * Runs listeners on the completing thread, so a future's listener has run by the time the next
     * line asserts.
     */
    private val direct = DirectExecutors.direct()

    @Test
    fun cueBatchesAreKeptAndWrittenFromThePendingSeek() {
        // The callback logs only sample times, and the seek position is set to 5 s.
        val writer = SubtitleSampleWriter { calls.add(it.timeUs) }.apply { seekTimeUs = 5_000_000 }
        ChannelDispatcher(8, writer).run {
            accept(TimedCueBatch(listOf("a"), 1_000_000, 2_000_000))
            accept(TimedCueBatch(listOf("b", "c"), 4_000_000, 1_000_000))
        }
        // Both batches become samples in arrival order.
        assertEquals(listOf(1_000_000L, 4_000_000L), writer.samples.map { it.timeUs })
        // Only the batch at 4 s lasting 1 s reaches the 5 s seek position, so only its sample goes
        // to the callback; the batch spanning 1–3 s does not.
        assertEquals(listOf(4_000_000L), calls)
        // The sample data holds the long 1_000_000, then the cue count 2, then each cue as UTF.
        DataInputStream(writer.samples[1].data.inputStream()).run { assertEquals(listOf(1_000_000L, 2, "b", "c"), listOf(readLong(), readInt(), readUTF(), readUTF())) }
        val batch = TimedCueBatch(listOf("d"), 0, 1)
        // Selector 0 with a CueBatchSink passes the same batch straight to consume.
        ChannelDispatcher(0, object : CueBatchSink { override fun consume(batch: TimedCueBatch) { calls.add(batch) } }).accept(batch)
        assertEquals(batch, calls.last())
    }

    @Test
    fun instancesComeFromTheConstructorOrWithoutIt() {
        // Selector 14 calls the constructor with no arguments.
        assertEquals(ArrayList<Any>(), ChannelDispatcher(14, ArrayList::class.java.getConstructor()).newInstance())
        // The constructor's exception comes back wrapped in a RuntimeException whose cause carries
        // the original message.
        val error = assertThrows(RuntimeException::class.java) { ChannelDispatcher(14, Exploding::class.java.getConstructor()).newInstance() }
        assertEquals("boom", error.cause!!.message)
        // Selector 0 makes an instance from the Class itself; an interface such as Runnable cannot
        // be created, so it throws.
        assertTrue(ChannelDispatcher(0, Exploding::class.java).newInstance() is Exploding)
        assertThrows(RuntimeException::class.java) { ChannelDispatcher(0, Runnable::class.java).newInstance() }
    }

    @Test
    fun frameTimestampsAreClampedSampleIndexes() {
        val mapper = ChannelDispatcher(0, StreamInfo(44100, 30000))
        // At 44100 Hz, 0.5 s gives 22050; 1 s gives 44100, clamped to 29999, one below 30000;
        // negative times clamp to 0.
        assertEquals(listOf(22050L, 29999L, 0L), listOf(500_000L, 1_000_000L, -1_000_000L).map(mapper::toFrameTimestamp))
    }

    @Test
    fun shutdownCompletesAfterCamerasReleaseAndRepositoryDeinit() {
        val releases = List(2) { FutureCompleter() }
        val repository = CameraRegistry()
        // Each camera's release future stays pending until the test completes it.
        releases.forEachIndexed { i, f -> repository.cameras["$i"] = object : RegisteredCamera { override fun release() = f } }
        val resources = object : CoreResources { override fun release() { calls.add("resources") } }
        val tracker = OrientationTracker(object : OrientationEventListener(RuntimeEnvironment.getApplication()) {
            override fun onOrientationChanged(orientation: Int) {}
            override fun disable() { calls.add("disable") }
        }).apply { entries[1] = 2; lastRotation = 90 }
        val shutdown = { core: CameraCore, name: String -> FutureAdapters.getFuture(ChannelDispatcher(2, core)).addListener({ calls.add(name) }, direct) }
        val core = CameraCore(CoreConfig(direct), resources, repository, lazyOf(tracker), null)
        shutdown(core, "first")
        // Shutdown at once releases resources, disables the tracker, clears its entries, resets
        // lastRotation to -1 and empties the registry, but its future is still pending.
        assertEquals(listOf("resources", "disable", emptyMap<Any, Any>(), -1, true), calls + listOf(tracker.entries, tracker.lastRotation, repository.cameras.isEmpty()))
        shutdown(core, "second")
        releases[0].set(null)
        // A second shutdown before the first finishes logs resources and disable again and waits
        // on the same releases; one release is not enough.
        assertEquals(4, calls.size)
        releases[1].set(null)
        // Both futures complete only once the last release completes.
        assertEquals(listOf("first", "second"), calls.drop(4))
        // The tracker lazy is never initialized and there are no cameras, so disable is not called
        // and the future completes at once.
        shutdown(CameraCore(CoreConfig(direct), resources, CameraRegistry(), lazy { tracker }, null), "idle")
        assertEquals(listOf("resources", "idle"), calls.drop(6))
    }

    @Test
    fun propagatedFutureCopiesOutcomeButNeverCancelsTheSource() {
        val sources = List(3) { FutureCompleter() }
        // Selector 0 links each completer to its source.
        val completers = sources.map { source -> FutureCompleter().also { ChannelDispatcher(0, source).shutdownInternal(it) } }
        sources[0].set("value")
        sources[1].setException(Exception("failed"))
        assertTrue(completers[0].isDone && completers[1].isDone)
        assertEquals("value", completers[0].get())
        assertEquals("failed", assertThrows(ExecutionException::class.java) { completers[1].get() }.cause!!.message)
        // Cancelling the linked completer leaves the source still settable.
        completers[2].setCancelled()
        assertTrue(sources[2].set("late"))
    }

    @Test
    fun pigeonRepliesPassTheHandledFlagOrFailures() {
        val responder = ChannelDispatcher(0, object : KeyEventResponder { override fun onHandled(handled: Boolean) { calls.add(handled) } })
        // A true handled flag gives true; a null message or a missing key gives false.
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject()).forEach { ChannelDispatcher(5, responder).onPigeonMessage(it) }
        assertEquals(listOf(true, false, false), calls)
        val names = listOf("AndroidMessage", "Certificate", "ClientCertRequest", "ConsoleMessage", "CookieManager", "CustomViewCallback")
        for ((i, name) in names.withIndex()) {
            // Selectors 24 to 29 each build a NewInstanceRequest for one class. A three-item reply
            // becomes a ChannelError with that code, message and details, and a message that is
            // not a list becomes a channel-error.
            ChannelDispatcher(24 + i, NewInstanceRequest { calls.add(it.exceptionOrNull()) }).run { onPigeonMessage(listOf("code", "message", "details")); onPigeonMessage("no list") }
            val (reply, channel) = calls.takeLast(2).map { it as ChannelError }
            assertEquals(listOf("code", "message", "details", "channel-error"), listOf(reply.code, reply.message, reply.details, channel.code))
            assertTrue(channel.message!!.contains(".$name.pigeon_newInstance"))
        }
    }

    @Test
    fun imagesAreCountedAndDispatchedOrClosedWhenStray() {
        val source = { name: String -> object : ImageSource { override fun acquireLatestImage() = AutoCloseable { calls.add(name) } } }
        val reader = QueuedImageReader { calls.add(it) }
        // Selector 4 counts the image and passes it to the reader's callback, which must close it.
        ChannelDispatcher(4, reader).onImageAvailable(source("dispatched"))
        assertEquals(1, reader.imageCount)
        (calls.single() as AutoCloseable).close()
        // With no reader, the image is closed at once; if acquiring the image throws, it is
        // swallowed and nothing is logged.
        ChannelDispatcher(0, null).onImageAvailable(source("stray"))
        ChannelDispatcher(0, null).onImageAvailable(object : ImageSource { override fun acquireLatestImage(): AutoCloseable? = throw IllegalStateException() })
        assertEquals(listOf("dispatched", "stray"), calls.drop(1))
    }

    @Test
    fun cameraAndPlayerEventsReachTheirListenerMethods() {
        val event = CameraEvent()
        ChannelDispatcher(0, object : CameraEventListener { override fun onCameraEvent(error: CameraEvent?) { calls.add(error) } }).onCameraEvent(event)
        val listener = object : PlayerEventListener {
            override fun onMetadata(metadata: MetadataInfo) { calls.add(metadata) }
            override fun onAttributes(attributes: AttributesInfo) { calls.add(attributes) }
            override fun onCueGroup(cueGroup: CueGroupInfo) { calls.add(cueGroup) }
            override fun onParameters(parameters: ParametersInfo) { calls.add(parameters) }
            override fun onCueList(cues: List<*>) { calls.add(cues) }
        }
        val values = listOf(MetadataInfo(), AttributesInfo(), CueGroupInfo(), PlaybackInfoHolder(PlaybackInfo(MetadataInfo())), ParametersInfo(), listOf("cue"))
        // Selectors 16 to 21 deliver each value to its listener method; a PlaybackInfoHolder
        // delivers its info's metadata to onMetadata.
        values.forEachIndexed { i, value -> ChannelDispatcher(16 + i, value).invoke(listener) }
        assertEquals(listOf(event) + values.map { (it as? PlaybackInfoHolder)?.info?.metadata ?: it }, calls)
    }
}
