package playback

import camera.CameraHolder
import source.Period
import source.PreparedCallback
import source.TrackGroups
import text.CueGroupInfo

/** A period that merges its children's track groups once all are prepared. */
class MergingPeriod(@JvmField val callback: PreparedCallback, @JvmField val children: Array<PeriodWrapper>) : Period {
    /**
     * Starts at the number of children, zero when there are none.
     */
    @JvmField
    var pendingCount = children.size

    @JvmField
    var trackGroups: TrackGroups? = null
}

/** A child period; its track groups are set once it is prepared. */
class PeriodWrapper : Period {
    lateinit var trackGroups: TrackGroups

    /**
     * Throws IllegalStateException until trackGroups is set. Reading trackGroups before that
     * throws UninitializedPropertyAccessException.
     */
    fun ensurePrepared() = check(::trackGroups.isInitialized) { "Period is not prepared" }
}

class TaggedFloat(@JvmField val kind: Int, @JvmField val value: Float, @JvmField val flag: Boolean)

/** Kind 3 unbinds the holder's cameras, on the main thread. */
class TaggedTask(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Other kinds do nothing. A target that isn't a CameraHolder throws
            // ClassCastException.
            3 -> (target as CameraHolder).boundCameras.clear()
        }
    }
}

class MetadataInfo

class AttributesInfo

class ParametersInfo

interface PlayerEventListener {
    fun onMetadata(metadata: MetadataInfo)
    fun onAttributes(attributes: AttributesInfo)
    fun onCueGroup(cueGroup: CueGroupInfo)
    fun onParameters(parameters: ParametersInfo)
    fun onCueList(cues: List<*>)
}
