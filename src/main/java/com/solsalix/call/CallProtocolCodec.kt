/*
 * Converts call signal bodies between bytes and typed values for offers, answers, reasons and ICE
 * candidates. A null return marks a body that could not be encoded or decoded. Only encodeReason
 * cannot fail this way.
 */
package com.solsalix.call

/**
 * Кодек тел сигналов звонка.
 */
interface CallProtocolCodec {
    fun encodeOffer(
        ticket: ByteArray,
        sdp: String,
        revision: Int,
    ): ByteArray?

    fun decodeOffer(
        body: ByteArray,
        revision: Int,
    ): CallOfferBody?

    fun encodeAnswer(sdp: String): ByteArray?

    fun decodeAnswer(body: ByteArray): String?

    fun encodeReason(reason: Int): ByteArray

    fun decodeReason(body: ByteArray): Int?

    fun encodeIce(
        candidates: List<CallIceCandidate>,
        endOfCandidates: Boolean,
    ): ByteArray?

    fun decodeIce(body: ByteArray): CallIceBody?
}
