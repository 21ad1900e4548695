/*
 * Converts call enums between the domain model and the UniFFI-generated bridge types. Packet types
 * map in both directions, while owner actions map only from bridge to domain. Each when has no
 * else branch, so adding a constant to a source enum stops compilation until its mapping is added.
 * Every constant maps to the constant of the same name, so converting a packet type to the bridge
 * form and back returns the original.
 */
package com.solsalix.call

import uniffi.solsalix_ffi.BridgeCallOwnerAction
import uniffi.solsalix_ffi.BridgeCallPacketType

/**
 * Used by BridgeCallHostPort.send to fill packetType when building the outgoing BridgeCallSignal.
 */
internal fun CallPacketType.toFfi(): BridgeCallPacketType = when (this) {
    CallPacketType.OFFER -> BridgeCallPacketType.OFFER
    CallPacketType.RINGING -> BridgeCallPacketType.RINGING
    CallPacketType.ANSWER -> BridgeCallPacketType.ANSWER
    CallPacketType.ICE -> BridgeCallPacketType.ICE
    CallPacketType.DECLINE -> BridgeCallPacketType.DECLINE
    CallPacketType.BUSY -> BridgeCallPacketType.BUSY
    CallPacketType.CANCEL -> BridgeCallPacketType.CANCEL
    CallPacketType.HANGUP -> BridgeCallPacketType.HANGUP
    CallPacketType.RESTART_REQUEST -> BridgeCallPacketType.RESTART_REQUEST
}

/**
 * Inverse of toFfi, for packet types that arrive from the bridge.
 */
internal fun BridgeCallPacketType.toDomain(): CallPacketType = when (this) {
    BridgeCallPacketType.OFFER -> CallPacketType.OFFER
    BridgeCallPacketType.RINGING -> CallPacketType.RINGING
    BridgeCallPacketType.ANSWER -> CallPacketType.ANSWER
    BridgeCallPacketType.ICE -> CallPacketType.ICE
    BridgeCallPacketType.DECLINE -> CallPacketType.DECLINE
    BridgeCallPacketType.BUSY -> CallPacketType.BUSY
    BridgeCallPacketType.CANCEL -> CallPacketType.CANCEL
    BridgeCallPacketType.HANGUP -> CallPacketType.HANGUP
    BridgeCallPacketType.RESTART_REQUEST -> CallPacketType.RESTART_REQUEST
}

/**
 * Turns each of the bridge's six owner actions into the domain action of the same name.
 */
internal fun BridgeCallOwnerAction.toDomain(): CallOwnerAction = when (this) {
    BridgeCallOwnerAction.CONFIRM_OUTGOING -> CallOwnerAction.CONFIRM_OUTGOING
    BridgeCallOwnerAction.CANCEL_OUTGOING -> CallOwnerAction.CANCEL_OUTGOING
    BridgeCallOwnerAction.ANSWER_INCOMING -> CallOwnerAction.ANSWER_INCOMING
    BridgeCallOwnerAction.DECLINE_INCOMING -> CallOwnerAction.DECLINE_INCOMING
    BridgeCallOwnerAction.END_CURRENT -> CallOwnerAction.END_CURRENT
    BridgeCallOwnerAction.TOGGLE_MUTE -> CallOwnerAction.TOGGLE_MUTE
}
