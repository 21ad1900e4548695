/*
 * Carries one snapshot of the UI state as a data class of mutable properties, so equals, hashCode,
 * toString and copy are all derived from every constructor property. Counts, slots and times use
 * unsigned types, and nullable fields allow a value to be absent. prioritySelectedSlots is a
 * ByteArray, so the derived equals and hashCode compare it by identity, not by contents: two
 * states holding equal slot bytes in distinct arrays compare unequal. copy is shallow, so a copied
 * state shares its lists and that array with the source, and any var can still be reassigned after
 * construction.
 */
package uniffi.solsalix_ffi

/**
 * The whole UI state the core hands out; fields are in wire order.
 */
data class BridgeAppState (
      var `screen`: BridgeScreen
    , var `overlay`: BridgeOverlay
    , var `previousOverlay`: BridgeOverlay?
    , var `ownerRestrictionSlot`: UByte?
    , var `menuOpen`: Boolean
    , var `consentGiven`: Boolean
    , var `groupsCount`: UInt
    , var `membershipCount`: UInt
    , var `channelsCount`: UInt
    , var `groupsList`: List<String>
    , var `membershipList`: List<String>
    , var `channelsList`: List<String>
    , var `groupsRegularUnread`: List<Boolean>
    , var `groupsPriorityUnread`: List<Boolean>
    , var `membershipRegularUnread`: List<Boolean>
    , var `membershipPriorityUnread`: List<Boolean>
    , var `channelsRegularUnread`: List<Boolean>
    , var `channelsPriorityUnread`: List<Boolean>
    , var `notifyGroupsRegular`: Boolean
    , var `notifyGroupsPriority`: Boolean
    , var `notifyMembershipRegular`: Boolean
    , var `notifyMembershipPriority`: Boolean
    , var `notifyChannelsRegular`: Boolean
    , var `notifyChannelsPriority`: Boolean
    , var `notifyGlobalRegular`: Boolean
    , var `notifyGlobalPriority`: Boolean
    , var `unreadRegularTotal`: UInt
    , var `unreadPriorityTotal`: UInt
    , var `arrivedRegular`: ULong
    , var `arrivedPriority`: ULong
    , var `activeList`: BridgeEntityList?
    , var `activeIndex`: UInt?
    , var `settingsDeleteKeyEnabled`: Boolean
    , var `settingsScreenProtectionDisabled`: Boolean
    , var `locale`: String
    , var `createGroupName`: String
    , var `createGroupSize`: UByte
    , var `createGroupSizeMax`: UByte
    , var `createGroupSeats`: UByte
    , var `createGroupLifetime`: BridgeGroupLifetime
    , var `createGroupExpiresAt`: ULong?
    , var `inviteCode`: String?
    , var `inviteIsChannel`: Boolean
    , var `priorityCount`: UByte
    , var `priorityAllActive`: Boolean
    , var `prioritySelectedSlots`: ByteArray
    , var `priorityDraft`: String?
    , var `priorityFiles`: List<String>
    , var `priorityMonitorRows`: List<BridgePriorityMonitorRow>
    , var `restrictionBlockPlain`: Boolean
    , var `restrictionBlockPriority`: Boolean
    , var `restrictionBlockForMe`: Boolean
    , var `restrictionBlockForAll`: Boolean
    , var `activeGroupName`: String?
    , var `joinKind`: BridgeJoinKind
    , var `dialogPeerSlot`: UByte?
    , var `dialogPeerName`: String?
    , var `chatExpanded`: List<UInt>
    , var `chatSelection`: List<UInt>
    , var `chatSelectionConfirming`: Boolean
    , var `chatBlockRemainingSecs`: ULong?
    , var `priorityBlockRemainingSecs`: ULong?
    , var `canCreateChannelHere`: Boolean
    , var `dialogDraft`: String?
    , var `dialogComposeKey`: String?
    , var `composeKeysRevision`: ULong
    , var `dialogVanishSecs`: UInt
    , var `terminationDeliveryFailed`: Boolean
    , var `lastError`: BridgeError?
    , var `joinInProgress`: Boolean
    , var `persistenceActive`: Boolean
    , var `offlineNotice`: BridgeOfflineNotice?
    , var `connection`: BridgeConnection
) {
    // The companion is declared, though empty, so that other code can add functions on
    // BridgeAppState.Companion, which Kotlin allows only when a companion object is declared.
    companion object
}
