/*
 * Writes a BridgeTransferState as a 4-byte Int holding its ordinal plus one, and reads such an Int
 * back into the matching constant.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeTransferState: FfiConverterRustBuffer<BridgeTransferState> {
    override fun read(buf: ByteBuffer) = try {
        BridgeTransferState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    /**
     * The size is fixed because every constant takes exactly the 4 bytes of one Int.
     */
    override fun allocationSize(value: BridgeTransferState) = 4UL

    override fun write(value: BridgeTransferState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
