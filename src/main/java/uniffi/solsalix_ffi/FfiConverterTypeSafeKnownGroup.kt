/*
 * Serializes a SafeKnownGroup as two strings, id then name, with no tags between them, so read,
 * allocationSize and write must keep that order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSafeKnownGroup: FfiConverterRustBuffer<SafeKnownGroup> {
    override fun read(buf: ByteBuffer): SafeKnownGroup {
        // Both fields are strings, so swapping this order would still decode, but with id and name
        // silently exchanged.
        return SafeKnownGroup(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SafeKnownGroup) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name)
    )

    override fun write(value: SafeKnownGroup, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
    }
}
