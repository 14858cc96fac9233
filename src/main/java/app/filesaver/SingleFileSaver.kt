/*
 * Copies one file at filePath into a MediaStore entry through MediaStoreHelper and reports the
 * outcome to callback.a using the same four result keys as the other savers. The steps run in a
 * fixed order: MIME lookup from the source file's extension, optional reuse of an existing gallery
 * entry, URI creation, copy, then a scan on success or a delete on failure.
 */
package app.filesaver

import app.media.MediaUtils
import io.flutter.plugin.common.a_2
import java.io.File

class SingleFileSaver(
    private val filePath: String,
    private val callback: a_2,
    private val useGallery: Boolean,
    private val helper: MediaStoreHelper,
    private val relativePath: String,
    private val fileName: String,
) {

    suspend fun invokeSuspend() {
        val file = File(filePath)
        // The extension is taken from the source path, not fileName; a path without a dot passes
        // an empty string to getMimeType.
        val extension = file.name.substringAfterLast('.', "")
        val mimeType = MediaUtils.getMimeType(extension)
        // The run stops before touching the store when getMimeType returns null or empty.
        if (mimeType.isNullOrEmpty()) {
            callback.a(hashMapOf(
                "isSuccess" to false,
                "errorMessage" to "Unsupported file type",
                "savedUri" to null,
                "savedUris" to emptyList<String>(),
            ))
            return
        }
        val galleryResult = if (useGallery) {
            helper.findExistingUri(relativePath, fileName, mimeType)
        } else {
            null
        }
        // When an existing entry is found, it is reported as saved and no copy is made.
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
        if (targetUri == null) {
            callback.a(hashMapOf(
                "isSuccess" to false,
                "errorMessage" to "Couldn't create the file URI",
                "savedUri" to null,
                "savedUris" to emptyList<String>(),
            ))
            return
        }
        val copied = helper.copyFile(file, targetUri)
        // A copied entry is scanned; a failed one is deleted.
        if (copied) MediaUtils.scanFile(helper.context, targetUri, mimeType) else helper.context.contentResolver.delete(targetUri, null, null)
        val error = if (!copied) "Couldn't save the file" else null
        // listOfNotNull makes savedUris hold the one URI on success and be empty on failure.
        val uriResult = if (copied) targetUri.toString() else null
        callback.a(hashMapOf(
            "isSuccess" to copied,
            "errorMessage" to error,
            "savedUri" to uriResult,
            "savedUris" to listOfNotNull(uriResult),
        ))
    }
}
