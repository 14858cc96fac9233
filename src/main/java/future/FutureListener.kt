package future

/** releaseCamera is the failure side. */
interface FutureListener {
    fun onResult(o: Any?)
    fun releaseCamera(error: Throwable?)
}
