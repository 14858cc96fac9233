/*
 * Dispatches several unrelated callback interfaces through one class whose immutable kind picks a
 * branch and whose target supplies the object that branch casts to. Its flows cover writing timed
 * cue batches as encoded subtitle samples, reflective no-argument instance creation, converting
 * microsecond times to frame indices, staged shutdown of a camera core and its camera repository,
 * turning Pigeon channel replies into error reports, handling image-available callbacks, and
 * delivering player events to listeners. The only constructor takes (kind, target), so the caller
 * must pair each kind with a target of the type every method it will receive expects.
 */
package app.webview

import android.util.Log

import audio.StreamInfo
import audio.TimestampMapper

import camera.CameraRegistry
import camera.ImageAvailableListener
import camera.ImageSource

import camerax.CameraCore
import capture.CameraEvent
import capture.CameraEventListener
import capture.OrientationTracker
import capture.QueuedImageReader

import common.PigeonFailures

import concurrent.FutureCompleter
import concurrent.FutureResolver

import construction.InstanceAllocator
import construction.InstanceFactory

import cues.CueBatchSink

import futures.PendingResult

import futureutils.FutureChains
import futureutils.ImmediateFutures

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

import keyboard.KeyEventResponder

import messaging.ReplyListener

import org.json.JSONException
import org.json.JSONObject

import pigeon.ChannelError
import pigeon.NewInstanceRequest
import pigeon.ReferenceRequest

import playback.AttributesInfo
import playback.MetadataInfo
import playback.ParametersInfo
import playback.PlayerEventListener

import players.PlaybackInfoHolder

import reflect.ReflectionHelper

import runnables.DispatchRunnable

import subtitles.EncodedSample
import subtitles.SubtitleSampleWriter
import subtitles.TimedCueBatch

import support.CameraLog
import support.DirectExecutors
import support.FutureAdapters
import support.ThreadGuard

import text.CueGroupInfo

import util.ListenerEvent
import util.MathUtils
import util.ValueConsumer

