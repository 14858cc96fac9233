package app.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

/**
 * Lowercasing in getMimeType makes "JPG" and "jpg" resolve to the same type.
 */
object MediaUtils {
    /** The extension's MIME type, or null when it is unknown. */
    fun getMimeType(extension: String): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())

    /** Asks the media scanner to index the entry. */
    @Suppress("DEPRECATION")
    fun scanFile(context: Context, uri: Uri, mimeType: String) {
        // ACTION_MEDIA_SCANNER_SCAN_FILE is deprecated, hence the suppression. The scan is only
        // requested here; nothing waits for it.
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setDataAndType(uri, mimeType))
    }
}
