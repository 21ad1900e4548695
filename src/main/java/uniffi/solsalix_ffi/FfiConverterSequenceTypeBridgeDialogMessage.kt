/*
 * Serializes BridgeDialogMessage lists into a byte buffer as a count followed by the elements, and
 * rebuilds them from that layout.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeBridgeDialogMessage: FfiConverterRustBuffer<List<BridgeDialogMessage>> {
    override fun read(buf: ByteBuffer): List<BridgeDialogMessage> {
        val len = buf.getInt()
        return List<BridgeDialogMessage>(len) {
            FfiConverterTypeBridgeDialogMessage.read(buf)
        }
    }

    override fun allocationSize(value: List<BridgeDialogMessage>): ULong {
        val sizeForLength = 4UL
        // The total must equal the bytes write emits: for example, two items of 10 bytes each give
        // 4 + 20 = 24.
        val sizeForItems = value.sumOf { FfiConverterTypeBridgeDialogMessage.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<BridgeDialogMessage>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeBridgeDialogMessage.write(it, buf)
        }
    }
}
