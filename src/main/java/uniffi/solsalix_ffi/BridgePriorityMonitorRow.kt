package uniffi.solsalix_ffi

// One priority monitor row.
data class BridgePriorityMonitorRow (
    // Target participant slot.
    var senderSlot: kotlin.UInt,
    // Recipient participant slots.
    var recipientSlots: kotlin.collections.List<kotlin.UInt>,
) {
    /**
     * Data class equality compares recipientSlots element by element, so order and duplicates
     * matter.
     */
    companion object
}
