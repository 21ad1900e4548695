/*
 * Reads and writes lists of BridgePriorityMonitorRow as a 4-byte count followed by each row's own
 * encoding. allocationSize sums the same parts that write produces.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeBridgePriorityMonitorRow: FfiConverterRustBuffer<List<BridgePriorityMonitorRow>> {
    override fun read(buf: ByteBuffer): List<BridgePriorityMonitorRow> {
        val len = buf.getInt()
        // Each lambda call advances the buffer position, and the List constructor calls it for
        // indices 0 upward, so rows are decoded in their stored order.
        return List<BridgePriorityMonitorRow>(len) {
            FfiConverterTypeBridgePriorityMonitorRow.read(buf)
        }
    }

    override fun allocationSize(value: List<BridgePriorityMonitorRow>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeBridgePriorityMonitorRow.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<BridgePriorityMonitorRow>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeBridgePriorityMonitorRow.write(it, buf)
        }
    }
}
