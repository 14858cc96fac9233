/*
 * Declares a sink that consumes batches of timed subtitle cues.
 */
package cues

import subtitles.TimedCueBatch

interface CueBatchSink {
    fun consume(batch: TimedCueBatch)
}
