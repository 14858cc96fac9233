package camera

import android.content.Context
import camerax.CameraCore
import concurrent.FutureCompleter
import futures.PendingResult

/** The process's camera provider: its core, futures, caches and the cameras bound on the main thread. */
class CameraHolder {
    /**
     * Guards cameraCache; TaggedRunnable kind 7 clears that cache under this lock.
     */
    @JvmField
    val lock = Any()

    @JvmField
    var cameraCore: CameraCore? = null

    @JvmField
    var context: Context? = null

    @JvmField
    var initFuture: PendingResult? = null

    @JvmField
    var shutdownFuture: PendingResult? = null

    @JvmField
    val cameraCache = HashMap<Any, Any>()

    @JvmField
    val infoCache = HashMap<Any, Any>()

    /**
     * Not guarded by lock. TaggedTask kind 3 clears it on the main thread.
     */
    @JvmField
    val boundCameras = ArrayList<Any>()

    /**
     * Either argument may be null; both replace what was held.
     */
    fun applyConfig(core: CameraCore?, context: Context?) {
        cameraCore = core
        this.context = context
    }
}

interface Config

interface ReadableConfig {
    fun getConfig(): Config
}

/** A camera that release() starts closing; its future completes once it is closed. */
interface RegisteredCamera {
    fun release(): PendingResult
}

/** The cameras of a core; all fields are guarded by lock. */
class CameraRegistry {
    @JvmField
    val lock = Any()

    @JvmField
    val cameras = LinkedHashMap<String, RegisteredCamera>()

    /**
     * Cameras whose release() hasn't finished. DispatchRunnable kind 14 removes each one and
     * completes the deinit once the set is empty.
     */
    @JvmField
    val releasing = HashSet<RegisteredCamera>()

    @JvmField
    var deinitFuture: PendingResult? = null

    /**
     * Completes deinitFuture. Both are nulled together once releasing empties.
     */
    @JvmField
    var deinitCompleter: FutureCompleter? = null
}

interface ImageSource {
    /** The newest image, or null; throws IllegalStateException when the reader is closed. */
    fun acquireLatestImage(): AutoCloseable?
}

interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageSource)
}
