/*
 * Routes many unrelated callbacks through one class whose behaviour is chosen by the integer kind
 * fixed at construction and by the delegate stored beside it. Each constructor pairs a kind with a
 * delegate of a matching type, and each interface method casts delegate to the type it expects. A
 * method called on an instance built for another kind therefore throws a ClassCastException, or
 * does nothing where its when has an empty branch. Two constructors also install a method-call
 * handler on a named channel, so building the object is itself the registration step.
 */
package app.bridge

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.media.Image
import android.os.Build
import android.support.v4.media.session.t_2
import android.util.Log
import android.util.Size
import android.view.accessibility.AccessibilityEvent
import android.widget.EditText
import android.widget.TextView

import atomic.AtomicState

import camera.Config
import camera.ReadableConfig

import capture.CloseableEntry
import capture.CloseableTarget
import capture.CropInfo
import capture.ImagePlane

import channels.KeyboardHandler
import channels.SensitiveContentHandler

import common.ConcurrentSequencer
import common.CreationState
import common.RequestEntry

import concurrency.AtomicFactory

import dart.DartMessageRouter
import dart.DartRuntime

import defaults.EmptyDefaults

import futureutils.FutureListener

import holders.DefaultHolder

import html.HtmlJobHolder

import imagedecoder.DecodeRequest
import imagedecoder.SizedHeaderListener

import io.flutter.plugin.common.MethodChannel
import io.flutter.view.q_2

import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

import messaging.IncomingHandler
import messaging.MessageBus
import messaging.MessageListener
import messaging.MethodCodecs
import messaging.QueueOptions
import messaging.ReplyCallback

import requests.RequestRegistry

import tasks.CancelListener
import tasks.CompletionSource
import tasks.FailureListener
import tasks.SuccessListener

import textview.TextViewHelper

import work.PendingTask

