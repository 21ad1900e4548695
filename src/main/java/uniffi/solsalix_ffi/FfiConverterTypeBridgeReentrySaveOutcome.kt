/*
 * Encodes BridgeReentrySaveOutcome as a four-byte tag (ordinal plus one), and the save-result
 * converter uses it for its leading field.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeReentrySaveOutcome: FfiConverterRustBuffer<BridgeReentrySaveOutcome> {
    override fun read(buf: ByteBuffer): BridgeReentrySaveOutcome {
        return try {
            // A tag of 3 selects the third constant, while an unknown tag fails here as a
            // RuntimeException.
            BridgeReentrySaveOutcome.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: BridgeReentrySaveOutcome) = 4UL

    override fun write(value: BridgeReentrySaveOutcome, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
