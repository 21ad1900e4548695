/*
 * Mutable data class for one call signalling packet, holding its type, identifiers, sequence and
 * revision counters, and body bytes.
 */
package uniffi.solsalix_ffi

data class BridgeCallPacket(
    var packetType: BridgeCallPacketType,
    var callId: ByteArray,
    var targetPid: ByteArray, 
    var directionSequence: ULong, 
    var negotiationRevision: UInt, 
    var body: ByteArray, 
)
{
    companion object
}
