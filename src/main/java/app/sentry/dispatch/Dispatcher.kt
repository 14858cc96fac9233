/*
 * Implements many callback interfaces in one class and routes each call through an integer kind
 * fixed at construction, casting the stored target to the type that branch expects. Only d, e, h
 * and run switch on kind; the other overrides cast target the same way every time. The paths
 * include checking a picked screenshot's size before it is attached to a feedback dialog, reacting
 * to a finished span on a tracer, building the breadcrumb queue in the scope cache directory, and
 * reading or updating values on a Sentry scope. A kind paired with the wrong target fails with a
 * ClassCastException at the first cast.
 */
package app.sentry.dispatch

import D.v1_2

import T0.u_2

import U0.v_2

import app.holder.TaggedHolder

import android.app.Activity
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import c2.C_2

import io.sentry.A1_2
import io.sentry.D1_2
import io.sentry.H0_2
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.SentryLevel
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.E0_2
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.I_2
import io.sentry.android.core.InternalSentrySdk
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryPerformanceProvider
import io.sentry.android.core.f0_2
import io.sentry.android.core.x0_2
import io.sentry.android.replay.capture.o_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.e1_2
import io.sentry.protocol.SentryId
import io.sentry.y1

import java.io.File
import java.io.IOException
import java.lang.ref.Reference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import z5.A_2
import z5.m0_2

