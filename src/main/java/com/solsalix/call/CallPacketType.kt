/*
 * Maps each call signal type to its integer wire code.
 */
package com.solsalix.call

/** Типы сигналов звонков. */
enum class CallPacketType(val wireCode: Int) {
    OFFER(0x01),
    RINGING(0x02),
    ANSWER(0x03),
    ICE(0x04),
    DECLINE(0x05),
    BUSY(0x06),
    CANCEL(0x07),
    HANGUP(0x08),
    RESTART_REQUEST(0x09),
    ;

    companion object {
        /**
         * Does a linear search over the values; an unknown code such as 0 or 0x0A throws
         * IllegalStateException instead of returning null.
         */
        fun fromWireCode(code: Int): CallPacketType =
            values().firstOrNull { it.wireCode == code }
                ?: error("Unsupported call packet type")
    }
}
