/*
 * Serializes BridgeDialogWindow as firstIndex (unsigned int), revision (unsigned long) and then
 * the message sequence, all in the same buffer.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeDialogWindow :
    FfiConverterRustBuffer<BridgeDialogWindow> {
    /**
     * The two scalar fields are read before the list, mirroring write, and their order must stay
     * aligned with the constructor's parameter order.
     */
    override fun read(buf: ByteBuffer): BridgeDialogWindow {
        return BridgeDialogWindow(
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterSequenceTypeBridgeDialogMessage.read(buf),
        )
    }

    override fun allocationSize(value: BridgeDialogWindow) = (
            FfiConverterUInt.allocationSize(value.firstIndex) + FfiConverterULong.allocationSize(
                value.revision
            ) + FfiConverterSequenceTypeBridgeDialogMessage.allocationSize(value.messages)
            )

    override fun write(value: BridgeDialogWindow, buf: ByteBuffer) {
        FfiConverterUInt.write(value.firstIndex, buf)
        FfiConverterULong.write(value.revision, buf)
        FfiConverterSequenceTypeBridgeDialogMessage.write(value.messages, buf)
    }
}
