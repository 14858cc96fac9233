/*
 * Holds playback info with its metadata, in a holder whose info can be replaced.
 */
package players

import playback.MetadataInfo

class PlaybackInfo(@JvmField val metadata: MetadataInfo)

class PlaybackInfoHolder(@JvmField var info: PlaybackInfo)
