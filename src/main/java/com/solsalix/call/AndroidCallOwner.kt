package com.solsalix.call

/**
 * The unsigned view keeps bytes 0 to 255, so -1 becomes "ff" and 10 becomes "0a".
 */
@OptIn(ExperimentalUnsignedTypes::class)
private fun ByteArray.toHexKey(): String = asUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }
