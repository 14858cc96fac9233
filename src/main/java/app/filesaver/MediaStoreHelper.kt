package app.filesaver

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import app.media.MediaUtils
import java.io.File
import java.io.IOException

/** Finds, creates and fills MediaStore entries: images, videos and audio in their own collections, the rest in Downloads. */
class MediaStoreHelper(val context: Context) {
    /**
     * Only the prefix before the slash picks the collection, so "image/png" and "image/webp" share
     * one. Lookup and insert both go through here, so an entry is found again only under a MIME
     * type with the same prefix.
     */
    private fun collection(mimeType: String): Uri = when {
        mimeType.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        mimeType.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        mimeType.startsWith("audio/") -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
    }

    /** The relative path as MediaStore keeps it, with one trailing slash. */
    private fun storedPath(relativePath: String) = relativePath.trimEnd('/') + "/"

    /** The entry with that relative path, display name and MIME type, or null. */
    fun findExistingUri(relativePath: String, fileName: String, mimeType: String): Uri? {
        val uri = collection(mimeType)
        context.contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns._ID),
            "${MediaStore.MediaColumns.RELATIVE_PATH}=? AND ${MediaStore.MediaColumns.DISPLAY_NAME}=? AND ${MediaStore.MediaColumns.MIME_TYPE}=?",
            arrayOf(storedPath(relativePath), fileName, mimeType),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) return ContentUris.withAppendedId(uri, cursor.getLong(0))
        }
        // A null cursor and an empty result both end here. With several matches, the first row the
        // cursor returns wins.
        return null
    }

    /** A new entry for the file, or null when the extension has no MIME type or the insert fails. */
    fun createFileUri(extension: String, fileName: String, relativePath: String): Uri? {
        val mimeType = MediaUtils.getMimeType(extension)
        // Both null and "" are refused before anything is inserted.
        if (mimeType.isNullOrEmpty()) return null
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, storedPath(relativePath))
        }
        return try {
            context.contentResolver.insert(collection(mimeType), values)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /** Copies the file's bytes into the entry; false when either side fails. */
    fun copyFile(file: File, uri: Uri): Boolean = try {
        // A null stream returns false without opening the file. A missing file throws
        // FileNotFoundException, which is an IOException, so it also returns false.
        val output = context.contentResolver.openOutputStream(uri)
        output?.use { out -> file.inputStream().use { it.copyTo(out) } }
        output != null
    } catch (e: IOException) {
        false
    }
}
