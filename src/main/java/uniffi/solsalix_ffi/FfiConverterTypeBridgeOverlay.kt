/*
 * Converts BridgeOverlay to and from a four-byte integer tag, writing the ordinal plus one and
 * reading the tag minus one as an index into values().
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeOverlay: FfiConverterRustBuffer<BridgeOverlay> {
    override fun read(buf: ByteBuffer): BridgeOverlay {
        return try {
            BridgeOverlay.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: BridgeOverlay) = 4UL

    override fun write(value: BridgeOverlay, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