// Shared callback object; [kind] selects which of the implemented callbacks [target] belongs to.
@Suppress("UNCHECKED_CAST")
class Dispatcher(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : i0.k,
    v_2,
    U.a_2,
    r.a_2,
    D1_2,
    ScopeCallback,
    x0_2,
    g.b_2,
    io.sentry.util.f_2,
    Scope.IWithPropagationContext {
    /**
     * Discards the owner argument and keeps only method as target, so callers that pass an owner
     * get the same object as the two-argument form.
     */
    constructor(kind: Int, owner: Any?, method: Any?) : this(kind, method)

    /**
     * Handles a picked content Uri; a null Uri does nothing. The size comes from the content
     * resolver's "_size" column, and the Uri is accepted only if that size does not exceed
     * options.maxAttachmentSize.
     */
    override fun a(o: Any?) {
        val captured = target as io.sentry.android.core.e_2
        val uri = o as Uri?
        if (uri != null) {
            val dialog = captured.X as E0_2
            val options = captured.Y as SentryOptions
            val view: TextView = captured.Z as Button
            val feedbackOptions = dialog.d0
            val contentResolver = dialog.context.contentResolver
            // Size of the picked screenshot in bytes, -1 when it can't be read.
            var size = -1L
            try {
                // query may return null, in which case size stays -1; use closes the cursor even
                // when reading it throws.
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex("_size")
                        // getColumnIndex returns -1 when the provider has no such column, and a
                        // null cell is skipped, so in both cases the size stays unknown.
                        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
                            size = cursor.getLong(columnIndex)
                        }
                    }
                }
            } catch (e: Throwable) {
                io.sentry.util.a_2.t(e)
                options.logger.log(
                    SentryLevel.WARNING,
                    "Unable to determine the size of the selected screenshot, the attachment size limit is applied when the feedback is captured.",
                    e,
                )
                // The failure can happen after getLong succeeded, for example while the cursor is
                // closing, so size is reset to keep a half-read value out of the limit check.
                size = -1L
            }
            // An unknown size of -1 is not larger than a non-negative limit, so the Uri is
            // accepted here and the limit is left for capture time. With a limit of 1000 bytes, a
            // size of 1500 shows the toast and 1000 is accepted.
            if (size > options.maxAttachmentSize) {
                options.logger.log(
                    SentryLevel.WARNING,
                    "Selected screenshot is larger than the maxAttachmentSize of %d bytes, dropping it.",
                    options.maxAttachmentSize,
                )
                // A screenshot that is too large is not stored, so dialog.h0 keeps whatever it
                // held before.
                Toast.makeText(dialog.context, feedbackOptions.v, Toast.LENGTH_SHORT).show()
            } else {
                // Only an accepted Uri is stored; the button text then changes to
                // feedbackOptions.u.
                dialog.h0 = uri
                view.setText(feedbackOptions.u)
            }
        }
    }

    /**
     * The passed context is ignored and the target scope gets a newly built PropagationContext.
     */
    override fun accept(propagationContext: PropagationContext) {
        (target as IScope).setPropagationContext(PropagationContext())
    }

    /**
     * Delegates to the target's invoke and casts the result to L3.b_2.
     */
    override fun apply(o: Any?): L3.b_2 {
        return (target as v1_2).invoke(o) as L3.b_2
    }

    /**
     * Runs on a shake event. The activity is read through a Reference, so a cleared reference ends
     * the call. The dialog is posted to the UI thread only when integration.Z is set, c0 is true,
     * a(activity) is false, and I_2.d0.c0 is not true; a null flag counts as not showing.
     */
    override fun b() {
        val integration = target as FeedbackShakeIntegration
        val activityRef: Reference<*>? = integration.d0
        val activity = activityRef?.get() as Activity?
        val dialogShowing = I_2.d0.c0
        if (activity != null && integration.Z != null && integration.c0 && !integration.a(activity) &&
            dialogShowing != true
        ) {
            activity.runOnUiThread(Y0.h_2(23, integration, activity))
        }
    }

    /**
     * Runs when a span finishes. The span is first passed to tracer.q when that is set. When
     * transactionOptions.f0 is set, tracer.p() is reached only if e0 is false or no child is
     * pending; otherwise tracer.v is called only when finishStatus.a holds.
     */
    override fun c(span: A1_2) {
        val tracer = target as y1
        tracer.q?.b(span)
        val finishStatus = tracer.f
        val transactionOptions = tracer.r
        if (transactionOptions.f0 != null) {
            if (transactionOptions.e0) {
                // Wait until every child span has finished.
                val iterator = tracer.c.listIterator()
                while (iterator.hasNext()) {
                    val child = iterator.next() as A1_2
                    if (!child.f && child.b == null) {
                        return
                    }
                }
            }
            tracer.p()
            return
        }
        if (finishStatus.a) {
            tracer.v(finishStatus.b, null)
        }
    }

    /**
     * Returns a value chosen by kind. Kind 15 reads SentryPerformanceProvider.e0 without using it
     * and returns the event, 20 returns the serializer, 21 builds the breadcrumb queue, and every
     * other kind looks up the androidx FrameMetricsAggregator class by name.
     */
    override fun d(): Any? {
        return when (kind) {
            15 -> {
                val event = target as e1_2
                SentryPerformanceProvider.e0
                event
            }
            20 -> (target as io.sentry.cache.a_2).X.serializer
            21 -> {
                val observer = target as PersistingScopeObserver
                val options = observer.a
                val cacheDir = io.sentry.cache.b_2.b(".scope-cache", options)
                val queue: io.sentry.cache.tape.e_2
                // Without a cache directory nothing is written to disk and a b_2 queue is returned
                // instead.
                if (cacheDir == null) {
                    options.logger.log(SentryLevel.INFO, "Cache dir is not set, cannot store in scope cache")
                    queue = io.sentry.cache.tape.b_2()
                } else {
                    val breadcrumbsFile = File(cacheDir, "breadcrumbs.json")
                    val fileQueue = try {
                        val maxBreadcrumbs = options.maxBreadcrumbs
                        // The RandomAccessFile is closed if the queue constructor throws, so the
                        // handle does not leak. The error is rethrown so that an IOException
                        // reaches the retry below; other throwables leave d.
                        val raf = io.sentry.cache.tape.h_2.p(breadcrumbsFile, false)
                        try {
                            io.sentry.cache.tape.h_2(breadcrumbsFile, raf, maxBreadcrumbs, false)
                        } catch (e: Throwable) {
                            raf.close()
                            throw e
                        }
                    } catch (e: IOException) {
                        // A corrupt file is deleted and opened once more.
                        try {
                            // The result of delete is ignored. If the second attempt also throws
                            // an IOException, the error is logged and a bare b_2 is returned
                            // without the converter wrapper.
                            breadcrumbsFile.delete()
                            val maxBreadcrumbs = options.maxBreadcrumbs
                            val raf = io.sentry.cache.tape.h_2.p(breadcrumbsFile, false)
                            try {
                                io.sentry.cache.tape.h_2(breadcrumbsFile, raf, maxBreadcrumbs, false)
                            } catch (e1: Throwable) {
                                raf.close()
                                throw e1
                            }
                        } catch (e1: IOException) {
                            options.logger.log(SentryLevel.ERROR, "Failed to create breadcrumbs queue", e1)
                            return io.sentry.cache.tape.b_2()
                        }
                    }
                    // The file queue is wrapped with a TaggedHolder of kind 25 over the observer,
                    // and c_2 uses it to convert entries.
                    val converter = TaggedHolder(25, observer)
                    queue = io.sentry.cache.tape.c_2(fileQueue, converter)
                }
                queue
            }
            else -> io.sentry.util.g_2.l("androidx.core.app.FrameMetricsAggregator", target as ILogger)
        }
    }

    /**
     * Kind 3 calls v1.b_2.f and every other kind calls v1.b_2.g, each with the target's c field.
     */
    override fun e(value: Long, state: u_2) {
        when (kind) {
            3 -> v1.b_2.f(value, state, (target as C_2).c)
            else -> v1.b_2.g(value, state, (target as C_2).c)
        }
    }

    /**
     * Hands the completer to the target selected by kind and returns a string; that string is only
     * a label and is not used as a result.
     */
    override fun h(completer: i0.i_2): Any? {
        return when (kind) {
            0 -> {
                val future = target as l_2
                future.o = completer
                "SettableFuture hashCode: " + future.hashCode()
            }
            1 -> {
                (target as n_2).k0 = completer
                "SurfaceOutputImpl close future complete"
            }
            28 -> {
                (target as m0_2).O(v1_2(11, completer))
                "Job.asListenableFuture"
            }
            else -> {
                val fetcher = target as Z0.e_2
                // Calls A_2.p with the fetcher's g, null, a u.C_2 wrapping the fetcher and
                // completer, and the constant 3.
                A_2.p(fetcher.g as E5.d_2, null, u.C_2(fetcher, completer, null), 3)
                "FetchData for PipeCameraPresence0"
            }
        }
    }

    /**
     * Reads or writes the given scope; kind selects the target and the action.
     */
    override fun run(scope: IScope) {
        when (kind) {
            9 -> {
                val transaction = target as ITransaction
                ActivityLifecycleIntegration.v0
                scope.withTransaction(B.e_2(15, transaction, scope))
            }
            11 -> InternalSentrySdk.f(target as AtomicReference<IScope>, scope)
            12 -> {
                val startTime = (target as f0_2).X
                // Zero means unset, so the session start is copied only once; a nonzero value is
                // never overwritten. A missing session or start date leaves the value at zero.
                if (startTime.get() == 0L) {
                    val session = scope.session
                    if (session != null) {
                        val started = session.X
                        if (started != null) {
                            startTime.set(started.time)
                        }
                    }
                }
            }
            13 -> SentryAndroid.b(target as AtomicBoolean, scope)
            16 -> {
                val gestureListener = target as io.sentry.android.core.internal.gestures.g_2
                scope.withTransaction(B.e_2(18, gestureListener, scope))
            }
            // The target is a one-element array used as an out parameter; slot 0 receives the
            // scope's current transaction, which may be null.
            17 -> (target as Array<ITransaction?>)[0] = scope.transaction
            18 -> {
                val breadcrumbs = target as Ref.ObjectRef<Any?>
                // The breadcrumbs are copied into a new ArrayList, so later changes to the scope
                // do not show up in the result.
                breadcrumbs.element = ArrayList(scope.breadcrumbs)
            }
            19 -> {
                val strategy: io.sentry.android.replay.capture.c_2 = target as o_2
                scope.setReplayId(strategy.b())
                val screen = scope.screen
                val screenName = if (screen != null) x5.e_2.w(screen, '.', screen) else null
                val screenProperty = strategy.m
                // getAndSet swaps in the new name and returns the old one in one step. The change
                // callback is built only when the two differ, so repeated calls with the same
                // screen do nothing.
                val previous = screenProperty.a.getAndSet(screenName)
                if (!p5.g_2.a(previous, screenName)) {
                    val onChange = io.sentry.android.replay.capture.a_2(previous, screenName, screenProperty.c, 3)
                    val owner = screenProperty.b
                    val options = owner.a
                    // When threadChecker.c() is true the callback is submitted to owner.e;
                    // otherwise it runs inline and any error is logged rather than thrown.
                    if (options.threadChecker.c()) {
                        owner.e.submit(
                            io.sentry.android.replay.util.h_2(
                                A0.b_2(18, onChange),
                                "CaptureStrategy.runInBackground",
                            ),
                        )
                    } else {
                        try {
                            onChange.invoke()
                        } catch (e: Throwable) {
                            options.logger.log(
                                SentryLevel.ERROR,
                                "Failed to execute task CaptureStrategy.runInBackground",
                                e,
                            )
                        }
                    }
                }
            }
            22 -> {
                val replayMissing = target as p5.l_2
                // X becomes true when the scope's replayId equals SentryId.EMPTY_ID, as compared
                // by p5.g_2.a.
                replayMissing.X = p5.g_2.a(scope.replayId, SentryId.EMPTY_ID)
            }
            else -> {
                val propagationContext = target as PropagationContext
                // Every kind not listed above lands here, and the target is cast to
                // PropagationContext.
                scope.withPropagationContext(H0_2(scope, propagationContext, 1))
            }
        }
    }

    /**
     * Delegates to the target's invoke and casts the result to Void?.
     */
    override fun apply_2(o: Any?): Any? {
        return (target as f0.c_2).invoke(o) as Void?
    }
}
