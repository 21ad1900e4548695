/*
 * Maps PriorityIndicator to a four-byte int holding its ordinal plus one, so the first constant is
 * sent as 1.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypePriorityIndicator: FfiConverterRustBuffer<PriorityIndicator> {
    override fun read(buf: ByteBuffer) = try {
        // Out-of-range values, including 0, become a RuntimeException.
        PriorityIndicator.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PriorityIndicator) = 4UL

    override fun write(value: PriorityIndicator, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
