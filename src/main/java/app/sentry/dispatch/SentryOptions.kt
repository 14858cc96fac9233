package app.sentry.dispatch

import common.Threads
import io.sentry.ILogger
import io.sentry.JsonSerializer

/** The SDK's options. */
open class SentryOptions {
    fun interface ThreadChecker {
        /** True on the main thread. */
        fun c(): Boolean
    }

    /**
     * A no-op by default, so nothing is logged until a logger is set.
     */
    @JvmField
    var logger = ILogger { _, _, _ -> }

    /**
     * 20 MiB: 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    @JvmField
    var maxAttachmentSize = 20L * 1024 * 1024

    @JvmField
    var maxBreadcrumbs = 100

    @JvmField
    var serializer = JsonSerializer()

    /**
     * The default check compares the current looper with the main looper.
     */
    @JvmField
    var threadChecker = ThreadChecker(Threads::isMain)

    @JvmField
    var cacheDirPath: String? = null
}

/** A settable future; o is its completer. */
class l_2 {
    @JvmField
    var o: i0.i_2? = null
}

/** A surface output; k0 completes its close future. */
class n_2 {
    @JvmField
    var k0: i0.i_2? = null
}
