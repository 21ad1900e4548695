/*
 * Serializes BridgeTurnCredentials field by field: the url list, username, password and expiresAt,
 * each handed to its own converter. read, allocationSize and write must keep this same field
 * order, or each later field would be decoded from the wrong bytes.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeTurnCredentials: FfiConverterRustBuffer<BridgeTurnCredentials> {
    override fun read(buf: ByteBuffer): BridgeTurnCredentials {
        return BridgeTurnCredentials(
            FfiConverterSequenceString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * The buffer size is the sum of the four fields' encoded sizes.
     */
    override fun allocationSize(value: BridgeTurnCredentials) = (
            FfiConverterSequenceString.allocationSize(value.urls) +
            FfiConverterString.allocationSize(value.username) +
            FfiConverterString.allocationSize(value.password) +
            FfiConverterULong.allocationSize(value.expiresAt)
    )

    override fun write(value: BridgeTurnCredentials, buf: ByteBuffer) {
        FfiConverterSequenceString.write(value.urls, buf)
        FfiConverterString.write(value.username, buf)
        FfiConverterString.write(value.password, buf)
        FfiConverterULong.write(value.expiresAt, buf)
    }
}
