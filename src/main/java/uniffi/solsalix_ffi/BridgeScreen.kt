package uniffi.solsalix_ffi

// Screen the shell is on; modals are `BridgeOverlay`.
enum class BridgeScreen {
    MAIN,
    CREATE_GROUP,
    EDIT_GROUP,
    JOIN_GROUP,
    JOIN_CHANNEL,
    GROUP_FEED_OWNER,
    GROUP_FEED_MEMBER,
    CHAT,
    CHANNEL_CHAT,
    SETTINGS,
    ;
    /**
     * Empty companion lets callers attach extension members to BridgeScreen itself.
     */
    companion object
}
