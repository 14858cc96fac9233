/*
 * Wraps one `value` whose type depends on `kind`, and implements many unrelated interfaces; each
 * method casts `value` to the type it needs, so a holder only works for the methods that match
 * what it was built with. The groups are: text `Layout` queries, an `ObjectWriter` that builds
 * nested maps and lists on an `ArrayDeque` stack, `MediaCodec` pass-through calls, event-store
 * cleanup and scheduling, camera shutdown, typed puts into a metadata `Bundle`, and
 * profile-installer result logging. Writer calls share the stack and must come in order: `h()` or
 * `h0(name)` pushes, a value call consumes a pending key, and `f()` pops a finished container into
 * its parent. Static helpers parse DTMF characters, durations and byte sizes.
 */
package app.holder

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.text.Layout
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.SparseArray

import androidx.profileinstaller.ProfileInstallReceiver

import bridge.StreamBridge
import camera.CameraHolder
import camerax.CameraCore
import camerax.InternalState
import channel.EventSink
import channel.StreamListener
import codec.CodecAdapter
import common.Checks
import support.FutureAdapters
import common.Threads
import common.Timestamps
import futures.PendingResult
import decoder.CryptoData
import decoder.EncoderConfig
import errors.WrappedException
import events.EventCallback
import events.EventEntry
import executors.Runner
import futureutils.ImmediateFutures
import future.FutureListener
import inject.Factory

import io.sentry.Breadcrumb
import io.sentry.ILogger
import io.sentry.IVersionDetector
import io.sentry.ObjectWriter
import io.sentry.SentryLevel
import io.sentry.T_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.X_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.g0_2
import io.sentry.j1_2
import io.sentry.util.LazyEvaluator

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import logging.Logs
import media.MediaIds
import media.TrackGroupEntry
import playback.MergingPeriod
import playback.TaggedFloat
import playback.TaggedTask
import points.SeekPoints
import profile.DiagnosticsListener
import provide.Source
import app.webview.ChannelDispatcher
import runtime.SendContext
import scheduling.WorkInitializer
import seek.SeekTable
import source.Period
import source.PeriodCallback
import source.TrackGroups
import store.ContextRows
import store.EventStore
import store.SchemaHelper
import store.StoreConfig
import support.StringJoin
import support.TaggedRunnable
import sync.GuardedTask
import tasks.LatchTask

/**
 * `kind` picks the branch in `runTask` (7 against everything else) and in `get` (13 against
 * everything else). The secondary constructors fix it at 3 for a metadata bundle, 28 for a file
 * and 29 for a writer stack.
 */
