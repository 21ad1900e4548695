package uniffi.solsalix_ffi

/**
 * How long a group chat persists.
 */
enum class BridgeGroupLifetime {
    /** 1 day. */    DAYS1,
    /** 2 days. */    DAYS2,
    /** 3 days. */    DAYS3,
    /** 7 days. */    DAYS7,
    /** 30 days. */    DAYS30,
    /**
     * No expiry.
     */
    UNLIMITED;

    /**
     * Ordinals rise with duration, so compareTo puts DAYS1 before UNLIMITED.
     */
    companion object
}
