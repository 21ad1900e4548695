/*
 * Carries SolsalixBridge objects as a Long handle: read takes 8 bytes and lifts them into a new
 * SolsalixBridge via UniffiWithHandle, while write lowers the object and stores the resulting
 * Long.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSolsalixBridge: FfiConverter<SolsalixBridge, Long> {
    override fun lift(value: Long): SolsalixBridge {
        return SolsalixBridge(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SolsalixBridge {
        return lift(buf.getLong())
    }

    override fun lower(value: SolsalixBridge): Long {
        return value.uniffiCloneHandle()
    }

    /**
     * write goes through lower, so a buffered object gets its handle from uniffiCloneHandle, just
     * like a direct lower call.
     */
    override fun write(value: SolsalixBridge, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }

    override fun allocationSize(value: SolsalixBridge) = 8UL
}
