package com.solsalix.call

/** Lowercase hex token form of a 16-byte call id. */
object CallIdToken {
    const val BYTE_COUNT = 16

    /**
     * Accepts either letter case, while format always yields lowercase; compare through matches.
     */
    fun isValid(value: String?): Boolean =
        value != null &&
            value.length == BYTE_COUNT * 2 &&
            value.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }

    fun format(value: ByteArray): String {
        // Any length other than 16 throws IllegalArgumentException.
        require(value.size == BYTE_COUNT)
        // toUByte keeps bytes above 0x7F from printing as negative hex; -1 becomes "ff".
        return value.joinToString(separator = "") { it.toUByte().toString(16).padStart(2, '0') }
    }

    /** Compares a token with a call id, ignoring the token's letter case. */
    fun matches(token: String?, callId: ByteArray?): Boolean =
        isValid(token) && callId?.size == BYTE_COUNT && format(callId) == token!!.lowercase()
}
