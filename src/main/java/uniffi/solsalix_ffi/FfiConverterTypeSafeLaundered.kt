/*
 * Converts a SafeLaundered record to and from the byte layout of a UniFFI RustBuffer. The read,
 * write and allocationSize methods visit the six fields in the same fixed order: bytes, four
 * string lists, then the reencoded flag. Rust reads the record back in that order.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeSafeLaundered: FfiConverterRustBuffer<SafeLaundered> {
    override fun read(buf: ByteBuffer): SafeLaundered  {
        // Fields go into the constructor by position. The four string lists have the same type, so
        // reading them in the wrong order would silently swap removed, kept, unchecked and
        // warnings.
        return SafeLaundered(
            FfiConverterByteArray.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * This is the sum of each field's encoded size, so the buffer can be sized before write fills
     * it.
     */
    override fun allocationSize(value: SafeLaundered) = (
            FfiConverterByteArray.allocationSize(value.`bytes`) +
            FfiConverterSequenceString.allocationSize(value.`removed`) +
            FfiConverterSequenceString.allocationSize(value.`kept`) +
            FfiConverterSequenceString.allocationSize(value.`unchecked`) +
            FfiConverterSequenceString.allocationSize(value.`warnings`) +
            FfiConverterBoolean.allocationSize(value.`reencoded`)
    )

    /**
     * The order here must match read exactly.
     */
    override fun write(value: SafeLaundered, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`bytes`, buf)
            FfiConverterSequenceString.write(value.`removed`, buf)
            FfiConverterSequenceString.write(value.`kept`, buf)
            FfiConverterSequenceString.write(value.`unchecked`, buf)
            FfiConverterSequenceString.write(value.`warnings`, buf)
            FfiConverterBoolean.write(value.`reencoded`, buf)
    }

}
