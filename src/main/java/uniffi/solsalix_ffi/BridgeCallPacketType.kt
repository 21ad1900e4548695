/*
 * The kinds of signalling packet that a BridgeCallPacket can carry.
 */
package uniffi.solsalix_ffi

enum class BridgeCallPacketType {
    OFFER,
    RINGING,
    ANSWER,
    ICE,
    DECLINE,
    BUSY,
    CANCEL,
    HANGUP,
    RESTART_REQUEST
    ;
    companion object
}
