// Stands in for a minified library package (Y0), with only the members that this project calls.
package Y0

import android.app.Activity
import io.sentry.android.core.E0_2
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.I_2

/** Kind 23 shows integration a's feedback dialog over activity b. */
class h_2(private val kind: Int, private val a: Any?, private val b: Any?) : Runnable {
    override fun run() {
        when (kind) {
            23 -> {
                I_2.d0.c0 = true
                val dialog = E0_2(b as Activity, (a as FeedbackShakeIntegration).labels)
                dialog.setOnDismissListener { I_2.d0.c0 = false }
                dialog.show()
            }
        }
    }
}
