/*
 * Encodes a list of BridgeDialogChange values as an Int count followed by each element in order,
 * and decodes the same layout. Read consumes the elements in the order write produced them.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeBridgeDialogChange: FfiConverterRustBuffer<List<BridgeDialogChange>> {
    override fun read(buf: ByteBuffer): List<BridgeDialogChange> {
        val len = buf.getInt()
        // A negative count read from the buffer makes the List constructor throw.
        return List<BridgeDialogChange>(len) {
            FfiConverterTypeBridgeDialogChange.read(buf)
        }
    }

    override fun allocationSize(value: List<BridgeDialogChange>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.sumOf { FfiConverterTypeBridgeDialogChange.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<BridgeDialogChange>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeBridgeDialogChange.write(it, buf)
        }
    }
}
