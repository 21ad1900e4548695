/*
 * Serializes BridgeDialogAddress as three strings in a fixed order: groupId, peerLo, peerHi. read
 * rebuilds the object by position, so it must take the strings in the same order that write puts
 * them out.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeDialogAddress : FfiConverterRustBuffer<BridgeDialogAddress> {
    override fun read(buf: ByteBuffer): BridgeDialogAddress {
        return BridgeDialogAddress(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The sum of the three string sizes, which must match exactly what write puts into the buffer.
     */
    override fun allocationSize(value: BridgeDialogAddress) = (
            FfiConverterString.allocationSize(value.groupId) + FfiConverterString.allocationSize(
                value.peerLo
            ) + FfiConverterString.allocationSize(value.peerHi)
            )

    override fun write(value: BridgeDialogAddress, buf: ByteBuffer) {
        FfiConverterString.write(value.groupId, buf)
        FfiConverterString.write(value.peerLo, buf)
        FfiConverterString.write(value.peerHi, buf)
    }
}
