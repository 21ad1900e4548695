/*
 * Moves a SafeDeviceTransfer across the boundary as one Long. lower takes it from
 * uniffiCloneHandle, lift wraps a Long in a new object, and read and write carry it as eight
 * buffer bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeDeviceTransfer: FfiConverter<SafeDeviceTransfer, Long> {
    override fun lower(value: SafeDeviceTransfer): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): SafeDeviceTransfer {
        return SafeDeviceTransfer(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SafeDeviceTransfer {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: SafeDeviceTransfer) = 8UL

    override fun write(value: SafeDeviceTransfer, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
