/*
 * Serializes the BridgeCallOwnerEventKind variants as a 4-byte variant tag from 1 to 4, followed
 * by that variant's fields in declaration order. read switches on the tag and rebuilds the variant
 * through the field converters. allocationSize adds the tag to the field sizes so a buffer can be
 * sized in advance. write emits the same tag and fields. The tag numbers and field order must
 * agree across all three methods, or the bytes after a mismatch are read as the wrong fields.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

object FfiConverterTypeBridgeCallOwnerEventKind : FfiConverterRustBuffer<BridgeCallOwnerEventKind>{
    override fun read(buf: ByteBuffer): BridgeCallOwnerEventKind {
        // Tags outside 1 to 4, including 0, fall to the else branch and throw. The arguments below
        // are read in constructor order, so they must follow the write order exactly.
        return when(buf.getInt()) {
            1 -> BridgeCallOwnerEventKind.OutgoingRequested(
                FfiConverterTypeScopedCallHostPort.read(buf),
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
            )
            // IncomingSignal carries a nested BridgeCallPacket, whose converter consumes all of
            // its own fields before the peer name is read.
            2 -> BridgeCallOwnerEventKind.IncomingSignal(
                FfiConverterTypeScopedCallHostPort.read(buf),
                FfiConverterTypeBridgeCallPacket.read(buf),
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
            )
            3 -> BridgeCallOwnerEventKind.ScopeDestroyed(
                FfiConverterTypeScopedCallHostPort.read(buf),
            )
            4 -> BridgeCallOwnerEventKind.UserAction(
                FfiConverterTypeBridgeCallOwnerAction.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The when has no else branch, so it must cover every variant, and a new variant needs its own
     * size branch here. For UserAction the size is 4 for the tag plus 4 for the action, 8 bytes in
     * all.
     */
    override fun allocationSize(value: BridgeCallOwnerEventKind) = when(value) {
        is BridgeCallOwnerEventKind.OutgoingRequested -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                    4UL
                            + FfiConverterTypeScopedCallHostPort.allocationSize(value.scope)
                            + FfiConverterString.allocationSize(value.peerName)
                            + FfiConverterOptionalString.allocationSize(value.originDiagnosticContext)
                    )
        }
        is BridgeCallOwnerEventKind.IncomingSignal -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                    4UL
                            + FfiConverterTypeScopedCallHostPort.allocationSize(value.scope)
                            + FfiConverterTypeBridgeCallPacket.allocationSize(value.packet)
                            + FfiConverterString.allocationSize(value.peerName)
                            + FfiConverterBoolean.allocationSize(value.incomingWinsSimultaneousCall)
                    )
        }
        is BridgeCallOwnerEventKind.ScopeDestroyed -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                    4UL
                            + FfiConverterTypeScopedCallHostPort.allocationSize(value.scope)
                    )
        }
        is BridgeCallOwnerEventKind.UserAction -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                    4UL
                            + FfiConverterTypeBridgeCallOwnerAction.allocationSize(value.v1)
                    )
        }
    }

    /**
     * Each branch writes the tag that read expects, then the fields in the same sequence. The
     * buffer needs room for allocationSize(value) bytes beyond its position.
     */
    override fun write(value: BridgeCallOwnerEventKind, buf: ByteBuffer) {
        when(value) {
            is BridgeCallOwnerEventKind.OutgoingRequested -> {
                buf.putInt(1)
                FfiConverterTypeScopedCallHostPort.write(value.scope, buf)
                FfiConverterString.write(value.peerName, buf)
                FfiConverterOptionalString.write(value.originDiagnosticContext, buf)
            }
            is BridgeCallOwnerEventKind.IncomingSignal -> {
                buf.putInt(2)
                FfiConverterTypeScopedCallHostPort.write(value.scope, buf)
                FfiConverterTypeBridgeCallPacket.write(value.packet, buf)
                FfiConverterString.write(value.peerName, buf)
                FfiConverterBoolean.write(value.incomingWinsSimultaneousCall, buf)
            }
            is BridgeCallOwnerEventKind.ScopeDestroyed -> {
                buf.putInt(3)
                FfiConverterTypeScopedCallHostPort.write(value.scope, buf)
            }
            is BridgeCallOwnerEventKind.UserAction -> {
                buf.putInt(4)
                FfiConverterTypeBridgeCallOwnerAction.write(value.v1, buf)
            }
        }
    }
}
