/*
 * Robolectric tests for Dispatcher, which acts on its target in a way picked by its kind number;
 * the tests reach it through a, b, c, d, e, h, apply and run. options records each log as its
 * level plus the first word of the message, and several tests compare against logged. Shots
 * reports a size taken from the URI path, and TestScope is an in-memory scope that the scope and
 * replay tests read back.
 */
package app.sentry.dispatch

import T0.u_2
import U0.v_2
import android.app.Activity
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.widget.Button
import app.holder.TaggedHolder
import c2.C_2
import concurrent.FutureCompleter
import io.sentry.*
import io.sentry.android.core.*
import io.sentry.android.replay.capture.o_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.cache.tape.b_2
import io.sentry.cache.tape.c_2
import io.sentry.protocol.SentryId
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.*
import java.util.concurrent.atomic.*
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DispatcherTest {
    private val logged = ArrayList<String>()
    // Only the first word of the message is kept, so expected lines read like "WARNING Selected".
    private val options = SentryOptions().apply { logger = ILogger { level, message, _ -> logged.add("$level ${message.substringBefore(' ')}") } }
    private val app = RuntimeEnvironment.getApplication()

    /** `_size` is the path's number, null for "none"; other paths fail. */
    class Shots : X_2() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_size")).apply { addRow(arrayOf(uri.lastPathSegment!!.takeIf { it != "none" }?.toLong())) }
    }

    /** withX hands its callback the current value. */
    class TestScope : IScope {
        var propagation: PropagationContext? = null
        private var current: ITransaction? = null
        private var replay = SentryId.EMPTY_ID
        override var session: Session? = null
        override val transaction get() = current
        override val breadcrumbs = arrayListOf<Any>("tap")
        override val replayId get() = replay
        override var screen: String? = null
        override fun setPropagationContext(context: PropagationContext) { propagation = context }
        override fun withTransaction(callback: Scope.IWithTransaction) = callback.accept(current)
        override fun withPropagationContext(callback: Scope.IWithPropagationContext) = callback.accept(PropagationContext())
        override fun setTransaction(transaction: ITransaction?) { current = transaction }
        override fun setReplayId(id: SentryId) { replay = id }
    }

    @Test
    fun screenshotKeptUnlessTooLarge() {
        Robolectric.setupContentProvider(Shots::class.java, "shots")
        // With a 100-byte limit, size 100 is attached and labels the button, while size 101 keeps
        // the earlier pick and shows the too-large toast.
        options.maxAttachmentSize = 100
        val dialog = E0_2(app, E0_2.Labels("Attached", "Too large"))
        val button = Button(app)
        val pick = { path: String -> Uri.parse("content://$path").also(Dispatcher(0, e_2(dialog, options, button))::a) }
        val fits = pick("shots/100")
        assertEquals(fits, dialog.h0)
        assertEquals("Attached", button.text.toString())
        pick("shots/101")
        assertEquals(fits, dialog.h0)
        assertEquals("Too large", ShadowToast.getTextOfLatestToast())
        // A null size, a path whose query throws and an unknown authority are all still taken, and
        // between them they log two warnings.
        for (path in listOf("shots/none", "shots/x", "nobody/1")) assertEquals(pick(path), dialog.h0)
        assertEquals(listOf("WARNING Selected", "WARNING Unable"), logged)
    }

    @Test
    fun acceptSetsNewContext() {
        val scope = TestScope()
        val given = PropagationContext()
        Dispatcher(0, scope).accept(given)
        // The scope gets a different PropagationContext instance from the one passed in.
        assertNotSame(given, scope.propagation!!)
    }

    @Test
    fun adaptersForward() {
        val result = object : L3.b_2 {}
        // apply returns what the wrapped function gives for its input; apply_2 hands its input to
        // the consumer and returns null.
        assertSame(result, Dispatcher(0, D.v1_2(0) { o: Any? -> result.takeIf { o == "in" } }).apply("in"))
        val seen = ArrayList<Any?>()
        assertNull(Dispatcher(0, f0.c_2 { seen.add(it) }).apply_2("x"))
        assertEquals(listOf("x"), seen)
    }

    @Test
    fun shakePostsDialogOnlyWhenAllowed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shake = FeedbackShakeIntegration(null, E0_2.Labels(null, null))
        val dispatcher = Dispatcher(0, shake)
        val shown = { ShadowDialog.getShownDialogs().size }
        I_2.d0.c0 = true
        // b runs before each step, so its fourth call sees the activity, the options and shake.c0
        // all set, yet with I_2.d0.c0 true no dialog shows.
        for (step in listOf({ shake.d0 = WeakReference(activity) }, { shake.Z = options }, { shake.c0 = true }, {})) {
            dispatcher.b()
            step()
        }
        assertEquals(0, shown())
        I_2.d0.c0 = null
        // Called off the main thread with I_2.d0.c0 null, b shows a dialog only once the main
        // looper idles.
        thread { dispatcher.b() }.join()
        assertEquals(0, shown())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shown())
        I_2.d0.c0 = false
        activity.finish()
        // With I_2.d0.c0 false and the activity finished, no further dialog shows.
        dispatcher.b()
        assertEquals(1, shown())
    }

    @Test
    fun spanFinishWaitsForChildren() {
        val seen = ArrayList<A1_2>()
        val open = A1_2(false, null)
        val ended = A1_2(false, 7L)
        val tracer = y1(seen::add, y1.FinishStatus(false, "ok"), y1.TransactionOptions(true, 3000L), listOf(ended, open))
        // c for ended leaves the tracer unfinished while open.f is still false.
        Dispatcher(0, tracer).c(ended)
        assertFalse(tracer.finished)
        open.f = true
        // Once open.f is set, c finishes the tracer with status ok, and both children reach seen
        // in list order.
        Dispatcher(0, tracer).c(open)
        assertEquals("ok", tracer.status)
        assertEquals(listOf(ended, open), seen)
        val status = y1.FinishStatus(false, "aborted")
        val idleless = y1(null, status, y1.TransactionOptions(true, null), listOf(A1_2(false, null)))
        Dispatcher(0, idleless).c(ended)
        assertFalse(idleless.finished)
        // idleless stays open until status.a is set, then finishes as aborted even though its own
        // child never changed.
        status.a = true
        Dispatcher(0, idleless).c(ended)
        assertEquals("aborted", idleless.status)
    }

    @Test
    fun lazyValues() {
        val event = e1_2()
        // Kind 15 gives back the event itself, kind 20 gives the options' serializer, and kind 0
        // over the logger gives false.
        assertSame(event, Dispatcher(15, event).d())
        assertSame(options.serializer, Dispatcher(20, io.sentry.cache.a_2(options)).d())
        assertEquals(false, Dispatcher(0, options.logger).d())
        val queue = { Dispatcher(21, PersistingScopeObserver(options)).d() }
        assertTrue(queue() is b_2)
        options.cacheDirPath = app.cacheDir.path
        val file = File(app.cacheDir, ".scope-cache/breadcrumbs.json")
        // With a cache dir set, kind 21 gives a c_2 over .scope-cache/breadcrumbs.json, and the
        // file is 16 bytes long each time it is checked.
        val fileQueue = { (queue() as c_2).also { assertEquals(file, it.X.file); assertEquals(16L, file.length()) } }
        assertTrue(fileQueue().Y is TaggedHolder)
        // Corrupt text in the file still leads to a c_2 over a 16-byte file.
        file.writeText("corrupt")
        fileQueue()
        file.delete()
        // A directory at the file's path makes kind 21 fall back to b_2.
        File(file, "entry").apply { parentFile!!.mkdirs() }.createNewFile()
        assertTrue(queue() is b_2)
        assertEquals(listOf("INFO Class", "INFO Cache", "ERROR Failed"), logged)
    }

    @Test
    fun valueKindsReachTarget() {
        val state = u_2()
        val got = ArrayList<Long>()
        val target = object : v_2 { override fun e(value: Long, given: u_2) { if (given === state) got.add(value) } }
        // Kinds 3 and 4 both forward the value and the same state object to the target.
        Dispatcher(3, C_2(target)).e(1, state)
        Dispatcher(4, C_2(target)).e(2, state)
        assertEquals(listOf(1L, 2L), got)
    }

    @Test
    fun completersStoredOrCompleted() {
        val completer = FutureCompleter()
        val future = l_2()
        // For l_2, h stores the completer in o and returns a label with the future's hash; for
        // n_2, h stores it in k0.
        assertEquals("SettableFuture hashCode: ${future.hashCode()}", Dispatcher(0, future).h(completer))
        assertSame(completer, future.o)
        val output = n_2()
        assertEquals("SurfaceOutputImpl close future complete", Dispatcher(1, output).h(completer))
        assertSame(completer, output.k0)
        val failure = IllegalStateException()
        // This job has already failed: it calls the handler at once.
        val job = object : z5.m0_2 { override fun O(handler: (Throwable?) -> Any?) = handler(failure) }
        val failed = FutureCompleter().also { Dispatcher(28, job).h(it) }
        // The job's failure becomes the cause of the completer's ExecutionException.
        assertSame(failure, assertThrows(ExecutionException::class.java) { failed.get() }.cause)
        assertEquals(42, FutureCompleter().also { Dispatcher(5, Z0.e_2(E5.d_2()) { 42 }).h(it) }.get())
    }

    @Test
    fun scopeCallbacks() {
        val scope = TestScope()
        fun <T> run(kind: Int, target: T) = target.also { Dispatcher(kind, it).run(scope) }
        val transaction = run(9, object : ITransaction {})
        assertSame(transaction, scope.transaction)
        // Kind 17 copies the transaction that kind 9 set into the array's first slot.
        assertSame(transaction, run(17, arrayOfNulls<ITransaction>(1))[0])
        // Kind 16 around that same transaction clears it from the scope.
        run(16, io.sentry.android.core.internal.gestures.g_2(transaction))
        assertNull(scope.transaction)
        assertSame(scope, run(11, AtomicReference<IScope>()).get())
        val start = f0_2(AtomicLong())
        // Session starts of null, 5 and 9 in turn leave the long at 5.
        for (started in listOf(null, Date(5), Date(9))) run(12, start.also { scope.session = Session(started) })
        assertEquals(5L, start.X.get())
        assertTrue(run(13, AtomicBoolean()).get())
        val breadcrumbs = run(18, Ref.ObjectRef<Any?>())
        // A breadcrumb added after kind 18 ran is missing from the copied list.
        scope.breadcrumbs.add("swipe")
        assertEquals(listOf("tap"), breadcrumbs.element)
        assertTrue(run(22, p5.l_2()).X)
        // Kind 0 over a context sets that very instance, unlike accept, which stores another one.
        assertSame(run(0, PropagationContext()), scope.propagation)
    }

    @Test
    fun replaySetsIdAndReportsScreenChangeOnce() {
        val pool = Executors.newSingleThreadExecutor()
        val changes = ArrayList<String>()
        // The callback throws for Boom, and otherwise records previous>current together with
        // whether the running thread has a looper.
        val strategy = o_2(options, pool) { previous, current -> check(current != "Boom"); changes.add("$previous>$current ${Looper.myLooper() != null}") }
        strategy.replayId = SentryId("1")
        val scope = TestScope()
        // Sets the screen, dispatches kind 19, then waits on an empty task so that earlier work on
        // the single pool thread is done.
        val run = { screen: String? -> scope.screen = screen; Dispatcher(19, strategy).run(scope); pool.submit {}.get() }
        run("com.app.Home")
        // The first run copies the strategy's replay id into the scope and reports Home, the last
        // segment of com.app.Home, from the pool thread, which has no looper.
        assertEquals(strategy.replayId, scope.replayId)
        // The same screen again reports no change.
        run("com.app.Home")
        // With the thread checker returning false, Settings is reported from a thread that has a
        // looper, not from the pool.
        options.threadChecker = SentryOptions.ThreadChecker { false }
        run("Settings")
        run("Boom")
        assertEquals(listOf("null>Home false", "Home>Settings true"), changes)
        // The throw for Boom is logged as one error and records no change.
        assertEquals(listOf("ERROR Failed"), logged)
        pool.shutdown()
    }
}
