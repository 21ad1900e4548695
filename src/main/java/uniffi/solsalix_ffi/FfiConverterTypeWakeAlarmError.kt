/*
 * Maps WakeAlarmException to and from a buffer as a 4-byte variant tag. Its one variant,
 * Unavailable, uses tag 1 and carries no fields, so its whole encoding is four bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeWakeAlarmError : FfiConverterRustBuffer<WakeAlarmException> {
    override fun read(buf: ByteBuffer): WakeAlarmException {
        
            // Any tag other than 1, including 0, is rejected with a RuntimeException instead of
            // producing an exception value.
            return when(buf.getInt()) {
            1 -> WakeAlarmException.Unavailable()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: WakeAlarmException): ULong {
        return when(value) {
            is WakeAlarmException.Unavailable -> 4UL
        }
    }

    override fun write(value: WakeAlarmException, buf: ByteBuffer) {
        when(value) {
            is WakeAlarmException.Unavailable -> {
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
