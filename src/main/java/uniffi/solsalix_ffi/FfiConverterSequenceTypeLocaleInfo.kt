/*
 * Converts LocaleInfo lists to and from a byte buffer, using a leading Int element count and the
 * per-item LocaleInfo converter.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeLocaleInfo: FfiConverterRustBuffer<List<LocaleInfo>> {
    override fun read(buf: ByteBuffer): List<LocaleInfo> {
        val len = buf.getInt()
        return List<LocaleInfo>(len) {
            FfiConverterTypeLocaleInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<LocaleInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeLocaleInfo.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    /**
     * Writes at the buffer's current position; if fewer than allocationSize bytes remain, putInt
     * throws BufferOverflowException.
     */
    override fun write(value: List<LocaleInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeLocaleInfo.write(it, buf)
        }
    }
}
