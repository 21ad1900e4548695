/*
 * Serializes a BridgeReentryConfig as five fields in a fixed order: the enabled and configured
 * flags, startClicks, the numbers byte array, then endClicks.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeBridgeReentryConfig: FfiConverterRustBuffer<BridgeReentryConfig> {
    override fun read(buf: ByteBuffer): BridgeReentryConfig {
        // read, allocationSize and write list the fields in the same order, and moving one in any
        // of them misaligns every later field.
        return BridgeReentryConfig(
            enabled = FfiConverterBoolean.read(buf),
            configured = FfiConverterBoolean.read(buf),
            startClicks = FfiConverterUByte.read(buf),
            numbers = FfiConverterByteArray.read(buf),
            endClicks = FfiConverterUByte.read(buf),
        )
    }

    override fun allocationSize(value: BridgeReentryConfig) = (
            FfiConverterBoolean.allocationSize(value.enabled) +
            FfiConverterBoolean.allocationSize(value.configured) +
            FfiConverterUByte.allocationSize(value.startClicks) +
            FfiConverterByteArray.allocationSize(value.numbers) +
            FfiConverterUByte.allocationSize(value.endClicks)
    )

    /**
     * numbers is the only field whose length depends on the value, so its size decides where
     * endClicks lands.
     */
    override fun write(value: BridgeReentryConfig, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.enabled, buf)
        FfiConverterBoolean.write(value.configured, buf)
        FfiConverterUByte.write(value.startClicks, buf)
        FfiConverterByteArray.write(value.numbers, buf)
        FfiConverterUByte.write(value.endClicks, buf)
    }
}
