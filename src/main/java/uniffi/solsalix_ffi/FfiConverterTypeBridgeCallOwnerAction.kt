/*
 * Maps BridgeCallOwnerAction to a 4-byte Int equal to its ordinal plus one and back, so reordering
 * the enum constants changes the wire values.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallOwnerAction: FfiConverterRustBuffer<BridgeCallOwnerAction> {
    override fun read(buf: ByteBuffer) = try {
        // A wire value of 0 gives index -1 and also lands in the catch below.
        BridgeCallOwnerAction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeCallOwnerAction) = 4UL

    override fun write(value: BridgeCallOwnerAction, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
