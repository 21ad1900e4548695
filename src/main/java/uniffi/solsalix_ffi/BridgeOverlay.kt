package uniffi.solsalix_ffi

// Modal layered over the current screen: `NONE` means no overlay
// is visible.
enum class BridgeOverlay {
    /**
     * NONE stands for "no overlay", so an overlay field never needs null for that state.
     */
    NONE,
    ABOUT,
    LEGAL,
    CONSENT_INFO,
    IOS_SCREEN_NOTICE,
    GROUPS_LIST,
    MEMBERSHIP_LIST,
    CHANNELS_LIST,
    REMOVE_GROUP_CONFIRM,
    LEAVE_GROUP_CONFIRM,
    REMOVE_CHANNEL_CONFIRM,
    LEAVE_CHANNEL_CONFIRM,
    INVITE_CODE,
    OWNER_RESTRICTION,
    PRIORITY_LIST,
    PRIORITY_SEND,
    PERSONAL_MUTE,
    SELF_PROFILE_EDIT,
    SELF_AVATAR_EDIT,
    REMOVE_PARTICIPANT_CONFIRM,
    NO_NETWORK,
    ;
    companion object
}
