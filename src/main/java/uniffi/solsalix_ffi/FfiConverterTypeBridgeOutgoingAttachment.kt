/*
 * Serializes a BridgeOutgoingAttachment as its path string, an optional display name and the
 * view-only flag, written back to back with no header.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeOutgoingAttachment: FfiConverterRustBuffer<BridgeOutgoingAttachment> {
    override fun read(buf: ByteBuffer): BridgeOutgoingAttachment {
        // Fields must be read in the same order that write puts them, since nothing in the buffer
        // marks where one ends.
        return BridgeOutgoingAttachment(
            path = FfiConverterString.read(buf),
            displayName = FfiConverterOptionalString.read(buf),
            viewOnly = FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: BridgeOutgoingAttachment) = (
            FfiConverterString.allocationSize(value.path) +
            FfiConverterOptionalString.allocationSize(value.displayName) +
            FfiConverterBoolean.allocationSize(value.viewOnly)
    )

    override fun write(value: BridgeOutgoingAttachment, buf: ByteBuffer) {
        FfiConverterString.write(value.path, buf)
        FfiConverterOptionalString.write(value.displayName, buf)
        FfiConverterBoolean.write(value.viewOnly, buf)
    }
}
