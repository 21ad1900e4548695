@file:JvmName("SolsalixConnectionServiceKt")

package com.solsalix.call

/**
 * Two lowercase digits per byte, so bytes 0x0a and -1 give "0aff".
 */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
