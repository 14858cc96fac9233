// Stands in for the Sentry SDK's queue file package (io.sentry.cache.tape), with only the members that this project calls.
package io.sentry.cache.tape

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile

/** Turns queue elements into bytes and back. */
interface d_2 {
    fun t(bs: ByteArray): Any?
    fun y(comparable: Comparable<*>, stream: OutputStream)
}

abstract class e_2

/** The in-memory queue. */
class b_2 : e_2()

/** The file-backed queue: X holds the elements' bytes, Y converts them. */
class c_2(@JvmField val X: h_2, @JvmField val Y: d_2) : e_2()

/** A queue file: a header (magic, file length, element count) and at most maxElements elements. */
class h_2(
    @JvmField val file: File,
    @JvmField val raf: RandomAccessFile,
    @JvmField val maxElements: Int,
    @JvmField val zero: Boolean,
) {
    @JvmField
    val elementCount: Int

    init {
        raf.seek(0)
        val length = raf.length()
        if (length < HEADER_LENGTH || raf.readInt() != MAGIC || raf.readLong() != length) {
            throw IOException("Corrupt queue file: $file")
        }
        elementCount = raf.readInt()
    }

    companion object {
        const val MAGIC = 0x51554531
        const val HEADER_LENGTH = 16L

        /** Opens the file, writing an empty header first when it is new. */
        @JvmStatic
        fun p(file: File, forceLegacy: Boolean): RandomAccessFile {
            if (!file.exists()) {
                RandomAccessFile(file, "rwd").use { raf ->
                    raf.writeInt(MAGIC)
                    raf.writeLong(HEADER_LENGTH)
                    raf.writeInt(0)
                }
            }
            return RandomAccessFile(file, "rwd")
        }
    }
}
