package uniffi.solsalix_ffi

/**
 * The state of the priority messages exchanged with a slot. The wire value is the ordinal + 1.
 */
enum class PriorityIndicator {
    NONE, UNACKED, ACKED;
    companion object
}