class ChannelDispatcher : TimestampMapper, FutureResolver, CameraEventListener, ImageAvailableListener, ReplyListener,
    ValueConsumer, InstanceFactory, ListenerEvent {

    /**
     * Chooses the branch in every overridden method; a kind a method does not list falls to that
     * method's else branch, which casts target to its own fixed type.
     */
    @JvmField
    val kind: Int

    /**
     * Never reassigned; its expected type depends on both the kind and the method being called.
     */
    @JvmField
    val target: Any?

    constructor(kind: Int, target: Any?) : super() {
        this.kind = kind
        this.target = target
    }

    override fun accept(obj: Any) {
        val t = this.target
        when (this.kind) {
            // Kind 8 encodes the batch's cues together with its duration and keeps the sample at
            // the batch start time; any other kind hands the batch to a CueBatchSink unchanged.
            8 -> {
                val writer = t as SubtitleSampleWriter
                val batch = obj as TimedCueBatch
                val startTimeUs = batch.startTimeUs
                val cues = batch.cues
                val encoded = io.sentry.hints.k.h(batch.durationUs, cues)
                val sample = EncodedSample(startTimeUs, encoded)
                // The sample is stored even when it is not written now, so batches that end before
                // the seek point are still kept.
                writer.samples.add(sample)
                // Example: with seekTimeUs 5000, a batch ending at 4000 is stored but not written,
                // while one ending at 5000 is both stored and written.
                val seekTimeUs = writer.seekTimeUs
                // -9223372036854775807L marks an unset seek time
                if (seekTimeUs == -9223372036854775807L || batch.endTimeUs >= seekTimeUs) {
                    writer.writeSample(sample)
                }
            }
            else -> (t as CueBatchSink).consume(obj as TimedCueBatch)
        }
    }

    /**
     * Kind 14 calls a stored no-argument constructor; a failure inside the constructor body is
     * rethrown with its own cause instead of the InvocationTargetException wrapper. Any other kind
     * passes the stored class to InstanceAllocator.DEFAULT and wraps every exception in a
     * RuntimeException naming the type.
     */
    override fun newInstance(): Any? = if (this.kind == 14) {
        val constructor = this.target as Constructor<*>
        try {
            constructor.newInstance()
        } catch (e: InstantiationException) {
            throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", e)
        } catch (e: InvocationTargetException) {
            throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", e.cause)
        } catch (e: IllegalAccessException) {
            throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
        }
    } else {
        val type = this.target as Class<*>
        try {
            InstanceAllocator.DEFAULT.allocate(type)
        } catch (e: Exception) {
            throw RuntimeException("Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
        }
    }

    override fun toFrameTimestamp(timeUs: Long): Long {
        val stream = this.target as StreamInfo
        // Multiplies by the sample rate before dividing by one million, then passes the result to
        // MathUtils.constrain with bounds 0 and totalSamples - 1. Example: 48000 Hz and 1500000 us
        // give 1500000 * 48000 / 1000000 = 72000. Products beyond the Long range would wrap before
        // the bounds are applied.
        return MathUtils.constrain((timeUs * stream.sampleRate) / 1000000L, 0L, stream.totalSamples - 1L)
    }

    /**
     * Each branch arranges for completer to be resolved later and returns a label string
     * describing the operation.
     */
    override fun shutdownInternal(completer: FutureCompleter): Any {
        return when (this.kind) {
            2 -> {
                val core = this.target as CameraCore
                // Kind 2 releases core resources first, then, only if the orientation tracker was
                // ever initialized, disables it and resets its entries and lastRotation under the
                // tracker lock.
                core.resources.release()
                if (core.orientationTracker.isInitialized()) {
                    val tracker = core.orientationTracker.value as OrientationTracker
                    synchronized(tracker.lock) {
                        tracker.listener.disable()
                        tracker.entries.clear()
                        tracker.lastRotation = -1
                    }
                }
                val repository = core.repository
                // Under the repository lock: with no cameras, an existing deinit future is reused,
                // or ImmediateFutures.NULL_RESULT when there is none; otherwise every camera is
                // moved to releasing and released, and the map is cleared so a repeated shutdown
                // finds no cameras.
                val pending: PendingResult = synchronized(repository.lock) {
                    if (repository.cameras.isEmpty()) {
                        repository.deinitFuture ?: ImmediateFutures.NULL_RESULT
                    } else {
                        var deinit = repository.deinitFuture
                        if (deinit == null) {
                            // Created at most once per repository; the kind-7 branch below only
                            // stores the completer in the registry, so this future is not resolved
                            // inside this method.
                            deinit = FutureAdapters.getFuture(ChannelDispatcher(7, repository))
                            repository.deinitFuture = deinit
                        }
                        repository.releasing.addAll(repository.cameras.values)
                        for (camera in repository.cameras.values) {
                            // DispatchRunnable kind 14 runs on the thread that completes each
                            // camera's release, because the executor is direct.
                            camera.release().addListener(DispatchRunnable(14, repository, camera), DirectExecutors.direct())
                        }
                        repository.cameras.clear()
                        deinit
                    }
                }
                // The DispatchRunnable holding the completer runs on the core executor only after
                // the repository future has finished.
                pending.addListener(DispatchRunnable(3, core, completer), core.executor)
                "CameraX shutdownInternal"
            }
            7 -> {
                val registry = this.target as CameraRegistry
                synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                }
                "CameraRepository-deinit"
            }
            else -> {
                // Any other kind links the source future to completer through
                // FutureChains.propagate with false, which the returned label calls
                // non-cancellation-propagating.
                val source = this.target as PendingResult
                FutureChains.propagate(false, source, completer, DirectExecutors.direct())
                "nonCancellationPropagating[$source]"
            }
        }
    }

    override fun onCameraEvent(error: CameraEvent?) {
        // Only forwards the event to the wrapped listener.
        val listener = this.target as CameraEventListener
        listener.onCameraEvent(error)
    }

    override fun onPigeonMessage(reply: Any?) {
        val t = this.target
        when (this.kind) {
            // Kind 5 reads the handled flag from a JSON reply; a null reply or a JSON error leaves
            // it false, and the result goes to the KeyEventResponder inside the nested
            // dispatcher's target.
            5 -> {
                var handled = false
                if (reply != null) {
                    try {
                        handled = (reply as JSONObject).getBoolean("handled")
                    }
                    catch (ex: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $ex")
                    }
                }
                ((t as ChannelDispatcher).target as KeyEventResponder).onHandled(handled)
            }
            23 -> {
                // Kind 23 logs a failure for a list reply with more than one element or for any
                // non-list reply; a list of zero or one element counts as success and logs
                // nothing.
                val id = (t as ReferenceRequest).identifier
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        val codeArg = reply[0] as String
                        val messageArg = reply[1] as String
                        val detailsArg = reply[2] as String?
                        Result.failure<Unit>(ChannelError(codeArg, messageArg, detailsArg))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $id")
                    }
                } else {
                    Result.failure<Unit>(ChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $id")
                }
            }
            24 -> {
                // Kinds 24 to 28 and the else branch share one pattern and differ only in type
                // name and channel. A list reply with more than one element carries code, message
                // and details and is reported as an error to the request callback; a non-list
                // reply means the channel could not be reached and is reported as channel-error; a
                // shorter list is treated as success.
                val callback = (t as NewInstanceRequest).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        PigeonFailures.report(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?), "AndroidMessage", callback)
                    }
                }
                else {
                    PigeonFailures.reportError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.", "", "AndroidMessage", callback)
                }
            }
            25 -> {
                val callback = (t as NewInstanceRequest).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        PigeonFailures.report(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?), "Certificate", callback)
                    }
                }
                else {
                    PigeonFailures.reportError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.", "", "Certificate", callback)
                }
            }
            26 -> {
                val callback = (t as NewInstanceRequest).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        PigeonFailures.report(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?), "ClientCertRequest", callback)
                    }
                }
                else {
                    PigeonFailures.reportError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.", "", "ClientCertRequest", callback)
                }
            }
            27 -> {
                val callback = (t as NewInstanceRequest).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        PigeonFailures.report(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?), "ConsoleMessage", callback)
                    }
                }
                else {
                    PigeonFailures.reportError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.", "", "ConsoleMessage", callback)
                }
            }
            28 -> {
                val callback = (t as NewInstanceRequest).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        PigeonFailures.report(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?), "CookieManager", callback)
                    }
                }
                else {
                    PigeonFailures.reportError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.", "", "CookieManager", callback)
                }
            }
            else -> {
                // Any kind not matched above is handled as the CustomViewCallback request.
                val callback = (t as NewInstanceRequest).callback
                if (reply is List<*>) {
                    if (reply.size > 1) {
                        PigeonFailures.report(ChannelError(reply[0] as String, reply[1] as String, reply[2] as String?), "CustomViewCallback", callback)
                    }
                }
                else {
                    PigeonFailures.reportError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.", "", "CustomViewCallback", callback)
                }
            }
        }
    }

    override fun onImageAvailable(reader: ImageSource) {
        when (this.kind) {
            // Kind 4 increments imageCount under the reader lock before dispatching, so the count
            // already includes this image when dispatchImage runs.
            4 -> {
                val imageReader = this.target as QueuedImageReader
                synchronized(imageReader.lock) {
                    imageReader.imageCount++
                }
                imageReader.dispatchImage(reader)
            }
            else -> {
                // With no current request, an image acquired here is logged and closed at once; an
                // IllegalStateException from acquiring it is swallowed.
                try {
                    val image: AutoCloseable? = reader.acquireLatestImage()
                    CameraLog.debug("CaptureNode", "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (image == null))
                    if (image != null) {
                        ThreadGuard.check()
                        CameraLog.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                }
            }
        }
    }

    /**
     * Delivers the stored payload to one PlayerEventListener; kinds 16 and 19 both call
     * onMetadata, with 19 reading it from the holder's info, and any unmatched kind treats target
     * as a cue list.
     */
    override fun invoke(listener: Any) {
        when (this.kind) {
            16 -> (listener as PlayerEventListener).onMetadata(this.target as MetadataInfo)
            17 -> (listener as PlayerEventListener).onAttributes(this.target as AttributesInfo)
            18 -> (listener as PlayerEventListener).onCueGroup(this.target as CueGroupInfo)
            19 -> (listener as PlayerEventListener).onMetadata((this.target as PlaybackInfoHolder).info.metadata)
            20 -> (listener as PlayerEventListener).onParameters(this.target as ParametersInfo)
            else -> {
                (listener as PlayerEventListener).onCueList(this.target as List<*>)
            }
        }
    }
}
