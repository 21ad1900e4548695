/*
 * Lists the call, service and process observations that can be reported, from a request being made
 * through to crashes and ANRs.
 */
package uniffi.solsalix_ffi

enum class BridgeCallObservation {
    
    OUTGOING_REQUESTED,
    INCOMING_RECEIVED,
    INCOMING_PRESENTED,
    ANSWER_REQUESTED,
    LOCAL_DESCRIPTION_SET,
    REMOTE_DESCRIPTION_SET,
    ICE_CONNECTED,
    ICE_DISCONNECTED,
    AUDIO_FOCUS_GRANTED,
    AUDIO_FOCUS_LOST,
    ACTIVE,
    ENDED,
    FAILED,
    FGS_STARTED,
    FGS_STOPPED,
    PLATFORM_FAILED,
    PROCESS_STARTED,
    MESSAGE_SERVICE_STARTED,
    MESSAGE_SERVICE_STOPPED,
    PROCESS_CRASH,
    PROCESS_ANR,
    PROCESS_NATIVE_CRASH;
    companion object
}
