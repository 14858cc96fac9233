package audio

/** A stream of totalSamples samples at sampleRate Hz. */
class StreamInfo(@JvmField val sampleRate: Int, @JvmField val totalSamples: Long)

/**
 * timeUs is in microseconds.
 */
interface TimestampMapper {
    fun toFrameTimestamp(timeUs: Long): Long
}
