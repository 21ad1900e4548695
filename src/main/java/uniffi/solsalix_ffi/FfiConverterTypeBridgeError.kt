/*
 * Converts BridgeError values to and from a four-byte integer tag equal to the constant's ordinal
 * plus one, so the first constant travels as 1.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeError: FfiConverterRustBuffer<BridgeError> {
    override fun read(buf: ByteBuffer): BridgeError {
        return try {
            BridgeError.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: BridgeError) = 4UL

    override fun write(value: BridgeError, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
