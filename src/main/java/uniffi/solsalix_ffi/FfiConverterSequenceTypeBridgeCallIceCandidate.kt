/*
 * Converts a list of BridgeCallIceCandidate values to and from a byte buffer. The layout is a
 * 4-byte element count followed by each element, encoded in list order by the element converter.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeBridgeCallIceCandidate: FfiConverterRustBuffer<List<BridgeCallIceCandidate>> {
    override fun read(buf: ByteBuffer): List<BridgeCallIceCandidate> {
        val len = buf.getInt()
        return List<BridgeCallIceCandidate>(len) {
            FfiConverterTypeBridgeCallIceCandidate.read(buf)
        }
    }

    override fun allocationSize(value: List<BridgeCallIceCandidate>): ULong {
        // The count prefix is one Int, so an empty list still takes 4 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeBridgeCallIceCandidate.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<BridgeCallIceCandidate>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeBridgeCallIceCandidate.write(it, buf)
        }
    }
}
