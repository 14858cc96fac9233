/*
 * Declares the operations a codec adapter offers: lifecycle, input queueing (including encrypted
 * input with crypto data) and parameter updates.
 */
package codec

import android.os.Bundle
import decoder.CryptoData

/** Buffer-queueing operations on a codec. */
interface CodecAdapter {
    fun start()
    fun flush()
    fun shutdown()
    fun clearState()
    fun setPlaybackEnabled(enabled: Boolean)
    fun queueInput(index: Int, size: Int, presentationTime: Long, flags: Int)
    fun queueSecureInput(index: Int, info: CryptoData, presentationTime: Long, flags: Int)
    fun setCodecParameters(bundle: Bundle)
}
