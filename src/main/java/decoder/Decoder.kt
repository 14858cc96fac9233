/*
 * Wraps a MediaCodec CryptoInfo and declares an empty encoder configuration type.
 */
package decoder

import android.media.MediaCodec

class CryptoData(@JvmField val cryptoInfo: MediaCodec.CryptoInfo)

class EncoderConfig
