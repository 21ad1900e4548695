/*
 * Moves lists of BridgeOutgoingAttachment across a byte buffer. Write puts the Int size and then
 * each attachment, read takes the size and decodes that many attachments, and allocationSize
 * predicts write's byte count.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeBridgeOutgoingAttachment: FfiConverterRustBuffer<List<BridgeOutgoingAttachment>> {
    override fun read(buf: ByteBuffer): List<BridgeOutgoingAttachment> {
        val len = buf.getInt()
        return List<BridgeOutgoingAttachment>(len) {
            FfiConverterTypeBridgeOutgoingAttachment.read(buf)
        }
    }

    override fun allocationSize(value: List<BridgeOutgoingAttachment>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeBridgeOutgoingAttachment.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<BridgeOutgoingAttachment>, buf: ByteBuffer) {
        // The count goes first so read knows how many elements follow.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeBridgeOutgoingAttachment.write(it, buf)
        }
    }
}
