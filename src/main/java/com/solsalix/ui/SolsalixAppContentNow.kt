/*
 * Waits on the bridge with seen converted to ULong; seen itself is never updated here.
 */
package com.solsalix.ui

import kotlin.jvm.internal.Ref
import uniffi.solsalix_ffi.SolsalixBridge

suspend fun solsalixAppContentNow(bridge: SolsalixBridge, seen: Ref.LongRef): ULong { return bridge.waitVisibleChange(seen.element.toULong(), 800U.toULong()) }
