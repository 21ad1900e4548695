/*
 * Encodes each BridgeScreen constant as one 4-byte Int equal to its ordinal plus one, and decodes
 * that Int back into the constant.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeScreen: FfiConverterRustBuffer<BridgeScreen> {
    override fun read(buf: ByteBuffer) = try {
        // A wire value of 1 maps to index 0; a 0 or any Int past the last constant fails here and
        // is rethrown below.
        BridgeScreen.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeScreen) = 4UL

    override fun write(value: BridgeScreen, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
