/*
 * Converts a BridgeCallOwnerEvent to and from a buffer as its ULong sequence followed by its event
 * kind, each handled by that field's own converter.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallOwnerEvent : FfiConverterRustBuffer<BridgeCallOwnerEvent> {
    override fun read(buf: ByteBuffer): BridgeCallOwnerEvent {
        return BridgeCallOwnerEvent(
            FfiConverterULong.read(buf),
            FfiConverterTypeBridgeCallOwnerEventKind.read(buf),
        )
    }

    override fun allocationSize(value: BridgeCallOwnerEvent) = (
            FfiConverterULong.allocationSize(value.sequence)
                    + FfiConverterTypeBridgeCallOwnerEventKind.allocationSize(value.event)
            )

    /**
     * Fields are written in the same order read consumes them; swapping them would misalign every
     * byte that follows.
     */
    override fun write(value: BridgeCallOwnerEvent, buf: ByteBuffer) {
        FfiConverterULong.write(value.sequence, buf)
        FfiConverterTypeBridgeCallOwnerEventKind.write(value.event, buf)
    }
}
