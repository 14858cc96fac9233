// Stands in for the support library's android.support.v4.media.session package, with only the members that this project calls.
package android.support.v4.media.session

import android.os.Bundle

/** c0_3 holds the accessibility handler, or null when none is attached. */
class t_2 {
    @JvmField
    var c0_3: Any? = null

    companion object {
        /** Lets the bundle read this library's parcelables. */
        @JvmStatic
        fun o(bundle: Bundle?) {
            bundle?.classLoader = t_2::class.java.classLoader
        }
    }
}
