/*
 * Saves a batch of files, each described by a map, into MediaStore entries one at a time. It
 * collects the resulting URI strings and per-file error messages, then calls callback.a once with
 * a summary map. Each entry goes through the same steps as a single save: MIME lookup, optional
 * reuse of an existing gallery entry, URI creation, copy, then scan or delete. Exceptions are
 * caught per file, so one bad entry doesn't stop the rest.
 */
package app.filesaver

import app.media.MediaUtils
import io.flutter.plugin.common.a_2
import java.io.File

class MultiFileSaver(
    private val files: List<Map<String, Any>>,
    private val useGallery: Boolean,
    private val helper: MediaStoreHelper,
    private val callback: a_2,
) {

    suspend fun invokeSuspend() {
        var successCount = 0
        var failureCount = 0
        val errors = mutableListOf<String>()
        val savedUris = mutableListOf<String>()
        for (fileMap in files) {
            // Entries missing filePath or fileName are skipped and count as neither success nor
            // failure. relativePath defaults to "Download".
            val filePath = fileMap["filePath"] as String? ?: continue
            val fileName = fileMap["fileName"] as String? ?: continue
            val relativePath = fileMap["relativePath"] as String? ?: "Download"
            try {
                val file = File(filePath)
                // The extension comes from the source path, not fileName: "/tmp/a.tar.gz" gives
                // "gz", and a name with no dot gives an empty string.
                val extension = file.name.substringAfterLast('.', "")
                val mimeType = MediaUtils.getMimeType(extension)
                if (mimeType.isNullOrEmpty()) {
                    failureCount++
                    errors.add("$fileName: Unsupported file type")
                    continue
                }
                val galleryResult = if (useGallery) {
                    helper.findExistingUri(relativePath, fileName, mimeType)
                } else {
                    null
                }
                // A reused gallery entry counts as a success and adds its URI to savedUris.
                if (useGallery && galleryResult != null) {
                    savedUris.add(galleryResult.toString())
                    successCount++
                    continue
                }
                val targetUri = helper.createFileUri(extension, fileName, relativePath)
                if (targetUri == null) {
                    failureCount++
                    errors.add("$fileName: Failed to create file URI")
                    continue
                }
                val copied = helper.copyFile(file, targetUri)
                if (!copied) {
                    // Deleting after a failed copy stops the created but unfilled entry from
                    // staying in the store.
                    helper.context.contentResolver.delete(targetUri, null, null)
                    failureCount++
                    errors.add("$fileName: Failed to save file")
                    continue
                }
                MediaUtils.scanFile(helper.context, targetUri, mimeType)
                savedUris.add(targetUri.toString())
                successCount++
            } catch (e: Exception) {
                failureCount++
                errors.add("$fileName: ${e.message}")
            }
        }
        callback.a(
            if (failureCount == 0) {
                hashMapOf(
                    "isSuccess" to true,
                    "errorMessage" to null,
                    "savedUri" to null,
                    "savedUris" to savedUris,
                )
            } else {
                hashMapOf(
                    "isSuccess" to (successCount > 0),
                    "errorMessage" to "Saved $successCount files, failed $failureCount files. Errors: ${errors.joinToString("; ")}",
                    "savedUri" to null,
                    "savedUris" to savedUris,
                )
            }
        )
    }
}
