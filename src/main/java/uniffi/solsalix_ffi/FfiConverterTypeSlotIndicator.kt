/*
 * Stores a SlotIndicator as a 4-byte int equal to its ordinal plus one, and reverses that on read.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSlotIndicator : FfiConverterRustBuffer<SlotIndicator> {
    override fun read(buf: ByteBuffer) = try {
        // For example, a stored 2 reads values()[1], the second constant, and anything outside
        // 1..size is rethrown.
        SlotIndicator.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: SlotIndicator) = 4uL

    override fun write(value: SlotIndicator, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
