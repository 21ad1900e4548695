/*
 * Encodes and decodes a BridgeAppState record to and from a ByteBuffer as a flat run of its 73
 * fields, handing each field to the converter for its type with no names or tags between them.
 * read rebuilds the record by calling the field converters one after another on the same buffer,
 * and write emits the fields in that same sequence. allocationSize adds up each field's size so
 * that a buffer large enough for write can be prepared first. The three methods share no state and
 * are tied only by keeping one field order. That order must also match the encoder on the other
 * side of the FFI boundary.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

/**
 * As a singleton object with no fields of its own, one instance serves every conversion; it
 * supplies only the per-field layout that FfiConverterRustBuffer needs to move the record through
 * a RustBuffer.
 */
public object FfiConverterTypeBridgeAppState : FfiConverterRustBuffer<BridgeAppState> {
    // Fields are read in declaration order; write and allocationSize follow the same order.
    override fun read(buf: ByteBuffer): BridgeAppState {
        // Kotlin evaluates constructor arguments left to right, so each read call consumes the
        // bytes just after the previous one. The arguments are positional, so these reads must
        // match BridgeAppState's parameter order as well as write's order. If two neighbours of
        // the same type were swapped, such as the Boolean reads for menuOpen and consentGiven, the
        // record would still decode without error but put each value in the other field.
        return BridgeAppState(
            FfiConverterTypeBridgeScreen.read(buf),
            FfiConverterTypeBridgeOverlay.read(buf),
            FfiConverterOptionalTypeBridgeOverlay.read(buf),
            FfiConverterOptionalUByte.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceBoolean.read(buf),
            FfiConverterSequenceBoolean.read(buf),
            FfiConverterSequenceBoolean.read(buf),
            FfiConverterSequenceBoolean.read(buf),
            FfiConverterSequenceBoolean.read(buf),
            FfiConverterSequenceBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalTypeBridgeEntityList.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterTypeBridgeGroupLifetime.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceTypeBridgePriorityMonitorRow.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeBridgeJoinKind.read(buf),
            FfiConverterOptionalUByte.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceUInt.read(buf),
            FfiConverterSequenceUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeBridgeError.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeBridgeOfflineNotice.read(buf),
            FfiConverterTypeBridgeConnection.read(buf),
        )
    }

