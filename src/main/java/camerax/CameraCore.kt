/*
 * Declares the camera core's lifecycle states, its executor configuration and the core itself,
 * which holds a lock, a Handler, its current state and a shutdown future alongside its resources,
 * camera registry and orientation tracker.
 */
package camerax

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import camera.CameraRegistry
import capture.OrientationTracker
import futures.PendingResult
import java.util.concurrent.Executor

enum class InternalState { UNINITIALIZED, INITIALIZING, INITIALIZING_ERROR, INITIALIZED, SHUTDOWN }

class CoreConfig(@JvmField val executor: Executor)

/** What the core holds besides its cameras. */
interface CoreResources {
    fun release()
}

/** The camera core: its state machine, scheduler thread, resources and camera registry. */
class CameraCore(
    @JvmField val config: CoreConfig,
    @JvmField val resources: CoreResources,
    @JvmField val repository: CameraRegistry,
    @JvmField val orientationTracker: Lazy<OrientationTracker>,
    @JvmField val worker: HandlerThread?,
) {
    @JvmField
    val lock = Any()

    /**
     * With no worker thread, posted work runs on the main looper instead.
     */
    @JvmField
    val handler = Handler(worker?.looper ?: Looper.getMainLooper())

    @JvmField
    var state = InternalState.UNINITIALIZED

    @JvmField
    var shutdownFuture: PendingResult? = null

    val executor: Executor
        get() = config.executor

    companion object {
        @JvmStatic
        fun stopWorker(worker: HandlerThread?) {
            // quitSafely lets messages already due run before the looper stops; a null worker is
            // ignored.
            worker?.quitSafely()
        }
    }
}
