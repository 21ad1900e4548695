/*
 * Passes PurchaseDoorHandle objects across the boundary as a 64-bit handle. Lowering uses the
 * object's cloned handle, lifting wraps a received handle in a new object, and buffers carry it as
 * eight bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

internal object FfiConverterTypePurchaseDoorHandle: FfiConverter<PurchaseDoorHandle, Long> {
    override fun lower(value: PurchaseDoorHandle): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): PurchaseDoorHandle {
        return PurchaseDoorHandle(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): PurchaseDoorHandle {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: PurchaseDoorHandle): ULong = 8UL

    override fun write(value: PurchaseDoorHandle, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
