/*
 * Maps BridgeJoinKind constants to a four-byte integer tag and back, writing the ordinal plus one.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeJoinKind: FfiConverterRustBuffer<BridgeJoinKind> {
    override fun read(buf: ByteBuffer): BridgeJoinKind {
        return try {
            BridgeJoinKind.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    /**
     * Every constant costs exactly the four bytes of its Int tag, so the size ignores the value.
     */
    override fun allocationSize(value: BridgeJoinKind) = 4UL

    override fun write(value: BridgeJoinKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
