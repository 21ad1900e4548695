/*
 * Reads and writes BridgeOfflineNotice as a four-byte integer tag equal to the ordinal plus one,
 * so reordering the enum's constants changes every tag.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeOfflineNotice: FfiConverterRustBuffer<BridgeOfflineNotice> {
    override fun read(buf: ByteBuffer): BridgeOfflineNotice {
        return try {
            BridgeOfflineNotice.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: BridgeOfflineNotice) = 4UL

    override fun write(value: BridgeOfflineNotice, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
