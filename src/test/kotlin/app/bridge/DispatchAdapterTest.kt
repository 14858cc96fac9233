/*
 * Robolectric tests for DispatchAdapter, whose role is picked by its kind number or its
 * constructor: latch and task callbacks, Flutter channel handlers, crop data, creation order,
 * image decoding, request release, HTML errors, a message bus and accessibility messages. Each
 * test builds an adapter around a real Android object or a small stub and then checks that object.
 * The accessibility tests share host, sent and replies, and events are recorded only through the
 * root view that attachBridge builds.
 */
package app.bridge

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.support.v4.media.session.t_2
import android.util.Size
import android.view.View
import android.view.accessibility.*
import android.widget.FrameLayout
import atomic.AtomicState
import capture.*
import common.*
import dart.*
import html.*
import imagedecoder.DecodeRequest
import io.flutter.plugin.common.*
import io.flutter.view.q_2
import io.sentry.internal.debugmeta.b_2
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.*
import kotlinx.coroutines.runBlocking
import messaging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import requests.RequestRegistry
import tasks.*
import work.PendingTask

@RunWith(RobolectricTestRunner::class)
class DispatchAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bus = DispatchAdapter(11, DartMessageRouter())

    /**
     * Returns what the result callback got before invokeMethod returned; the "no answer" default
     * stays if no reply came back synchronously.
     */
    private fun call(messenger: MessageBus, channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = "no answer"
        MethodChannel(messenger, channel, MethodCodecs.STANDARD, null).invokeMethod(method, arguments) { answer = it }
        return answer
    }

    @Test
    fun latchCountsDownOnResultFailureAndCancel() {
        val adapters = List(3) { DispatchAdapter(8) }
        adapters[0].onResult(null)
        adapters[1].onFailure(Exception())
        adapters[2].onCanceled()
        // A result, a failure or a cancel on its own brings that adapter's latch to zero.
        assertEquals(listOf(0L, 0L, 0L), adapters.map { (it.delegate as CountDownLatch).count })
    }

    @Test
    fun resultsCompleteTaskOrRunPendingAndErrorsCloseTargets() {
        val task = CompletableTask()
        DispatchAdapter(7, DispatchAdapter(0, CompletionSource(task))).onResult(null)
        assertTrue(task.isComplete)
        val log = ArrayList<String>()
        DispatchAdapter(3, object : PendingTask { override fun run() { log += "run" } }).onResult(null)
        val target = object : CloseableTarget { override fun close() { log += "target" } }
        val entry = object : CloseableEntry { override fun close() { log += "entry" } }
        // Kinds 22 and 23 each get a result and then an error, yet each logs only one close.
        DispatchAdapter(22, target).run { onResult(null); onError(Exception()) }
        DispatchAdapter(23, entry).run { onResult(null); onError(Exception()) }
        // An error on a kind 3 adapter adds nothing to the log, even with a closeable target.
        DispatchAdapter(3, target).onError(Exception())
        assertEquals(listOf("run", "target", "entry"), log)
    }

    @Test
    fun keyboardChannelAnswersKeyboardState() {
        // Building an adapter on the bus lets flutter/keyboard answer, and the reply is the map
        // set as delegate.
        DispatchAdapter(bus).delegate = mapOf(0x70004L to 0x61L)
        assertEquals(mapOf(0x70004L to 0x61L), call(bus, "flutter/keyboard", "getKeyboardState"))
    }

    @Test
    fun sensitiveContentChannelSetsAndGetsViewSensitivity() {
        val runtime = DartRuntime(DartMessageRouter())
        val view = View(context)
        DispatchAdapter(runtime).delegate = view
        val channel = "flutter/sensitivecontent"
        // The value sent over the channel lands on the delegate view, and the getter reads it back
        // from that view.
        call(runtime, channel, "SensitiveContent.setContentSensitivity", View.CONTENT_SENSITIVITY_SENSITIVE)
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, view.contentSensitivity)
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, call(runtime, channel, "SensitiveContent.getContentSensitivity"))
    }

    @Test
    fun cropAdaptersCompareByCropInfo() {
        val crop = { rotation: Int -> DispatchAdapter(Size(4, 3), Rect(0, 0, 4, 3), rotation) }
        val adapter = crop(90)
        // Equality, hash and text follow the crop data: the same size, rect and rotation give
        // equal adapters, printed as CropInfo is.
        assertEquals(crop(90), adapter)
        assertEquals(crop(90).hashCode(), adapter.hashCode())
        assertEquals(CropInfo(Size(4, 3), Rect(0, 0, 4, 3), 90).toString(), adapter.toString())
        // A different rotation alone breaks equality, and so does the same delegate under kind 0.
        assertNotEquals(crop(0), adapter)
        assertNotEquals(DispatchAdapter(0, adapter.delegate), adapter)
    }

    @Test
    fun creationMovesPendingToCreatingToCreatedInOrder() = runBlocking {
        // markCreated before any awaitCreation throws, and so does a second awaitCreation; one
        // await followed by markCreated leaves the shared AtomicState at CREATED.
        assertThrows(NullPointerException::class.java) { DispatchAdapter(ConcurrentSequencer()).markCreated() }
        val adapter = DispatchAdapter(ConcurrentSequencer())
        adapter.awaitCreation()
        assertThrows(NullPointerException::class.java) { runBlocking { adapter.awaitCreation() } }
        adapter.markCreated()
        assertSame(CreationState.CREATED, (adapter.delegate as AtomicState).value)
    }

    @Test
    fun decodeImageGivesBitmapOfThePng() {
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, png)
        // A 3 by 2 red PNG decodes with its size and the red of pixel (2, 1) intact.
        val bitmap = DispatchAdapter(0, null).decodeImage(ByteBuffer.wrap(png.toByteArray()), DecodeRequest())!!
        assertEquals(listOf(3, 2, Color.RED), listOf(bitmap.width, bitmap.height, bitmap.getPixel(2, 1)))
    }

    @Test
    fun releaseRequestRemovesOnlyUnfinishedEntries() {
        val registry = RequestRegistry()
        val open = RequestEntry(false)
        val done = RequestEntry(true)
        registry.pending += listOf(open, done)
        // Releasing the unfinished entry removes it, while releasing the finished one leaves it in
        // place.
        DispatchAdapter(0, registry).run { releaseRequest(open); releaseRequest(done) }
        assertEquals(listOf(done), registry.pending)
    }

    @Test
    fun htmlErrorInvokesPluginChannelWithErrorAndJob() {
        val calls = ArrayList<Any?>()
        val channel = MethodChannel(bus, "html", MethodCodecs.STANDARD, null)
        channel.setMethodCallHandler { call, _ -> calls += call.method to call.arguments }
        // The plugin's channel and the handler share the bus and the name html, so the call comes
        // back through the bus to the handler with the message and job 5.
        DispatchAdapter(0, HtmlJobHolder(HtmlJob(HtmlPlugin(channel), 5))).onHtmlError("bad markup")
        assertEquals(listOf("onHtmlError" to mapOf("error" to "bad markup", "job" to 5)), calls)
    }

    @Test
    fun messageBusForwardsToRouter() {
        val seen = ArrayList<Any?>()
        val message = ByteBuffer.wrap(byteArrayOf(1))
        bus.setHandler("c") { received, _ -> seen += received }
        // The handler gets the same ByteBuffer; once the handler is cleared, a send with a reply
        // callback gets null.
        bus.send("c", message)
        bus.setHandler("c", null)
        bus.send("c", message) { seen += it }
        assertEquals(listOf(message, null), seen)
        val threads = LinkedBlockingQueue<Thread>()
        // A handler on a task queue runs off the calling thread; if it never runs, the null from
        // the five-second poll fails the test.
        bus.setHandler("q", { _, _ -> threads += Thread.currentThread() }, bus.createTaskQueue(QueueOptions()))
        bus.send("q", message, null)
        assertNotSame(Thread.currentThread(), threads.poll(5, TimeUnit.SECONDS)!!)
    }

    private val sent = ArrayList<String>()
    private val replies = ArrayList<Any?>()
    private val host = t_2()

    /**
     * Sends a map of the type plus the given entries to a kind 0 adapter over host, and records
     * each reply.
     */
    private fun message(type: String, vararg entries: Pair<String, Any?>) =
        DispatchAdapter(0, host).onMessage(hashMapOf("type" to type, *entries), b_2({ reply: Any? -> replies += reply }))

    private fun attachBridge() {
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val root = object : FrameLayout(context) {
            // Events raised for the child view climb to this root, where each is recorded as event
            // type, virtual node id and text, and the send is reported as accepted.
            override fun requestSendAccessibilityEvent(child: View, event: AccessibilityEvent): Boolean {
                val node = AccessibilityNodeInfo.getVirtualDescendantId(event.sourceNodeId)
                return sent.add("${event.eventType} $node ${event.text}")
            }
        }
        host.c0_3 = io.flutter.view.b_2(q_2(View(context).also { root.addView(it) }))
    }

    @Test
    fun accessibilityMessagesReachTheBridge() {
        attachBridge()
        // Tap, focus and long press on node 7 each record one event for node 7.
        for (type in listOf("tap", "focus", "longPress")) message(type, "nodeId" to 7)
        message("announce", "data" to hashMapOf("message" to "saved"))
        // SDK_INT is set to 27 just before the tooltip, which then records its own event.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        message("tooltip", "data" to hashMapOf("message" to "hint"))
        assertEquals(listOf("1 7 []", "8 7 []", "2 7 []", "16384 -1 [saved]", "32 0 [hint]"), sent)
        // Each message gets one null reply, whether or not it sent an event.
        assertEquals(List(5) { null }, replies)
    }

    @Test
    fun accessibilityRepliesWhenNothingIsSent() {
        // A tap before attachBridge, then a scroll and a tooltip, send nothing, but each still
        // replies with null.
        message("tap", "nodeId" to 7)
        attachBridge()
        message("scroll")
        message("tooltip", "data" to hashMapOf("message" to "hint"))
        assertEquals(listOf<String>(), sent)
        assertEquals(List(3) { null }, replies)
    }
}
