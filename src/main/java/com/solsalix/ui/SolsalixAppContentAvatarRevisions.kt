/*
 * Lists the active entity's avatar revisions by delegating straight to the bridge.
 */
package com.solsalix.ui

import uniffi.solsalix_ffi.BridgeAvatarRevision
import uniffi.solsalix_ffi.SolsalixBridge

suspend fun solsalixAppContentAvatarRevisions(bridge: SolsalixBridge): List<BridgeAvatarRevision> { return bridge.avatarRevisionsOfActiveEntity() }
