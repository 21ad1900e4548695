/*
 * Writes a LocaleInfo as two consecutive strings, tag then name, and reads them back in that same
 * order into the constructor.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeLocaleInfo: FfiConverterRustBuffer<LocaleInfo> {
    override fun read(buf: ByteBuffer): LocaleInfo {
        return LocaleInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: LocaleInfo) = (
            FfiConverterString.allocationSize(value.tag) +
            FfiConverterString.allocationSize(value.name)
    )

    /**
     * Both fields are strings, so swapping these writes would still decode without error, but with
     * tag and name exchanged.
     */
    override fun write(value: LocaleInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.tag, buf)
        FfiConverterString.write(value.name, buf)
    }
}
