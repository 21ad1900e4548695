/*
 * Pairs an offer ticket with its SDP. Equality and hashing compare ticket bytes by content,
 * because data-class defaults compare arrays by reference.
 */
package com.solsalix.call

data class CallOfferBody(val ticket: ByteArray, val sdp: String) {
    override fun hashCode(): Int {
        var result = ticket.contentHashCode()
        result = 31 * result + sdp.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallOfferBody) return false
        return ticket.contentEquals(other.ticket) && sdp == other.sdp
    }
}
