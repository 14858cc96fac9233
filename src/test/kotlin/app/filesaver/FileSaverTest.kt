/*
 * Robolectric tests, run with native graphics, for three savers that put files or image bytes into
 * the media store through MediaStoreHelper. In these tests each saver run answers once through the
 * shared callback. Every answer is a map of isSuccess, errorMessage, savedUri and savedUris; the
 * maps are collected in answers in call order and compared against maps built by answer.
 */
package app.filesaver

import android.graphics.*
import android.net.Uri
import io.flutter.plugin.common.a_2
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileSaverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val helper = MediaStoreHelper(context)
    private val answers = ArrayList<Any?>()
    private val callback = a_2 { answers.add(it) }

    /**
     * Builds the expected answer: success exactly when there is no error, and savedUris holds the
     * URI when there is one.
     */
    private fun answer(uri: String?, error: String? = null) =
        mapOf("isSuccess" to (error == null), "errorMessage" to error, "savedUri" to uri, "savedUris" to listOfNotNull(uri))

    private fun savedUri(index: Int) = (answers[index] as Map<*, *>)["savedUri"] as String

    private fun read(uri: String) = context.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    @Test
    fun singleFileIsCopiedOrAnExistingGalleryEntryReused() = runBlocking {
        val photo = File(context.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2)) }
        SingleFileSaver(photo.path, callback, false, helper, "Pictures", "photo.png").invokeSuspend()
        photo.writeBytes(byteArrayOf(3))
        // With the flag true, the second save answers with the first URI and leaves the earlier
        // bytes 1, 2 in place, although the source now holds 3.
        SingleFileSaver(photo.path, callback, true, helper, "Pictures", "photo.png").invokeSuspend()
        assertEquals(listOf(answer(savedUri(0)), answer(savedUri(0))), answers)
        assertEquals(listOf<Byte>(1, 2), read(savedUri(0)).toList())
    }

    @Test
    fun singleFileErrorsHaveTheirOwnAnswers() = runBlocking {
        for (name in listOf("data.qqq", "missing.txt", "clip.mp4"))
            SingleFileSaver(File(context.cacheDir, name).path, callback, false, helper, "Download", name).invokeSuspend()
        // An unknown extension, a missing source and an mp4 under Download each fail with their
        // own message; the mp4 fails at URI creation.
        assertEquals(listOf(answer(null, "Unsupported file type"), answer(null, "Couldn't save the file"), answer(null, "Couldn't create the file URI")), answers)
    }

    @Test
    fun multipleFilesReportWhatWasSavedAndWhatFailed() = runBlocking {
        MultiFileSaver(listOf(
            mapOf("filePath" to File(context.cacheDir, "notes.txt").apply { writeText("hello") }.path, "fileName" to "notes.txt"),
            mapOf("filePath" to "/nowhere/data.qqq", "fileName" to "data.qqq"),
            mapOf("fileName" to "nopath.txt"),
        ), false, helper, callback).invokeSuspend()
        // Three entries give 1 saved and 1 failed, because the entry without filePath is counted
        // in neither total; success stays true despite the failure.
        val saved = ((answers.single() as Map<*, *>)["savedUris"] as List<*>).single() as String
        assertEquals(mapOf("isSuccess" to true, "errorMessage" to "Saved 1 files, failed 1 files. Errors: data.qqq: Unsupported file type",
            "savedUri" to null, "savedUris" to listOf(saved)), answers.single())
        assertEquals("hello", String(read(saved)))
    }

    @Test
    fun imageBytesAreSavedAsPngOrUnchangedGif() = runBlocking {
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val gif = "GIF89a\u0001\u0000".toByteArray()
        // JPEG bytes named png, GIF bytes, the same GIF bytes named qqq, and one stray byte named
        // png.
        for ((extension, bytes) in listOf("png" to jpeg, "gif" to gif, "qqq" to gif, "png" to ByteArray(1)))
            ImageBytesSaver(extension, false, helper, "Pictures", "image.$extension", callback, bytes, 80).invokeSuspend()
        assertEquals(listOf(answer(savedUri(0)), answer(savedUri(1)), answer(null, "Couldn't create the image URI"), answer(null, "Couldn't save the image")), answers)
        val png = read(savedUri(0))
        // Bytes 1 to 3 of a PNG read "PNG", so the JPEG input was re-encoded, and it kept its
        // width of 3.
        assertEquals("PNG", String(png, 1, 3))
        assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.size).width)
        assertEquals(gif.toList(), read(savedUri(1)).toList())
    }
}
