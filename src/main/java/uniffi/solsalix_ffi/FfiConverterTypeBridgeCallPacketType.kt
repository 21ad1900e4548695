/*
 * Writes a BridgeCallPacketType as its Int ordinal plus one and reads it back by subtracting one,
 * so values start at 1 on the wire.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallPacketType: FfiConverterRustBuffer<BridgeCallPacketType> {
    override fun read(buf: ByteBuffer) = try {
        // Any value below 1 or above the constant count throws here and is rewrapped below.
        BridgeCallPacketType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeCallPacketType) = 4UL

    override fun write(value: BridgeCallPacketType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
