/*
 * Encodes a BridgeCallObservation as a 4-byte Int that holds its ordinal plus one, which is why
 * allocationSize is a constant 4.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallObservation : FfiConverterRustBuffer<BridgeCallObservation> {
    override fun read(buf: ByteBuffer) =
        try {
            // A wire value of 1 maps to the first constant; 0, a negative value or any number
            // above the constant count falls outside values() and is rethrown as a
            // RuntimeException.
            BridgeCallObservation.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(value: BridgeCallObservation) = 4UL

    override fun write(
        value: BridgeCallObservation,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.ordinal + 1)
    }
}
