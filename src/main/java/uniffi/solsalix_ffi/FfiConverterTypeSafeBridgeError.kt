package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeBridgeError : FfiConverterRustBuffer<SafeBridgeException> {
    /**
     * Only tag 1, Failure carrying a code string, is known. Any other tag throws rather than being
     * mapped to Failure.
     */
    override fun read(buf: ByteBuffer): SafeBridgeException = when(buf.getInt()) {
        1 -> SafeBridgeException.Failure(
            FfiConverterString.read(buf),
        )
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun allocationSize(value: SafeBridgeException): ULong = when (value) {
        is SafeBridgeException.Failure -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL + (
                FfiConverterString.allocationSize(value.`code`)
            )
        )
        
    }

    /**
     * This writes tag 1, then the code, mirroring read. A new variant needs matching branches in
     * read, write and allocationSize.
     */
    override fun write(value: SafeBridgeException, buf: ByteBuffer) {
        when (value) {
            is SafeBridgeException.Failure -> {
                buf.putInt(1)
                FfiConverterString.write(value.`code`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
