package uniffi.solsalix_ffi

// Voice-call UI intents the native surface emits.
enum class BridgeVoiceCallAction {
    // User confirmed the outgoing call.
    CONFIRM_OUTGOING,
    // User backed out of the outgoing call.
    CANCEL_OUTGOING,
    // User answered an incoming call.
    ANSWER_INCOMING,
    // User dismissed an incoming call without answering.
    DECLINE_INCOMING,
    // User ended the active call.
    END_CURRENT,
    // User toggled the microphone mute.
    TOGGLE_MUTE,
    /**
     * The semicolon ends the constant list; Kotlin requires it before the companion object that
     * follows.
     */
    ;
    companion object
}
