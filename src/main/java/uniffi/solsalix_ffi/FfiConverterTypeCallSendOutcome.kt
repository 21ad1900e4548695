package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeCallSendOutcome : FfiConverterRustBuffer<CallSendOutcome> {
    override fun read(buf: ByteBuffer): CallSendOutcome {
        // Tags here are the fixed numbers 1 to 3, not ordinals. Only RetryLater has a payload,
        // read straight after its tag.
        return when(buf.getInt()) {
            1 -> CallSendOutcome.Accepted
            2 -> CallSendOutcome.RetryLater(
                FfiConverterULong.read(buf),
                )
            3 -> CallSendOutcome.Rejected
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Accepted and Rejected take just the 4-byte tag, while RetryLater adds the size of its ULong.
     */
    override fun allocationSize(value: CallSendOutcome) = when(value) {
        is CallSendOutcome.Accepted -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            )
        is CallSendOutcome.RetryLater -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            + FfiConverterULong.allocationSize(value.retryAfterMillis)
            )
        is CallSendOutcome.Rejected -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL
            )
    }

    override fun write(value: CallSendOutcome, buf: ByteBuffer) {
        when(value) {
            is CallSendOutcome.Accepted -> {
                buf.putInt(1)
                Unit
            }
            is CallSendOutcome.RetryLater -> {
                // These tag numbers must match read; changing one here alone misreads every later
                // field.
                buf.putInt(2)
                FfiConverterULong.write(value.retryAfterMillis, buf)
                Unit
            }
            is CallSendOutcome.Rejected -> {
                buf.putInt(3)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
