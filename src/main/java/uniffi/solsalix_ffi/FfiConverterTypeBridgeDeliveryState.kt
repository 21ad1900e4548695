/*
 * Converts BridgeDeliveryState to and from a 4-byte int holding its ordinal plus one, so the first
 * constant travels as 1.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeDeliveryState : FfiConverterRustBuffer<BridgeDeliveryState> {
    override fun read(buf: ByteBuffer) = try {
        BridgeDeliveryState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    /**
     * The size is fixed, because every constant takes only the one int written below.
     */
    override fun allocationSize(value: BridgeDeliveryState) = 4UL

    override fun write(value: BridgeDeliveryState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
