/*
 * Encodes a ScreenProtectionState into a buffer as its active flag followed by its platformHint
 * string, and read, write and allocationSize all keep that order and field set.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeScreenProtectionState : FfiConverterRustBuffer<ScreenProtectionState> {
    override fun read(buf: ByteBuffer): ScreenProtectionState {
        // The arguments are decoded in constructor order, so the Boolean must be read before the
        // String.
        return ScreenProtectionState(
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ScreenProtectionState) = (
            FfiConverterBoolean.allocationSize(value.`active`) +
            FfiConverterString.allocationSize(value.`platformHint`)
    )

    override fun write(value: ScreenProtectionState, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`active`, buf)
            FfiConverterString.write(value.`platformHint`, buf)
    }
}
