/*
 * Encodes each BridgeCallOutcome as a single Int holding its ordinal plus one, so the first
 * constant travels as 1, and decodes by subtracting one; a number outside the constants' range
 * becomes a RuntimeException.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallOutcome: FfiConverterRustBuffer<BridgeCallOutcome> {
    override fun read(buf: ByteBuffer) = try {
        BridgeCallOutcome.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BridgeCallOutcome) = 4UL

    override fun write(value: BridgeCallOutcome, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
