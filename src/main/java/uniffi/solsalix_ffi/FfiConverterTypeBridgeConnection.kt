/*
 * Maps each BridgeConnection constant to a 4-byte int, its ordinal plus one, and back again.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeConnection : FfiConverterRustBuffer<BridgeConnection> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0 gives index -1, which is caught below, as is any number past the last
        // constant.
        BridgeConnection.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeConnection) = 4UL

    override fun write(value: BridgeConnection, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