    /**
     * Returns the exact sum of the per-field sizes that write produces, with one term per field
     * and nothing added for framing. Strings, sequences, optionals, the byte array and the nested
     * records make the total depend on content. For example, adding one name to groupsList changes
     * only that term, and write then emits exactly that many more bytes. If this sum came out
     * smaller than what write emits, the prepared buffer would be too small for write.
     */
    override fun allocationSize(value: BridgeAppState): ULong = (
            FfiConverterTypeBridgeScreen.allocationSize(value.`screen`)
            + FfiConverterTypeBridgeOverlay.allocationSize(value.`overlay`)
            + FfiConverterOptionalTypeBridgeOverlay.allocationSize(value.`previousOverlay`)
            + FfiConverterOptionalUByte.allocationSize(value.`ownerRestrictionSlot`)
            + FfiConverterBoolean.allocationSize(value.`menuOpen`)
            + FfiConverterBoolean.allocationSize(value.`consentGiven`)
            + FfiConverterUInt.allocationSize(value.`groupsCount`)
            + FfiConverterUInt.allocationSize(value.`membershipCount`)
            + FfiConverterUInt.allocationSize(value.`channelsCount`)
            + FfiConverterSequenceString.allocationSize(value.`groupsList`)
            + FfiConverterSequenceString.allocationSize(value.`membershipList`)
            + FfiConverterSequenceString.allocationSize(value.`channelsList`)
            + FfiConverterSequenceBoolean.allocationSize(value.`groupsRegularUnread`)
            + FfiConverterSequenceBoolean.allocationSize(value.`groupsPriorityUnread`)
            + FfiConverterSequenceBoolean.allocationSize(value.`membershipRegularUnread`)
            + FfiConverterSequenceBoolean.allocationSize(value.`membershipPriorityUnread`)
            + FfiConverterSequenceBoolean.allocationSize(value.`channelsRegularUnread`)
            + FfiConverterSequenceBoolean.allocationSize(value.`channelsPriorityUnread`)
            + FfiConverterBoolean.allocationSize(value.`notifyGroupsRegular`)
            + FfiConverterBoolean.allocationSize(value.`notifyGroupsPriority`)
            + FfiConverterBoolean.allocationSize(value.`notifyMembershipRegular`)
            + FfiConverterBoolean.allocationSize(value.`notifyMembershipPriority`)
            + FfiConverterBoolean.allocationSize(value.`notifyChannelsRegular`)
            + FfiConverterBoolean.allocationSize(value.`notifyChannelsPriority`)
            + FfiConverterBoolean.allocationSize(value.`notifyGlobalRegular`)
            + FfiConverterBoolean.allocationSize(value.`notifyGlobalPriority`)
            + FfiConverterUInt.allocationSize(value.`unreadRegularTotal`)
            + FfiConverterUInt.allocationSize(value.`unreadPriorityTotal`)
            + FfiConverterULong.allocationSize(value.`arrivedRegular`)
            + FfiConverterULong.allocationSize(value.`arrivedPriority`)
            + FfiConverterOptionalTypeBridgeEntityList.allocationSize(value.`activeList`)
            + FfiConverterOptionalUInt.allocationSize(value.`activeIndex`)
            + FfiConverterBoolean.allocationSize(value.`settingsDeleteKeyEnabled`)
            + FfiConverterBoolean.allocationSize(value.`settingsScreenProtectionDisabled`)
            + FfiConverterString.allocationSize(value.`locale`)
            + FfiConverterString.allocationSize(value.`createGroupName`)
            + FfiConverterUByte.allocationSize(value.`createGroupSize`)
            + FfiConverterUByte.allocationSize(value.`createGroupSizeMax`)
            + FfiConverterUByte.allocationSize(value.`createGroupSeats`)
            + FfiConverterTypeBridgeGroupLifetime.allocationSize(value.`createGroupLifetime`)
            + FfiConverterOptionalULong.allocationSize(value.`createGroupExpiresAt`)
            + FfiConverterOptionalString.allocationSize(value.`inviteCode`)
            + FfiConverterBoolean.allocationSize(value.`inviteIsChannel`)
            + FfiConverterUByte.allocationSize(value.`priorityCount`)
            + FfiConverterBoolean.allocationSize(value.`priorityAllActive`)
            + FfiConverterByteArray.allocationSize(value.`prioritySelectedSlots`)
            + FfiConverterOptionalString.allocationSize(value.`priorityDraft`)
            + FfiConverterSequenceString.allocationSize(value.`priorityFiles`)
            + FfiConverterSequenceTypeBridgePriorityMonitorRow.allocationSize(value.`priorityMonitorRows`)
            + FfiConverterBoolean.allocationSize(value.`restrictionBlockPlain`)
            + FfiConverterBoolean.allocationSize(value.`restrictionBlockPriority`)
            + FfiConverterBoolean.allocationSize(value.`restrictionBlockForMe`)
            + FfiConverterBoolean.allocationSize(value.`restrictionBlockForAll`)
            + FfiConverterOptionalString.allocationSize(value.`activeGroupName`)
            + FfiConverterTypeBridgeJoinKind.allocationSize(value.`joinKind`)
            + FfiConverterOptionalUByte.allocationSize(value.`dialogPeerSlot`)
            + FfiConverterOptionalString.allocationSize(value.`dialogPeerName`)
            + FfiConverterSequenceUInt.allocationSize(value.`chatExpanded`)
            + FfiConverterSequenceUInt.allocationSize(value.`chatSelection`)
            + FfiConverterBoolean.allocationSize(value.`chatSelectionConfirming`)
            + FfiConverterOptionalULong.allocationSize(value.`chatBlockRemainingSecs`)
            + FfiConverterOptionalULong.allocationSize(value.`priorityBlockRemainingSecs`)
            + FfiConverterBoolean.allocationSize(value.`canCreateChannelHere`)
            + FfiConverterOptionalString.allocationSize(value.`dialogDraft`)
            + FfiConverterOptionalString.allocationSize(value.`dialogComposeKey`)
            + FfiConverterULong.allocationSize(value.`composeKeysRevision`)
            + FfiConverterUInt.allocationSize(value.`dialogVanishSecs`)
            + FfiConverterBoolean.allocationSize(value.`terminationDeliveryFailed`)
            + FfiConverterOptionalTypeBridgeError.allocationSize(value.`lastError`)
            + FfiConverterBoolean.allocationSize(value.`joinInProgress`)
            + FfiConverterBoolean.allocationSize(value.`persistenceActive`)
            + FfiConverterOptionalTypeBridgeOfflineNotice.allocationSize(value.`offlineNotice`)
            + FfiConverterTypeBridgeConnection.allocationSize(value.`connection`)
    )

