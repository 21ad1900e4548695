/*
 * Encodes an InviteQrMatrix as its size, an unsigned Int, followed by the dark flags as a Boolean
 * sequence; read, write and allocationSize all keep that order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeInviteQrMatrix: FfiConverterRustBuffer<InviteQrMatrix> {
    override fun read(buf: ByteBuffer): InviteQrMatrix {
        return InviteQrMatrix(
            FfiConverterUInt.read(buf),
            FfiConverterSequenceBoolean.read(buf),
        )
    }

    /**
     * The byte count is the UInt's size plus the size of the encoded Boolean sequence.
     */
    override fun allocationSize(value: InviteQrMatrix) = (
            FfiConverterUInt.allocationSize(value.size) +
            FfiConverterSequenceBoolean.allocationSize(value.dark)
    )

    override fun write(value: InviteQrMatrix, buf: ByteBuffer) {
        FfiConverterUInt.write(value.size, buf)
        FfiConverterSequenceBoolean.write(value.dark, buf)
    }
}
