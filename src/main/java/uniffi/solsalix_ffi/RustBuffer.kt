/*
 * Mirrors a native buffer record of capacity, length and data pointer as a JNA structure, and
 * wraps the native calls that allocate and free one. alloc and free each make a fresh call status
 * and check it with the null error handler before returning, and asByteBuffer reads the stored
 * bytes back.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * JNA lays the fields out in this order, so it must match the native record.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField
    internal var capacity: Long = 0L
    @JvmField
    internal var len: Long = 0L
    @JvmField
    internal var data: Pointer? = null

    class ByValue: RustBuffer(), Structure.ByValue
    class ByReference: RustBuffer(), Structure.ByReference

    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): ByValue {
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            val buffer = UniffiLib.ffi_solsalix_ffi_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(handler, status)
            @Suppress("SENSELESS_COMPARISON")
            if (buffer.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buffer
        }

        /**
         * Builds a ByValue with no native call; toLong keeps the bits, so a size above
         * Long.MAX_VALUE becomes negative.
         */
        internal fun create(
            capacity: ULong,
            len: ULong,
            data: Pointer?,
        ): ByValue =
            ByValue().also {
                it.capacity = capacity.toLong()
                it.len = len.toLong()
                it.data = data
            }

        internal fun free(buf: ByValue) {
            val handler = UniffiNullRustCallStatusErrorHandler
            val status = UniffiRustCallStatus()
            UniffiLib.ffi_solsalix_ffi_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(handler, status)
        }
    }

    /**
     * Null when data is null; otherwise a big-endian view of the first len bytes.
     */
    fun asByteBuffer(): ByteBuffer? =
        data?.getByteBuffer(0, len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
