/*
 * Writes an in-memory image to a content URI from MediaStoreHelper and reports the outcome to
 * callback.a as a map with isSuccess, errorMessage, savedUri and savedUris keys; each path that
 * returns normally makes that call once. The MIME type is resolved first. When useGallery is set,
 * an existing entry from findExistingUri ends the run without writing. Otherwise a new URI is
 * created and filled with either the raw bytes or a re-encoded bitmap, then scanned or deleted.
 */
package app.filesaver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.webkit.MimeTypeMap
import app.media.MediaUtils
import io.flutter.plugin.common.a_2
import java.io.IOException

class ImageBytesSaver(
    private val extension: String,
    private val useGallery: Boolean,
    private val helper: MediaStoreHelper,
    private val relativePath: String,
    private val fileName: String,
    private val callback: a_2,
    private val imageBytes: ByteArray,
    private val quality: Int,
) {

    suspend fun invokeSuspend() {
        val context = helper.context
        // Only the lookup uses the lowercased extension, while the fallback keeps the caller's
        // case: "JPG" resolves to image/jpeg, but an unknown "Heic2" becomes image/Heic2.
        val mimeType = if (extension.isNotEmpty()) {
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.lowercase())
                ?: "image/$extension"
        } else {
            "image/$extension"
        }
        val galleryResult = if (useGallery) {
            helper.findExistingUri(relativePath, fileName, mimeType)
        } else {
            null
        }
        // On a match nothing is written, and the existing URI is returned both as savedUri and as
        // the single element of savedUris.
        if (useGallery && galleryResult != null) {
            val uriStr = galleryResult.toString()
            callback.a(hashMapOf(
                "isSuccess" to true,
                "errorMessage" to null,
                "savedUri" to uriStr,
                "savedUris" to listOf(uriStr),
            ))
            return
        }
        val targetUri = helper.createFileUri(extension, fileName, relativePath)
        // This return comes before any stream is opened, so there is no entry to delete.
        if (targetUri == null) {
            callback.a(hashMapOf(
                "isSuccess" to false,
                "errorMessage" to "Couldn't create the image URI",
                "savedUri" to null,
                "savedUris" to emptyList<String>(),
            ))
            return
        }
        val saved = try {
            // A null stream from openOutputStream and a false from inside use both give saved =
            // false, and use closes the stream on every exit, including the early returns.
            context.contentResolver.openOutputStream(targetUri)?.use { os ->
                if (extension.equals("gif", ignoreCase = true)) {
                    os.write(imageBytes)
                    os.flush()
                } else {
                    // If BitmapFactory can't decode the bytes, this returns false, and the new
                    // entry is deleted further down.
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size) ?: return@use false
                    try {
                        // png is kept as PNG and webp as WEBP. Every other extension is encoded as
                        // JPEG while keeping its own extension and MIME type. quality is passed to
                        // Bitmap.compress, which ignores it for PNG.
                        @Suppress("DEPRECATION")
                        val format = if (extension.equals("png", ignoreCase = true)) {
                            Bitmap.CompressFormat.PNG
                        } else if (extension.equals("webp", ignoreCase = true)) {
                            Bitmap.CompressFormat.WEBP
                        } else {
                            Bitmap.CompressFormat.JPEG
                        }
                        // A false from compress ends with saved = false, and the finally block
                        // still recycles the bitmap.
                        if (!bitmap.compress(format, quality, os)) return@use false
                        os.flush()
                    } finally {
                        bitmap.recycle()
                    }
                }
                true
            } ?: false
        } catch (e: IOException) {
            // Only IOException is turned into saved = false here.
            e.printStackTrace()
            false
        }
        // A saved entry is scanned with the MIME type resolved above; a failed one is deleted.
        if (saved) MediaUtils.scanFile(context, targetUri, mimeType) else context.contentResolver.delete(targetUri, null, null)
        val error = if (!saved) "Couldn't save the image" else null
        val uriResult = if (saved) targetUri.toString() else null
        callback.a(hashMapOf(
            "isSuccess" to saved,
            "errorMessage" to error,
            "savedUri" to uriResult,
            "savedUris" to listOfNotNull(uriResult),
        ))
    }
}
