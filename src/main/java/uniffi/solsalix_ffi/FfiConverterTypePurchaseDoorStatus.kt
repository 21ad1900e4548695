/*
 * Encodes PurchaseDoorStatus as the configured and open booleans followed by waitMs as an unsigned
 * long. Each field goes through its own converter, in a fixed order shared by read, allocationSize
 * and write.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

internal object FfiConverterTypePurchaseDoorStatus: FfiConverterRustBuffer<PurchaseDoorStatus> {
    override fun read(buf: ByteBuffer): PurchaseDoorStatus {
        return PurchaseDoorStatus(
            configured = FfiConverterBoolean.read(buf),
            open = FfiConverterBoolean.read(buf),
            waitMs = FfiConverterULong.read(buf),
        )
    }

    /**
     * The size is the sum of the three field sizes, so it follows whatever each field converter
     * reserves.
     */
    override fun allocationSize(value: PurchaseDoorStatus): ULong = (
        FfiConverterBoolean.allocationSize(value.`configured`) +
        FfiConverterBoolean.allocationSize(value.`open`) +
        FfiConverterULong.allocationSize(value.`waitMs`)
    )

    override fun write(value: PurchaseDoorStatus, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`configured`, buf)
        FfiConverterBoolean.write(value.`open`, buf)
        FfiConverterULong.write(value.`waitMs`, buf)
    }
}