open class DispatchAdapter : ReadableConfig, SuccessListener, FailureListener, CancelListener, MessageBus,
    ImagePlane, FutureListener, MessageListener {

    /**
     * Selects the branch in every overridden method; constructors set 1, 6, 8, 14, 15, 16, 24, 28
     * or 29, and methods also test 7, 22 and 23, which can only arrive through the (kind,
     * delegate) constructor.
     */
    @JvmField
    val kind: Int

    /**
     * Object the current kind acts on; its runtime type must match every cast the chosen methods
     * make, and it stays null for the two channel-registering kinds.
     */
    @JvmField
    var delegate: Any?

    constructor(kind: Int, delegate: Any?) : super() {
        this.kind = kind
        this.delegate = delegate
    }

    constructor(kind: Int, flag: Boolean) : super() {
        this.kind = kind
        this.delegate = null
    }

    constructor(config: Config) : super() {
        this.kind = 1
        this.delegate = config
    }

    /**
     * Kind 28 keeps no delegate: the KeyboardHandler receives this adapter and becomes the handler
     * of the flutter/keyboard channel with the standard codec.
     */
    constructor(messenger: MessageBus) : super() {
        this.kind = 28
        this.delegate = null
        val handler = KeyboardHandler(this)
        val methodChannel = MethodChannel(messenger, "flutter/keyboard", MethodCodecs.STANDARD, null)
        methodChannel.setMethodCallHandler(handler)
    }

    /**
     * Kind 24 behaves as a value object, since equals, hashCode and toString all defer to this
     * CropInfo.
     */
    constructor(size: Size, rect: Rect, rotation: Int) : super() {
        this.kind = 24
        this.delegate = CropInfo(size, rect, rotation)
    }

    /**
     * Kind 6 holds an atomic creation state starting at PENDING, which awaitCreation advances to
     * CREATING and markCreated to CREATED.
     */
    constructor(concurrentSequencer: ConcurrentSequencer) : super() {
        this.kind = 6
        this.delegate = AtomicFactory.create(CreationState.PENDING)
    }

    constructor(view: TextView) : super() {
        this.kind = 16
        this.delegate = TextViewHelper(view)
    }

    constructor(text: EditText) : super() {
        this.kind = 15
        this.delegate = io.sentry.internal.debugmeta.b_2(text)
    }

    /**
     * Same registration pattern as the keyboard constructor, on the flutter/sensitivecontent
     * channel under kind 29.
     */
    constructor(runtime: DartRuntime) : super() {
        this.kind = 29
        this.delegate = null
        val handler = SensitiveContentHandler(this)
        val methodChannel = MethodChannel(runtime, "flutter/sensitivecontent", MethodCodecs.STANDARD, null)
        methodChannel.setMethodCallHandler(handler)
    }

    /**
     * Only kinds 8 and 14 get their own delegate: a fresh latch with count one for 8, so the first
     * success, failure or cancel callback releases waiters; every other kind shares
     * EmptyDefaults.INSTANCE.
     */
    constructor(kind: Int) : super() {
        this.kind = kind
        this.delegate = when (kind) {
            8 -> CountDownLatch(1)
            14 -> DefaultHolder()
            else -> EmptyDefaults.INSTANCE
        }
    }

    /**
     * Counts the latch down whatever the kind, so it only works on kind-8 instances; once the
     * count is zero, a later cancel after a success leaves it at zero.
     */
    override fun onCanceled() {
        (this.delegate as CountDownLatch).countDown()
    }

    override fun equals(other: Any?): Boolean {
        return when (this.kind) {
            // Two kind-24 adapters are equal when their CropInfo delegates are equal; every other
            // kind keeps identity equality.
            24 -> other is DispatchAdapter && other.kind == 24 && (this.delegate as CropInfo).equals(other.delegate)
            else -> super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return when (this.kind) {
            // Kept consistent with equals so that equal kind-24 crops produce the same hash.
            24 -> (this.delegate as CropInfo).hashCode()
            else -> super.hashCode()
        }
    }

    override fun onFailure(exception: Exception) {
        (this.delegate as CountDownLatch).countDown()
    }

    /**
     * Kind 7 expects its delegate to be another adapter holding a CompletionSource and completes
     * that task; 8 releases the latch; 22 and 23 ignore success and react only in onError; any
     * other kind runs its delegate as a PendingTask.
     */
    override fun onResult(result: Any?) {
        val t = this.delegate
        when (this.kind) {
            7 -> ((t as DispatchAdapter).delegate as CompletionSource).task.complete()
            8 -> (t as CountDownLatch).countDown()
            22 -> {}
            23 -> {}
            else -> (t as PendingTask).run()
        }
    }

    override fun toString(): String {
        return when (this.kind) {
            24 -> (this.delegate as CropInfo).toString()
            else -> super.toString()
        }
    }

    override fun getPixelStride(): Int {
        return (this.delegate as Image.Plane).pixelStride
    }

    suspend fun awaitCreation() {
        // Compare-and-set lets exactly one caller move PENDING to CREATING; any caller that finds
        // another state throws a NullPointerException.
        if (!(this.delegate as AtomicState).compareAndSet(CreationState.PENDING, CreationState.CREATING)) {
            throw NullPointerException()
        }
    }

    fun decodeImage(buffer: ByteBuffer, request: DecodeRequest): Bitmap? {
        // The SizedHeaderListener is handed this adapter so header callbacks can reach it; an
        // IOException is logged and turned into a null result, so callers must handle null.
        val source = ImageDecoder.createSource(buffer)
        return try {
            ImageDecoder.decodeBitmap(source, SizedHeaderListener(this))
        } catch (e: IOException) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e)
            null
        }
    }

    fun releaseRequest(entry: RequestEntry) {
        // Completed entries are skipped; otherwise removal holds the pending collection's own
        // monitor, so it is serialized with other code that locks that collection.
        if (!entry.completed) {
            val registry = this.delegate as RequestRegistry
            val pending = registry.pending
            synchronized(pending) {
                pending.remove(entry)
            }
        }
    }

    fun onHtmlError(error: String) {
        // Sends onHtmlError over the owning plugin's channel with the error text and job id; no
        // result callback is passed, so any reply is dropped.
        val job = (this.delegate as HtmlJobHolder).job
        val plugin = job.plugin
        val map = HashMap<String, Any?>()
        map["error"] = error
        map["job"] = job.jobId
        plugin.channel.invokeMethod("onHtmlError", map, null)
    }

    /**
     * Sets CREATED unconditionally. The previous state must have been CREATING.
     */
    fun markCreated() {
        val state = this.delegate as AtomicState
        // getAndSet writes CREATED before the check, so even when the NullPointerException is
        // thrown the state is already CREATED.
        if (AtomicState.UPDATER.getAndSet(state, CreationState.CREATED) != CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Kinds 22 and 23 close their delegate on failure, the counterpart of their empty onResult
     * branches; other kinds ignore errors.
     */
    override fun onError(t: Throwable) {
        when (this.kind) {
            22 -> (this.delegate as CloseableTarget).close()
            23 -> (this.delegate as CloseableEntry).close()
            else -> {}
        }
    }

    override fun getRowStride(): Int {
        return (this.delegate as Image.Plane).rowStride
    }

    /**
     * Only meaningful for kind 1, whose delegate is the Config given to its constructor.
     */
    override fun getConfig(): Config {
        return this.delegate as Config
    }

    override fun getBuffer(): ByteBuffer {
        return (this.delegate as Image.Plane).buffer
    }

    override fun createTaskQueue(options: QueueOptions): io.sentry.util.g_2 {
        // This and the send and setHandler overloads forward to a DartMessageRouter delegate; the
        // shorter overloads pass null for the missing queue or reply callback.
        return (this.delegate as DartMessageRouter).createTaskQueue(options)
    }

    override fun send(channel: String, message: ByteBuffer?) {
        (this.delegate as DartMessageRouter).send(channel, message, null)
    }

    override fun setHandler(channel: String, handler: IncomingHandler?, queue: io.sentry.util.g_2?) {
        (this.delegate as DartMessageRouter).setHandler(channel, handler, queue)
    }

    override fun setHandler(channel: String, handler: IncomingHandler?) {
        (this.delegate as DartMessageRouter).setHandler(channel, handler, null)
    }

    override fun send(channel: String, message: ByteBuffer?, callback: ReplyCallback?) {
        (this.delegate as DartMessageRouter).send(channel, message, callback)
    }

    /**
     * Expects a map with a type string, an optional data map and, for node actions, a top-level
     * nodeId. When host.c0_3 is null the message is ignored and answered at once; every path that
     * returns normally ends with reply.c(null), so the sender always receives an empty reply.
     */
    override fun onMessage(message: Any?, reply: io.sentry.internal.debugmeta.b_2) {
        val host = this.delegate as t_2
        if (host.c0_3 == null) {
            reply.c(null)
            return
        }
        val map = message as HashMap<*, *>
        val type = map["type"] as String
        val data = map["data"] as HashMap<*, *>?
        when (type) {
            "tooltip" -> {
                // Tooltip and announce read their text from data.message: a missing data map
                // throws at the !!, while a missing message is skipped silently.
                val text = data!!["message"] as String?
                if (text != null) {
                    val bridge = (host.c0_3 as io.flutter.view.b_2).a as q_2
                    // No event is sent from API 28 on
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        // Builds a window state change event with the tooltip text and sends it
                        // through the bridge.
                        val event: AccessibilityEvent = bridge.e(0, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                        event.text.add(text)
                        bridge.i(event)
                    }
                }
            }

            "announce" -> {
                val text = data!!["message"] as String?
                if (text != null) {
                    val handler = host.c0_3 as io.flutter.view.b_2
                    // From API level 36 the announcement still happens, but a deprecation warning
                    // is logged first.
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w(
                            "AccessibilityBridge",
                            "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)"
                        )
                    }
                    (handler.a as q_2).a.announceForAccessibility(text)
                }
            }

            "tap" -> {
                // Tap, focus and longPress differ only in the code passed to h with the node id
                // (1, 8 and 2 respectively); a missing nodeId skips the action.
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    val handler = host.c0_3 as io.flutter.view.b_2
                    (handler.a as q_2).h(nodeId, 1)
                }
            }

            "focus" -> {
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    val handler = host.c0_3 as io.flutter.view.b_2
                    (handler.a as q_2).h(nodeId, 8)
                }
            }

            "longPress" -> {
                val nodeId = map["nodeId"] as Int?
                if (nodeId != null) {
                    val handler = host.c0_3 as io.flutter.view.b_2
                    (handler.a as q_2).h(nodeId, 2)
                }
            }

            else -> {}
        }
        reply.c(null)
    }
}
