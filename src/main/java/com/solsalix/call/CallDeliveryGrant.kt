/*
 * Holds opaque delivery bytes with a remaining time in milliseconds.
 */
package com.solsalix.call

data class CallDeliveryGrant(
    val opaque: ByteArray,
    val remainingMillis: Long,
)