    /**
     * Appends the fields at the buffer's current position in the same sequence that read consumes
     * them, so screen comes first and connection last. The buffer needs at least
     * allocationSize(value) bytes remaining.
     */
    override fun write(value: BridgeAppState, buf: ByteBuffer) {
        FfiConverterTypeBridgeScreen.write(value.`screen`, buf)
        FfiConverterTypeBridgeOverlay.write(value.`overlay`, buf)
        // A null previousOverlay or ownerRestrictionSlot goes through the optional converter and
        // comes back as null from read. It does not drop the field from the sequence, so the
        // fields after it keep their places.
        FfiConverterOptionalTypeBridgeOverlay.write(value.`previousOverlay`, buf)
        FfiConverterOptionalUByte.write(value.`ownerRestrictionSlot`, buf)
        FfiConverterBoolean.write(value.`menuOpen`, buf)
        FfiConverterBoolean.write(value.`consentGiven`, buf)
        // The three counts are written as separate UInt values and are not derived from the lists
        // that follow, and nothing here checks that groupsCount equals the size of groupsList.
        FfiConverterUInt.write(value.`groupsCount`, buf)
        FfiConverterUInt.write(value.`membershipCount`, buf)
        FfiConverterUInt.write(value.`channelsCount`, buf)
        FfiConverterSequenceString.write(value.`groupsList`, buf)
        FfiConverterSequenceString.write(value.`membershipList`, buf)
        FfiConverterSequenceString.write(value.`channelsList`, buf)
        // Six Boolean sequences follow, each encoded on its own. Nothing here ties their lengths
        // to the name lists above, so any pairing between a name and its unread flags is left to
        // the code that builds and uses the record.
        FfiConverterSequenceBoolean.write(value.`groupsRegularUnread`, buf)
        FfiConverterSequenceBoolean.write(value.`groupsPriorityUnread`, buf)
        FfiConverterSequenceBoolean.write(value.`membershipRegularUnread`, buf)
        FfiConverterSequenceBoolean.write(value.`membershipPriorityUnread`, buf)
        FfiConverterSequenceBoolean.write(value.`channelsRegularUnread`, buf)
        FfiConverterSequenceBoolean.write(value.`channelsPriorityUnread`, buf)
        // These are eight Boolean fields in a row, and a reordering inside this run would still
        // decode without error. That makes it the easiest place for notification settings to end
        // up in the wrong fields without any sign.
        FfiConverterBoolean.write(value.`notifyGroupsRegular`, buf)
        FfiConverterBoolean.write(value.`notifyGroupsPriority`, buf)
        FfiConverterBoolean.write(value.`notifyMembershipRegular`, buf)
        FfiConverterBoolean.write(value.`notifyMembershipPriority`, buf)
        FfiConverterBoolean.write(value.`notifyChannelsRegular`, buf)
        FfiConverterBoolean.write(value.`notifyChannelsPriority`, buf)
        FfiConverterBoolean.write(value.`notifyGlobalRegular`, buf)
        FfiConverterBoolean.write(value.`notifyGlobalPriority`, buf)
        FfiConverterUInt.write(value.`unreadRegularTotal`, buf)
        FfiConverterUInt.write(value.`unreadPriorityTotal`, buf)
        // The two arrival counters are ULong, while the unread totals just before them are UInt.
        // Moving a field between these groups therefore changes which converter encodes it and the
        // bytes it takes, which shifts everything after it.
        FfiConverterULong.write(value.`arrivedRegular`, buf)
        FfiConverterULong.write(value.`arrivedPriority`, buf)
        FfiConverterOptionalTypeBridgeEntityList.write(value.`activeList`, buf)
        FfiConverterOptionalUInt.write(value.`activeIndex`, buf)
        FfiConverterBoolean.write(value.`settingsDeleteKeyEnabled`, buf)
        FfiConverterBoolean.write(value.`settingsScreenProtectionDisabled`, buf)
        // locale and createGroupName are non-null Strings, unlike the optional strings further
        // down, so write always emits a value for them.
        FfiConverterString.write(value.`locale`, buf)
        FfiConverterString.write(value.`createGroupName`, buf)
        // Size, its maximum and seats are written as three independent UByte values, and this
        // codec does not check createGroupSize against createGroupSizeMax.
        FfiConverterUByte.write(value.`createGroupSize`, buf)
        FfiConverterUByte.write(value.`createGroupSizeMax`, buf)
        FfiConverterUByte.write(value.`createGroupSeats`, buf)
        // Fields such as createGroupLifetime take their layout from their own converters, so a
        // change in one of those converters shifts every field written after it.
        FfiConverterTypeBridgeGroupLifetime.write(value.`createGroupLifetime`, buf)
        FfiConverterOptionalULong.write(value.`createGroupExpiresAt`, buf)
        FfiConverterOptionalString.write(value.`inviteCode`, buf)
        FfiConverterBoolean.write(value.`inviteIsChannel`, buf)
        FfiConverterUByte.write(value.`priorityCount`, buf)
        FfiConverterBoolean.write(value.`priorityAllActive`, buf)
        // prioritySelectedSlots is a ByteArray handled by its own converter rather than a sequence
        // of UByte values, so read must decode it with FfiConverterByteArray at this same
        // position.
        FfiConverterByteArray.write(value.`prioritySelectedSlots`, buf)
        FfiConverterOptionalString.write(value.`priorityDraft`, buf)
        FfiConverterSequenceString.write(value.`priorityFiles`, buf)
        // The layout of each priority monitor row lives in the sequence converter for
        // BridgePriorityMonitorRow, not here.
        FfiConverterSequenceTypeBridgePriorityMonitorRow.write(value.`priorityMonitorRows`, buf)
        FfiConverterBoolean.write(value.`restrictionBlockPlain`, buf)
        FfiConverterBoolean.write(value.`restrictionBlockPriority`, buf)
        FfiConverterBoolean.write(value.`restrictionBlockForMe`, buf)
        FfiConverterBoolean.write(value.`restrictionBlockForAll`, buf)
        FfiConverterOptionalString.write(value.`activeGroupName`, buf)
        FfiConverterTypeBridgeJoinKind.write(value.`joinKind`, buf)
        FfiConverterOptionalUByte.write(value.`dialogPeerSlot`, buf)
        FfiConverterOptionalString.write(value.`dialogPeerName`, buf)
        // chatExpanded and chatSelection are both UInt sequences placed side by side, so swapping
        // them would go unnoticed when the record is decoded.
        FfiConverterSequenceUInt.write(value.`chatExpanded`, buf)
        FfiConverterSequenceUInt.write(value.`chatSelection`, buf)
        FfiConverterBoolean.write(value.`chatSelectionConfirming`, buf)
        // Both remaining-seconds fields are nullable ULongs. A null and a 0 stay distinct after a
        // round trip, because the optional wrapper has to record whether a value is present
        // separately from the number itself.
        FfiConverterOptionalULong.write(value.`chatBlockRemainingSecs`, buf)
        FfiConverterOptionalULong.write(value.`priorityBlockRemainingSecs`, buf)
        FfiConverterBoolean.write(value.`canCreateChannelHere`, buf)
        FfiConverterOptionalString.write(value.`dialogDraft`, buf)
        FfiConverterOptionalString.write(value.`dialogComposeKey`, buf)
        FfiConverterULong.write(value.`composeKeysRevision`, buf)
        FfiConverterUInt.write(value.`dialogVanishSecs`, buf)
        FfiConverterBoolean.write(value.`terminationDeliveryFailed`, buf)
        // lastError is both optional and nested, so a present error adds the BridgeError
        // converter's own size to the total from allocationSize, while a null one adds only the
        // optional wrapper's share.
        FfiConverterOptionalTypeBridgeError.write(value.`lastError`, buf)
        FfiConverterBoolean.write(value.`joinInProgress`, buf)
        FfiConverterBoolean.write(value.`persistenceActive`, buf)
        FfiConverterOptionalTypeBridgeOfflineNotice.write(value.`offlineNotice`, buf)
        // connection is the final field, so after this call the buffer holds the whole record;
        // read takes the same field last when it rebuilds the record.
        FfiConverterTypeBridgeConnection.write(value.`connection`, buf)
    }
}
