/*
 * Passes a WakeAlarmPort across the boundary as a 64-bit handle. A WakeAlarmPortImpl uses its own
 * handle, and any other implementation uses a handleMap entry.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeWakeAlarmPort: FfiConverter<WakeAlarmPort, Long> {
    override fun lower(value: WakeAlarmPort): Long {
        if (value is WakeAlarmPortImpl) {
            return value.uniffiCloneHandle()
        }
        // A Kotlin implementation is stored in handleMap, and the key returned by insert is the
        // value that crosses the boundary.
        return handleMap.insert(value)
    }

    // Handles with the lowest bit clear belong to Rust-side objects; the rest are Kotlin callbacks.
    override fun lift(value: Long): WakeAlarmPort {
        if ((value and 1L) == 0L) {
            return WakeAlarmPortImpl(UniffiWithHandle, value)
        }
        // Lifting takes the entry out of handleMap, so the map no longer holds that object after
        // lift.
        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: WakeAlarmPort) = 8uL

    override fun write(value: WakeAlarmPort, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

    internal val handleMap = UniffiHandleMap<WakeAlarmPort>()
}
