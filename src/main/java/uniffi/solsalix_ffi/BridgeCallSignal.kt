/*
 * Holds one call packet: type, call id bytes, sequence, revision and body bytes.
 */
package uniffi.solsalix_ffi

data class BridgeCallSignal (
    var `packetType`: BridgeCallPacketType, 
    var `callId`: kotlin.ByteArray, 
    var `directionSequence`: kotlin.ULong, 
    var `negotiationRevision`: kotlin.UInt, 
    var `body`: kotlin.ByteArray
) {
    companion object
}