class TaggedHolder(
    @JvmField val kind: Int,
    @JvmField var value: Any?,
) : SeekTable, GuardedTask, PeriodCallback, Factory, FutureListener, CodecAdapter, DiagnosticsListener, StreamListener,
    IVersionDetector, io.sentry.android.replay.util.l_2, io.sentry.cache.tape.d_2, ObjectWriter {

    /** 根据 kind 初始化 value */
    constructor(kind: Int) : this(kind, null) {
        // Any kind not listed gets an empty `Bundle`. For example, `TaggedHolder(12)` holds an
        // empty `SparseArray`, and `TaggedHolder(22)` keeps `value` null so that `getContexts` can
        // fill it on first use.
        this.value = when (kind) {
            10 -> TaggedFloat(5, 1.0f, false)
            12 -> SparseArray<Any>()
            22 -> null
            23 -> io.sentry.android.core.S_2(g0_2.X)
            26 -> LazyEvaluator(io.sentry.android.core.O_2(8))
            27 -> io.sentry.transport.n_2()
            else -> Bundle()
        }
    }

    /** 复制 MediaMetadataCompat 的 Bundle */
    constructor(compat: MediaMetadataCompat) : this(3, null) {
        // `Bundle(Bundle)` copies the mappings of `compat.X` into a new bundle. Later `putString`,
        // `putLong` and `putBitmap` calls therefore change only this holder's bundle.
        val bundle = Bundle(compat.X)
        this.value = bundle
        android.support.v4.media.session.t_2.o(bundle)
    }

    /** File 容器初始化 */
    constructor(path: String) : this(28, null) {
        this.value = File(path)
    }

    /** 写入栈初始化，栈底为给定的 map */
    constructor(map: HashMap<*, *>) : this(29, null) {
        // The given map sits at the bottom of the stack, so top-level key/value writes end up in
        // it. `h()` and the `write*` helpers push containers above it.
        this.value = ArrayDeque<Any?>().apply { addLast(map) }
    }

    override fun isEnabled(): Boolean = true
    override fun k(): Boolean = j1_2.d().c((value as SentryAndroidOptions).fatalLogger)

    /** 覆盖文字最多的前景色，补全不透明度 */
    override fun A(): Int? {
        val layout = value as Layout
        if (layout.text !is Spanned) return null
        var foregroundColor: Int? = null
        // Starting at `Int.MIN_VALUE` lets the first valid span be chosen even when its length is
        // zero.
        var spanSize = Int.MIN_VALUE
        val spans = (layout.text as Spanned).getSpans(0, layout.text.length, ForegroundColorSpan::class.java)
        for (span in spans) {
            val spanStart = (layout.text as Spanned).getSpanStart(span)
            val spanEnd = (layout.text as Spanned).getSpanEnd(span)
            // A start or end of -1 means the span is not attached to this text, so it is skipped.
            if (spanStart != -1 && spanEnd != -1) {
                val currentSpanSize = spanEnd - spanStart
                if (currentSpanSize > spanSize) {
                    foregroundColor = span.foregroundColor
                    spanSize = currentSpanSize
                }
            }
        }
        // ORing in 0xFF shifted left by 24 forces full alpha. For example, 0x00FF0000 becomes
        // 0xFFFF0000, so a colour stored without alpha still draws opaque.
        return foregroundColor?.or((0xff shl 24))
    }

    override fun clearState() {}

    /**
     * Ignores the `period` argument and reports the holder's own `MergingPeriod` to that period's
     * callback.
     */
    override fun notifyUpdate(period: Period) {
        (value as MergingPeriod).callback.notifyUpdate(value as MergingPeriod)
    }

    /**
     * Like the other scalar writers, this goes through `addValue` and returns `this` so calls can
     * be chained.
     */
    override fun D(b: Boolean): ObjectWriter {
        addValue(b)
        return this
    }

    override fun getUnsetTime(first: Long, second: Long): Long {
        return -9223372036854775807L
    }

    override fun getMaxValue(first: Long, second: Long): Long {
        return 1L
    }

    override fun getCurrentPosition(): Long = 0

    override fun setTag(tag: String?) {}

    override fun getSpeed(speed: Long): Long = 1L

    /**
     * When the layout is ellipsized to less than its full width, the left edge is reported as 0
     * instead of the line's own left. For example, with width 200 and `ellipsizedWidth` 150 this
     * returns 0. With `ellipsizedWidth` 0 it uses `getLineLeft(i)`.
     */
    override fun K(i: Int): Float {
        val layout = value as Layout
        val hasEllipsis = layout.ellipsizedWidth > 0 && layout.ellipsizedWidth < layout.width
        return if (hasEllipsis) 0F else layout.getLineLeft(i)
    }

    fun onEvent(e: EventEntry) {}

    /** Android 8.0–9 上只允许本应用自身调用 */
    fun checkGrantUriPermission(provider: X_2) {
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.O && sdk <= Build.VERSION_CODES.P) {
            val packageName: String? = provider.getCallingPackage()
            val name: String = provider.context!!.getPackageName()
            if (packageName == null || packageName != name) {
                throw SecurityException("Provider does not allow for granting of Uri permissions")
            }
        }
    }

    override fun N(number: Number): ObjectWriter {
        addValue(number)
        return this
    }

    fun getEncoder(): EncoderConfig? = null

    /**
     * Clearing `sink` pairs with `setListener`, which assigns it.
     */
    override fun onCancel() {
        (value as StreamBridge).sink = null
    }

    fun getCallback(): EventCallback = value as EventCallback

    override fun start() {}

    override fun shutdown() {}

    override fun Q(): ObjectWriter {
        return this
    }

    /**
     * `kind` 7 deletes old events and returns the number of rows removed. Every other kind
     * schedules delivery for stored contexts and returns null.
     */
    override fun runTask(): Any? {
        when (kind) {
            7 -> {
                val store = value as EventStore
                // 删除早于保留期限的事件
                val cutoff = store.wallClock.getTime() - store.config.cleanupAgeMs
                val db = store.getDatabase()
                db.beginTransaction()
                var deleted: Int
                // `endTransaction` runs in `finally`. If `delete` throws,
                // `setTransactionSuccessful` is never reached, so the transaction is rolled back
                // and the exception propagates.
                try {
                    deleted = db.delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return deleted
            }
            else -> {
                val initializer = value as WorkInitializer
                val db = (initializer.store as EventStore).getDatabase()

                db.beginTransaction()
                var list: List<SendContext>
                try {
                    // The join with `events` keeps only contexts that have at least one event, and
                    // `distinct` turns many events into one row per context.
                    list = EventStore.readCursor(
                        db.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf()
                        ),
                        ContextRows.READER
                    ) as List<SendContext>;
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // 为每一个有待发送事件的上下文安排任务
                for (entry in list) {
                    // Scheduling happens after the transaction has ended, with one call per
                    // distinct context and the arguments 1 and false.
                    initializer.scheduler.schedule(entry, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Creates the object lazily when `value` is null; later calls return that same instance.
     */
    fun getContexts(): io.sentry.protocol.c_2 {
        if (value == null) {
            value = io.sentry.protocol.c_2()
        }
        return value as io.sentry.protocol.c_2
    }

    /**
     * Runs three steps in order. First, `TaggedTask(3, holder)` runs on the main thread, waiting
     * for it when called from another thread. Second, the `CameraCore` state machine is shut down.
     * Third, the holder's futures and caches are reset under its lock and `applyConfig(null,
     * null)` is called. The `error` argument is not read.
     */
    override fun releaseCamera(error: Throwable?) {
        val holder = value as CameraHolder
        val task = TaggedTask(3, holder)

        // 在主线程执行，必要时等待其完成
        if (Threads.isMain()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            // `Handler.post` returns false when the main looper is exiting; that result is passed
            // to `Checks.check` with the message.
            val posted = Handler(Looper.getMainLooper()).post(LatchTask(17, task, latch))
            Checks.check("Unable to post to main thread", posted)
            try {
                // Blocks the calling thread until the latch reaches zero. If it does not do so
                // within 30,000 ms, this throws `IllegalStateException`.
                if (!latch.await(30000, TimeUnit.MILLISECONDS)) {
                    throw IllegalStateException("Timeout to wait main thread execution")
                }
            } catch (e: InterruptedException) {
                // An interrupt while waiting is rethrown wrapped as `WrappedException`.
                throw WrappedException(e)
            }
        }

        // 关闭相机内部状态机
        val cameraCore = holder.cameraCore
        val closingFuture: PendingResult?
        if (cameraCore != null) {
            // The `TaggedRunnable(7, holder)` is handed to the core's executor before the state
            // lock is taken.
            Runner.execute(cameraCore.config.executor, TaggedRunnable(7, holder))
            val core = holder.cameraCore!!
            // Under `core.lock`, pending callbacks tagged "retry_token" are removed first. State
            // ordinal 0 moves straight to `SHUTDOWN` with an immediate null result, and ordinal 1
            // throws. Ordinals 2 and 3 stop the worker and create a new `shutdownFuture`. Any
            // later ordinal returns the existing `shutdownFuture`, so repeated calls share one
            // future.
            closingFuture = synchronized(core.lock) {
                core.handler.removeCallbacksAndMessages("retry_token")
                when (core.state.ordinal) {
                    0 -> {
                        core.state = InternalState.SHUTDOWN
                        ImmediateFutures.NULL_RESULT
                    }
                    1 -> throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                    2, 3 -> {
                        core.state = InternalState.SHUTDOWN
                        CameraCore.stopWorker(core.worker)
                        core.shutdownFuture = FutureAdapters.getFuture(ChannelDispatcher(2, core))
                        core.shutdownFuture
                    }
                    else -> core.shutdownFuture
                }
            }
        } else {
            // With no `CameraCore`, there is nothing to close, and the holder records an
            // already-completed null result.
            closingFuture = ImmediateFutures.NULL_RESULT
        }

        // 重置容器的内部状态
        synchronized(holder.lock) {
            holder.initFuture = null
            holder.shutdownFuture = closingFuture
            holder.cameraCache.clear()
            holder.infoCache.clear()
        }

        holder.applyConfig(null, null)
    }

    @Throws(IOException::class)
    override fun U(logger: ILogger, o: Any?): ObjectWriter {
        writeAny(logger, o)
        return this
    }

    fun getUuid(): UUID = MediaIds.uuid

    fun getVersion(): Int = 1

    /**
     * The event is posted only when the dispatcher has a handler. With a null handler, the error
     * is only logged.
     */
    fun onAudioSinkError(error: Exception?) {
        Logs.error("MediaCodecAudioRenderer", "Audio sink error", error)
        val events = (value as AudioRenderer).eventDispatcher
        val handler = events.handler
        handler?.post(AudioEventTask(events, error, 8));
    }

    /** 所有子项准备完成后汇总轨道组并通知回调 */
    fun finishUpdate() {
        val period = value as MergingPeriod
        if (--period.pendingCount > 0) return
        var groupCount: Int = 0

        // The first pass only sizes the array. For example, children with 2 and 3 groups give 5
        // slots: the first child's groups fill indices 0 to 1 and the second's fill 2 to 4,
        // keeping child order.
        for (mediaPeriod in period.children) {
            // `ensurePrepared` is called before every read of `trackGroups`.
            mediaPeriod.ensurePrepared()
            groupCount += mediaPeriod.trackGroups.length
        }
        val trackGroups = arrayOfNulls<TrackGroupEntry>(groupCount)
        var index: Int = 0
        for (mediaPeriod in period.children) {
            mediaPeriod.ensurePrepared()
            val length: Int = mediaPeriod.trackGroups.length
            for (i in 0..<length) {
                mediaPeriod.ensurePrepared()
                trackGroups[index++] = mediaPeriod.trackGroups.get(i)
            }
        }
        // The merged groups are stored on the period before `onPrepared` is called, so the
        // callback can read them.
        period.trackGroups = TrackGroups(trackGroups)
        period.callback.onPrepared(period)
    }

    override fun getOffset(offset: Long): Long {
        return 0L
    }

    override fun a0(b: Boolean?): ObjectWriter {
        addValue(b)
        return this
    }

    override fun setPlaybackEnabled(enabled: Boolean) {}

    override fun onResult(o: Any?) {
    }

    override fun setCodecParameters(bundle: Bundle) {
        (value as MediaCodec).setParameters(bundle)
    }

    override fun setListener(target: Any?, listener: EventSink) {
        (value as StreamBridge).sink = listener
    }

    override fun getNextValue(current: Long, next: Long): Long = next

    /** 栈顶为列表时追加；为键名时写入其下方的 map */
    fun addValue(o: Any?) {
        when (val top = (value as ArrayDeque<Any?>).peekLast()) {
            is MutableList<*> -> (top as MutableList<Any?>).add(o)
            is String -> {
                val key = (value as ArrayDeque<Any?>).removeLast() as String
                // After the key is popped, the element below must be a map. An empty stack or a
                // non-map element throws.
                val map = (value as ArrayDeque<Any?>).peekLast()
                    ?: throw IllegalStateException("Stack is empty.")
                if (map is MutableMap<*, *>) {
                    (map as MutableMap<Any?, Any?>).put(key, o)
                } else {
                    throw IllegalStateException("Stack element is not a Map.")
                }
            }
            else -> throw IllegalStateException("Invalid stack state, expected array or string on top")
        }
    }

    /**
     * Pops the finished container and attaches it to its parent through `addValue`, which closes a
     * matching `h()`. For example, `h()`, `h0("a")`, `s("b")`, `f()` puts {a=b} into the parent. A
     * parent must remain below the popped container.
     */
    override fun f(): ObjectWriter {
        addValue((value as ArrayDeque<Any?>).removeLast())
        return this
    }

    fun putBitmap(key: String, bitmap: Bitmap) {
        // A key found in `MediaMetadataCompat.c0` is accepted only when its entry there is 2. Keys
        // not in `c0` are accepted for any type. `putLong` uses 0 and `putString` uses 1 in the
        // same way.
        val bitmapKeys = MediaMetadataCompat.c0
        if (bitmapKeys.containsKey(key) && bitmapKeys[key] != 2) {
            throw IllegalArgumentException(StringJoin.concat("The ", key, " key cannot be used to put a Bitmap"))
        }
        (value as Bundle).putParcelable(key, bitmap)
    }

    override fun flush() {
    }

    /**
     * The offset is always 0, and the crypto data comes from `info.cryptoInfo`.
     */
    override fun queueSecureInput(index: Int, info: CryptoData, presentationTime: Long, flags: Int) {
        (value as MediaCodec).queueSecureInputBuffer(index, 0, info.cryptoInfo, presentationTime, flags)
    }

    fun putLong(key: String, v: Long){
        val longKeys = MediaMetadataCompat.c0
        if (longKeys.containsKey(key) && longKeys[key] != 0) {
            throw IllegalArgumentException(StringJoin.concat("The ", key, " key cannot be used to put a long"))
        } else {
            (value as Bundle).putLong(key, v)
        }
    }

    /**
     * `kind` 13 expects `value` to be another `TaggedHolder` whose `get()` returns a
     * `SchemaHelper`, and builds an `EventStore` with `StoreConfig.DEFAULT` from it. Every other
     * kind expects a `Source` that yields a `Context` and builds the `SchemaHelper` itself, so two
     * holders can be chained to build the store.
     */
    override fun get(): Any {
        when (kind) {
            13 -> {
                val wallClock = io.sentry.util.g_2(25)
                val clock = io.sentry.hints.k()
                val schema = (value as TaggedHolder).get() as SchemaHelper
                val config = StoreConfig.DEFAULT
                return EventStore(wallClock, clock, config, schema)
            }
            else -> {
                val applicationContext = (value as Source).get() as Context
                return SchemaHelper(
                    4,
                    applicationContext,
                    "com.google.android.datatransport.events"
                )
            }
        }
    }

    /**
     * Begins an object by pushing an empty map. The following `h0`/value pairs fill it until `f()`
     * pops it.
     */
    override fun h(): ObjectWriter {
        (value as ArrayDeque<Any?>).addLast(HashMap<Any?, Any?>());
        return this
    }

    /**
     * Pushes a key. Exactly one value write must follow, because `addValue` pops the key to store
     * that value under it.
     */
    override fun h0(name: String): ObjectWriter {
        (value as ArrayDeque<Any?>).add(name);
        return this
    }

    /**
     * The buffer offset is always 0.
     */
    override fun queueInput(index: Int, size: Int, presentationTime: Long, flags: Int) {
        (value as MediaCodec).queueInputBuffer(index, 0, size, presentationTime, flags)
    }

    fun putString(key: String, str: String?) {
        val stringKeys = MediaMetadataCompat.c0
        if (stringKeys.containsKey(key) && stringKeys[key] != 1) {
            throw IllegalArgumentException(StringJoin.concat("The ", key, " key cannot be used to put a String"))
        } else {
            (value as Bundle).putCharSequence(key, str)
        }
    }

    override fun getAdjustedValue(first: Long, second: Long): Long {
        return 0
    }

    fun accepts(name: String): Boolean = false

    override fun getMinimum(first: Long, second: Long): Long {
        return 0
    }

    override fun w(): Int {
        return (value as Layout).lineCount
    }

    override fun o(i: Int): Int {
        return (value as Layout).getLineTop(i)
    }

    /**
     * Mirrors `K`: when the layout is ellipsized narrower than its width, the right edge is the
     * ellipsized width. For example, width 200 and `ellipsizedWidth` 150 give 150.0.
     */
    override fun x(i: Int): Float {
        val layout = value as Layout
        val hasEllipsis = layout.ellipsizedWidth > 0 && layout.ellipsizedWidth < layout.width
        return if (hasEllipsis) layout.ellipsizedWidth.toFloat() else layout.getLineRight(i)
    }

    @Throws(IOException::class)
    override fun y(comparable: Comparable<*>, stream: OutputStream) {
        val breadcrumb = comparable as Breadcrumb
        // Text is written in the `PersistingScopeObserver.f` charset. `use` closes the writer, and
        // closing it also closes the given stream.
        BufferedWriter(OutputStreamWriter(stream, PersistingScopeObserver.f)).use { writer ->
            (value as PersistingScopeObserver).a.serializer.a(breadcrumb, writer)
        }
    }

    fun onFrame(frame: EventEntry) {
    }

    override fun getItem(index: Long): SeekPoints {
        // The same `SeekPoints` is returned whatever the index.
        return value as SeekPoints
    }

    /**
     * Maps a result code to its name and logs it. Codes 6, 7 and 8 are logged as errors, with
     * `extra` cast to `Throwable`; all others are logged at debug level. A code with no name, such
     * as 9, is logged with an empty message. The code is then passed to the receiver in every
     * case.
     */
    override fun onInstallResult(code: Int, extra: Any?) {
        val messageCode: String = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS";
            2 -> "RESULT_ALREADY_INSTALLED";
            3 -> "RESULT_UNSUPPORTED_ART_VERSION";
            4 -> "RESULT_NOT_WRITABLE";
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED";
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND";
            7 -> "RESULT_IO_EXCEPTION";
            8 -> "RESULT_PARSE_EXCEPTION";
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS";
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS";
            else -> "";
        }
        // Reporting results to the receiver and logcat
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", messageCode, extra as Throwable?);
        } else {
            Log.d("ProfileInstaller", messageCode);
        }
        (value as ProfileInstallReceiver).setResultCode(code);
    }

    override fun onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    override fun u(i: Int): Int {
        return (value as Layout).getLineBottom(i)
    }

    override fun getSourceName(): String? = null

    override fun r(d: Double): ObjectWriter {
        addValue(d)
        return this
    }

    /**
     * Pushes a new list so that every item's `addValue` appends to it. Nested collections push
     * their own lists above it. Finally the list is popped and attached to its parent.
     */
    @Throws(IOException::class)
    fun writeCollection(logger: ILogger, collection: Collection<*>){
        val list: MutableList<Any> = ArrayList<Any>()
        (value as ArrayDeque<Any?>).add(list)
        for (item in collection) {
            this.writeAny(logger, item)
        }
        this.addValue((value as ArrayDeque<Any?>).removeLast())
    }

    /**
     * Keys that are not strings are skipped together with their values. For example, {"a"=1,
     * 2="b"} is written as {a=1}. Each string key is pushed and then consumed by the value written
     * right after it.
     */
    @Throws(IOException::class)
    fun writeMap(logger: ILogger, map: Map<*, *>){
        (value as ArrayDeque<Any?>).addLast(HashMap<Any?, Any?>())

        // 只写入字符串键
        for (item in map.keys) {
            if (item is String) {
                (value as ArrayDeque<Any?>).add(item)
                this.writeAny(logger, map[item])
            }
        }
        this.addValue((value as ArrayDeque<Any?>).removeLast())
    }

    override fun n(l: Long): ObjectWriter {
        addValue(l)
        return this
    }

    /**
     * Chooses a writer by runtime type. Scalars go straight to `addValue`, and a `Char` is written
     * as a one-character string. `T_2` objects serialize themselves through this writer. A `Date`
     * or `TimeZone` that fails to convert is logged and written as null.
     */
    @Throws(IOException::class)
    fun writeAny(logger: ILogger, o: Any?) {
        when (o) {
            null -> addValue(null)
            is Char -> addValue(o.toString())
            is String -> addValue(o)
            is Boolean -> addValue(o)
            is Number -> addValue(o)
            is Date -> {
                try {
                    addValue(Timestamps.format(o.time))
                } catch (e: Exception) {
                    logger.E(SentryLevel.ERROR, "Error when serializing Date", e)
                    addValue(null)
                }
            }
            is TimeZone -> {
                try {
                    addValue(o.getID())
                } catch (e: Exception) {
                    logger.E(SentryLevel.ERROR, "Error when serializing TimeZone", e)
                    addValue(null)
                }
            }
            is T_2 -> o.serialize(this, logger)
            is Collection<*> -> writeCollection(logger, o)
            else -> {
                // These checks run only for objects not matched above, so any `Collection` is
                // handled before the array and `Map` checks. An unrecognised type, other than an
                // enum, is logged as a warning and no value is written.
                val clazz = o.javaClass
                when {
                    clazz.isArray -> writeCollection(logger, java.util.Arrays.asList(*o as Array<Any?>))
                    o is Map<*, *> -> writeMap(logger, o)
                    o is Locale -> addValue(o.toString())
                    o is java.util.concurrent.atomic.AtomicIntegerArray -> writeCollection(
                        logger,
                        io.sentry.util.e_2.a(o)
                    )
                    o is java.util.concurrent.atomic.AtomicBoolean -> addValue(o.get())
                    o is java.net.URI -> addValue(o.toString())
                    o is java.net.InetAddress -> addValue(o.toString())
                    o is UUID -> addValue(o.toString())
                    o is java.util.Currency -> addValue(o.toString())
                    o is java.util.Calendar -> writeMap(
                        logger,
                        io.sentry.util.e_2.b(o as java.util.Calendar)
                    )
                    clazz.isEnum -> addValue(o.toString())
                    else -> logger.S(
                        SentryLevel.WARNING,
                        "Failed serializing unknown object.",
                        o
                    )
                }
            }
        }
    }

    override fun s(s: String): ObjectWriter {
        addValue(s);
        return this
    }

    override fun t(bs: ByteArray): Any? {
        val observer = value as PersistingScopeObserver
        return try {
            BufferedReader(
                InputStreamReader(
                    ByteArrayInputStream(bs),
                    PersistingScopeObserver.f
                )
            ).use { reader ->
                observer.a.serializer.c(reader, Breadcrumb::class.java)
            }
        } catch (e: Throwable) {
            observer.a.logger.B(SentryLevel.ERROR, e, "Error reading entity from scope cache")
            null
        }
    }

    companion object {
        /** 判断是否为 DTMF 有效字符 */
        @JvmStatic
        fun isDtmfChar(c: Int): Boolean {
            // Accepts only the digits 0 to 9, '#' and '*'. For example, 'A' gives false.
            return (('0'.code <= c && c <= '9'.code) || c == '#'.code || c == '*'.code)
        }

        /** 解析时间，结果以毫秒为单位 */
        @JvmStatic
        fun parseDuration(s: String): Double? {
            // Returns milliseconds. "250ms" gives 250.0, "500us" gives 0.5 and "2s" gives 2000.0.
            // Input without a unit, such as "5", gives null, except for "0", which gives 0.0.
            val str: String = s.trim()
            try {
                if (str == "0") {
                    return 0.0
                }
                // "ms", "ns" and "us" are checked before the bare "s" suffix, because all three
                // also end in "s".
                if (str.endsWith("ms")) {
                    return str.substring(0, str.length - 2).toDouble()
                }
                if (str.endsWith("ns")) {
                    return str.substring(0, str.length - 2).toDouble() / 1000000.0
                }
                if (str.endsWith("us")) {
                    return str.substring(0, str.length - 2).toDouble() / 1000.0
                }
                if (str.endsWith("s")) {
                    return str.substring(0, str.length - 1).toDouble() * 1000.0
                }
                return null
            } catch (e: NumberFormatException) {
                return null
            }
        }

        /** 解析字节大小 */
        @JvmStatic
        fun parseByteSize(rawValue: String): Long? {
            // Returns bytes using powers of 1024. For example, "2KB" gives 2048 and "1GB" gives
            // 1073741824. Suffixes are case-sensitive, so "2kb" gives null, and a decimal such as
            // "1.5MB" fails `toLong` and gives null. Long multiplication wraps silently when the
            // product overflows.
            val str: String = rawValue.trim()
            try {
                // "GB", "MB" and "KB" are tested before the bare "B", because each of them also
                // ends in "B".
                if (str.endsWith("GB")) {
                    return str.substring(0, str.length - 2).toLong() * 1024 * 1024 * 1024
                }
                if (str.endsWith("MB")) {
                    return str.substring(0, str.length - 2).toLong() * 1024 * 1024
                }
                if (str.endsWith("KB")) {
                    return str.substring(0, str.length - 2).toLong() * 1024
                }
                if (str.endsWith("B")) {
                    return str.substring(0, str.length - 1).toLong()
                }
                return null
            } catch (e: NumberFormatException) {
                return null
            }
        }
    }
}
