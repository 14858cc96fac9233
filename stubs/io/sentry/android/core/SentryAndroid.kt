// Stands in for the Sentry Android SDK's io.sentry.android.core package, with only the members that this project calls.
package io.sentry.android.core

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.sentry.dispatch.SentryOptions
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.g0_2
import java.lang.ref.Reference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class SentryAndroidOptions(@JvmField var fatalLogger: ILogger) : SentryOptions()

/** A content provider that serves no content. */
abstract class X_2 : ContentProvider() {
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int = 0
}

class SentryPerformanceProvider : X_2() {
    /**
     * Does no start-up work, unlike Sentry's provider, which starts app-start tracking here.
     */
    override fun onCreate(): Boolean = true

    companion object {
        @JvmField
        var e0: Any? = null
    }
}

class S_2(@JvmField val x: g0_2)

class O_2(@JvmField val kind: Int)

/** The values a screenshot pick needs: the dialog, the options and the button. */
class e_2(@JvmField val X: Any?, @JvmField val Y: Any?, @JvmField val Z: Any?)

/** The feedback dialog; h0 is the picked screenshot. */
class E0_2(context: Context, @JvmField val d0: Labels) : Dialog(context) {
    /** u labels a picked screenshot; v tells that it is too large. */
    class Labels(@JvmField val u: CharSequence?, @JvmField val v: CharSequence?)

    @JvmField
    var h0: Uri? = null
}

/** Shows the feedback dialog when the device is shaken. */
class FeedbackShakeIntegration(@JvmField var Z: SentryOptions?, @JvmField val labels: E0_2.Labels) {
    @JvmField
    var d0: Reference<Activity>? = null

    @JvmField
    var c0 = false

    /** True when the activity can't show a dialog. */
    fun a(activity: Activity): Boolean = activity.isFinishing || activity.isDestroyed
}

/** d0.c0 tells whether a feedback dialog is showing. */
class I_2 {
    @JvmField
    var c0: Boolean? = null

    companion object {
        @JvmField
        val d0 = I_2()
    }
}

class ActivityLifecycleIntegration {
    companion object {
        @JvmField
        var v0: Any? = null
    }
}

object InternalSentrySdk {
    @JvmStatic
    fun f(ref: AtomicReference<IScope>, scope: IScope) = ref.set(scope)
}

object SentryAndroid {
    /** Sets the flag when the scope holds a started session. */
    @JvmStatic
    fun b(flag: AtomicBoolean, scope: IScope) {
        if (scope.session?.X != null) flag.set(true)
    }
}

/** X holds the app start time in ms; 0 means unset. */
class f0_2(@JvmField val X: AtomicLong)

interface x0_2 {
    fun b()
}
