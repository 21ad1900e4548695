package com.solsalix.call

/** Исходящий сигнал звонка. */
data class CallSignal(
    val type: CallPacketType,
    val callId: ByteArray,
    val directionSequence: Long,
    val revision: Int,
    val body: ByteArray,
)
