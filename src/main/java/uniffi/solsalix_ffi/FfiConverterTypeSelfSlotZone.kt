/*
 * Stores a SelfSlotZone as a 4-byte int equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSelfSlotZone : FfiConverterRustBuffer<SelfSlotZone> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0, a negative value or one past the last constant gives a bad index, which is
        // rethrown as a RuntimeException.
        SelfSlotZone.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: SelfSlotZone) = 4uL

    override fun write(value: SelfSlotZone, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
