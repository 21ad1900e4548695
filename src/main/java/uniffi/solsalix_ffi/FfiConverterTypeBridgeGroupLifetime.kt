/*
 * Encodes each BridgeGroupLifetime constant as a four-byte integer (its ordinal plus one) and
 * decodes it by subtracting one.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeGroupLifetime: FfiConverterRustBuffer<BridgeGroupLifetime> {
    override fun read(buf: ByteBuffer): BridgeGroupLifetime {
        return try {
            // A tag of 0, or one above the constant count, indexes outside values() and is
            // rethrown as a RuntimeException.
            BridgeGroupLifetime.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: BridgeGroupLifetime) = 4UL

    override fun write(value: BridgeGroupLifetime, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
