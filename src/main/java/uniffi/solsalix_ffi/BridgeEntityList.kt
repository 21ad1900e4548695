package uniffi.solsalix_ffi

/**
 * The local lists of entities an id-keyed lookup can refer to.
 */
enum class BridgeEntityList {
    /** Group conversations. */    GROUPS,
    /** Group memberships of the local user. */    MEMBERSHIP,
    /** Channel conversations. */    CHANNELS;

    /**
     * Empty. Reordering constants changes each ordinal and the entries order.
     */
    companion object
}
