package uniffi.solsalix_ffi

/**
 * One slot of the active group as the core sees it.
 */
data class ParticipantView (
      var `slotIndex`: UByte
    , var `displayName`: String?
    , var `isOccupied`: Boolean
    , var `isSelf`: Boolean
    , var `indicator`: SlotIndicator
    , var `priorityIndicator`: PriorityIndicator
    , var `noteAvailable`: Boolean
    , var `unreadCount`: UInt
    , var `priorityUnacked`: UInt
    , var `priorityAcked`: UInt
) {
    companion object
}
