/*
 * Returns the bridge's avatar bytes for a revision's slot index and revision number.
 */
package com.solsalix.ui

import uniffi.solsalix_ffi.BridgeAvatarRevision
import uniffi.solsalix_ffi.SolsalixBridge

suspend fun solsalixAppContentAvatarBytes(bridge: SolsalixBridge, rev: BridgeAvatarRevision): ByteArray { return bridge.avatarBytesOfActiveSlot(rev.slotIndex, rev.revision) }
