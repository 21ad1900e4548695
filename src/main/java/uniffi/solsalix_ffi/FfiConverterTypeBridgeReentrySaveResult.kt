/*
 * Serializes a BridgeReentrySaveResult as the outcome's four-byte tag followed by the full reentry
 * config, reusing the converters for those two types.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeReentrySaveResult: FfiConverterRustBuffer<BridgeReentrySaveResult> {
    override fun read(buf: ByteBuffer): BridgeReentrySaveResult {
        return BridgeReentrySaveResult(
            outcome = FfiConverterTypeBridgeReentrySaveOutcome.read(buf),
            config = FfiConverterTypeBridgeReentryConfig.read(buf),
        )
    }

    /**
     * The size is 4 for the outcome plus whatever the config converter reports for its fields.
     */
    override fun allocationSize(value: BridgeReentrySaveResult) = (
            FfiConverterTypeBridgeReentrySaveOutcome.allocationSize(value.outcome) +
            FfiConverterTypeBridgeReentryConfig.allocationSize(value.config)
    )

    override fun write(value: BridgeReentrySaveResult, buf: ByteBuffer) {
        FfiConverterTypeBridgeReentrySaveOutcome.write(value.outcome, buf)
        FfiConverterTypeBridgeReentryConfig.write(value.config, buf)
    }
}
