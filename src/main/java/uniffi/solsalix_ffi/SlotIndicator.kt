package uniffi.solsalix_ffi

/**
 * The unread mark on a slot. The wire value is the ordinal + 1.
 */
enum class SlotIndicator {
    NONE, REGULAR, PRIORITY;
    companion object
}
