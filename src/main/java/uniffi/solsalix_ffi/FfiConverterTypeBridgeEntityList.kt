/*
 * Maps BridgeEntityList constants to a 4-byte int holding ordinal plus one and back, so reordering
 * the enum constants changes what every encoded number means.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeEntityList : FfiConverterRustBuffer<BridgeEntityList> {
    override fun read(buf: ByteBuffer) = try {
        BridgeEntityList.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeEntityList) = 4UL

    override fun write(value: BridgeEntityList, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
