package com.solsalix.call

data class CallOfferBody(val ticket: ByteArray, val sdp: String) {
    /**
     * Hashes ticket by content, since a ByteArray hashes by identity.
     */
    override fun hashCode(): Int {
        var result = ticket.contentHashCode()
        result = 31 * result + sdp.hashCode()
        return result
    }
}
