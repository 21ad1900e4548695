package uniffi.solsalix_ffi

/**
 * Which part of the own slot was long-tapped. The wire value is the ordinal + 1.
 */
enum class SelfSlotZone {
    AVATAR, NAME;
    companion object
}
