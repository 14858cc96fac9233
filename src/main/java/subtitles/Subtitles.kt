package subtitles

class EncodedSample(@JvmField val timeUs: Long, @JvmField val data: ByteArray)

/** Cues from startTimeUs for durationUs. */
class TimedCueBatch(@JvmField val cues: List<Any>, @JvmField val startTimeUs: Long, @JvmField val durationUs: Long) {
    /**
     * Example: a start of 1,000,000 and a duration of 500,000 give an end of 1,500,000 µs.
     */
    @JvmField
    val endTimeUs = startTimeUs + durationUs
}

/** Keeps the encoded samples and writes them to the output track; seekTimeUs is unset at first. */
class SubtitleSampleWriter(private val output: (EncodedSample) -> Unit) {
    @JvmField
    val samples = ArrayList<EncodedSample>()

    /**
     * -9223372036854775807 is Long.MIN_VALUE + 1.
     */
    @JvmField
    var seekTimeUs = -9223372036854775807L

    fun writeSample(sample: EncodedSample) = output(sample)
}
