/*
 * Serializes BridgeDialogChange by chaining other converters: the nested address first, then
 * revision as an unsigned long, then the terminal flag. The address converter takes its three
 * strings from the same buffer before revision is read.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeDialogChange : FfiConverterRustBuffer<BridgeDialogChange> {
    override fun read(buf: ByteBuffer): BridgeDialogChange {
        return BridgeDialogChange(
            FfiConverterTypeBridgeDialogAddress.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: BridgeDialogChange) = (
            FfiConverterTypeBridgeDialogAddress.allocationSize(value.address) + FfiConverterULong.allocationSize(
                value.revision
            ) + FfiConverterBoolean.allocationSize(value.terminal)
            )

    override fun write(value: BridgeDialogChange, buf: ByteBuffer) {
        FfiConverterTypeBridgeDialogAddress.write(value.address, buf)
        // Reordering any write here also means reordering read and the constructor arguments.
        FfiConverterULong.write(value.revision, buf)
        FfiConverterBoolean.write(value.terminal, buf)
    }
}
