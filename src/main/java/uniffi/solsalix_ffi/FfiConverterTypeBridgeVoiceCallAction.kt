/*
 * Maps each BridgeVoiceCallAction to a 4-byte Int equal to its ordinal plus one, and back again.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeVoiceCallAction: FfiConverterRustBuffer<BridgeVoiceCallAction> {
    override fun read(buf: ByteBuffer) = try {
        // For example, a read Int of 2 yields the second constant, while 0 gives index -1 and ends
        // in the RuntimeException below.
        BridgeVoiceCallAction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeVoiceCallAction) = 4UL

    override fun write(value: BridgeVoiceCallAction, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
