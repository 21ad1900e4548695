package com.solsalix.call

import uniffi.solsalix_ffi.BridgeCallIceBody
import uniffi.solsalix_ffi.BridgeCallIceCandidate
import uniffi.solsalix_ffi.decodeCallAnswerBody
import uniffi.solsalix_ffi.decodeCallIceBody
import uniffi.solsalix_ffi.decodeCallOfferBody
import uniffi.solsalix_ffi.decodeCallReasonBody
import uniffi.solsalix_ffi.encodeCallAnswerBody
import uniffi.solsalix_ffi.encodeCallIceBody
import uniffi.solsalix_ffi.encodeCallOfferBody
import uniffi.solsalix_ffi.encodeCallReasonBody

/**
 * The signal body codecs of the core. A body the core cannot encode or read gives null, which the
 * owner treats as a transport failure or a discarded signal.
 */
internal class BridgeCallProtocolCodec : CallProtocolCodec {
    override fun encodeOffer(ticket: ByteArray, sdp: String, revision: Int): ByteArray? =
        runCatching { encodeCallOfferBody(ticket, sdp, revision.toUInt()) }.getOrNull()

    override fun decodeOffer(body: ByteArray, revision: Int): CallOfferBody? =
        runCatching { decodeCallOfferBody(body, revision.toUInt()) }.getOrNull()?.let { CallOfferBody(it.grant, it.sdp) }

    override fun encodeAnswer(sdp: String): ByteArray? = runCatching { encodeCallAnswerBody(sdp) }.getOrNull()

    override fun decodeAnswer(body: ByteArray): String? = runCatching { decodeCallAnswerBody(body) }.getOrNull()

    override fun encodeReason(reason: Int): ByteArray = encodeCallReasonBody(reason.toUShort())

    override fun decodeReason(body: ByteArray): Int? = runCatching { decodeCallReasonBody(body) }.getOrNull()?.toInt()

    override fun encodeIce(candidates: List<CallIceCandidate>, endOfCandidates: Boolean): ByteArray? = runCatching {
        encodeCallIceBody(
            BridgeCallIceBody(
                candidates.map { BridgeCallIceCandidate(it.mid, it.mLineIndex.toUInt(), it.candidate) },
                endOfCandidates,
            ),
        )
    }.getOrNull()

    override fun decodeIce(body: ByteArray): CallIceBody? = runCatching { decodeCallIceBody(body) }.getOrNull()?.let { ice ->
        CallIceBody(ice.candidates.map { CallIceCandidate(it.mid, it.mLineIndex.toInt(), it.candidate) }, ice.endOfCandidates)
    }
}
