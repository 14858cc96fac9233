// Stands in for the Sentry SDK's io.sentry.cache package, with only the members that this project calls.
package io.sentry.cache

import app.sentry.dispatch.SentryOptions
import java.io.File
import java.nio.charset.Charset

class PersistingScopeObserver(@JvmField val a: SentryOptions) {
    companion object {
        @JvmField
        val f: Charset = Charsets.UTF_8
    }
}

class a_2(@JvmField val X: SentryOptions)

object b_2 {
    /** The named folder in the options' cache dir, made if missing; null without a cache dir. */
    @JvmStatic
    fun b(dirName: String, options: SentryOptions): File? {
        val cacheDir = options.cacheDirPath ?: return null
        return File(cacheDir, dirName).apply { mkdirs() }
    }
}
