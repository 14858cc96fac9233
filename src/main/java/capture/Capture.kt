/*
 * Holds camera capture helpers: an orientation tracker's shared state, an image reader that
 * forwards the newest image and counts the images still open, and small plane, crop and close
 * interfaces.
 */
package capture

import android.graphics.Rect
import android.util.Size
import android.view.OrientationEventListener
import camera.ImageSource
import java.nio.ByteBuffer

class CameraEvent

interface CameraEventListener {
    fun onCameraEvent(error: CameraEvent?)
}

/** Follows the device rotation; lastRotation -1 means none seen yet. */
class OrientationTracker(@JvmField val listener: OrientationEventListener) {
    @JvmField
    val lock = Any()

    @JvmField
    val entries = HashMap<Any, Any>()

    @JvmField
    var lastRotation = -1
}

/** Hands each newest image downstream; imageCount counts the images not yet closed. */
class QueuedImageReader(private val downstream: (AutoCloseable) -> Unit) {
    @JvmField
    val lock = Any()

    @JvmField
    var imageCount = 0

    fun dispatchImage(reader: ImageSource) {
        val image = reader.acquireLatestImage()
        // A null image lowers imageCount at once, because no close will follow to do it later.
        if (image == null) {
            synchronized(lock) { imageCount-- }
            return
        }
        // Downstream gets a wrapper rather than the image; closing it closes the image and only
        // then lowers imageCount under the lock.
        downstream(AutoCloseable {
            image.close()
            synchronized(lock) { imageCount-- }
        })
    }
}

data class CropInfo(val size: Size, val rect: Rect, val rotation: Int)

interface ImagePlane {
    fun getPixelStride(): Int
    fun getRowStride(): Int
    fun getBuffer(): ByteBuffer
}

interface CloseableEntry {
    fun close()
}

interface CloseableTarget {
    fun close()
}
