/*
 * Serializes BridgeDialogSnapshot as an address, a sequence of BridgeDialogMessage values and a
 * revision, in that order. The message list goes through a sequence converter placed between
 * address and revision, so read must finish the whole list before the revision is read.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeDialogSnapshot :
    FfiConverterRustBuffer<BridgeDialogSnapshot> {
    override fun read(buf: ByteBuffer): BridgeDialogSnapshot {
        return BridgeDialogSnapshot(
            FfiConverterTypeBridgeDialogAddress.read(buf),
            FfiConverterSequenceTypeBridgeDialogMessage.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: BridgeDialogSnapshot) = (
            FfiConverterTypeBridgeDialogAddress.allocationSize(value.address) + FfiConverterSequenceTypeBridgeDialogMessage.allocationSize(
                value.messages
            ) + FfiConverterULong.allocationSize(value.revision)
            )

    override fun write(value: BridgeDialogSnapshot, buf: ByteBuffer) {
        FfiConverterTypeBridgeDialogAddress.write(value.address, buf)
        FfiConverterSequenceTypeBridgeDialogMessage.write(value.messages, buf)
        // Revision comes last here, but second in BridgeDialogChange.
        FfiConverterULong.write(value.revision, buf)
    }
}
