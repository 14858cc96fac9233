package imagedecoder

import android.graphics.ImageDecoder
import app.bridge.DispatchAdapter

class DecodeRequest

/** Decodes into software memory, so that the bitmap's pixels can be read. */
class SizedHeaderListener(private val adapter: DispatchAdapter) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        // Hardware bitmaps can't be read with getPixel; a software allocation keeps the pixels
        // readable.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
