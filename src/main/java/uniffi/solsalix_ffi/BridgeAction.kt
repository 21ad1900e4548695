/*
 * Models every user action as a closed set of values: actions without arguments are singleton
 * objects, and actions with arguments are data classes that carry their parameters as immutable
 * properties. Because the class is sealed, a `when` expression over a BridgeAction can be
 * exhaustive, and adding a variant makes such an expression fail to compile until it handles the
 * new case. Slot numbers, indices, seconds and timestamps use Kotlin unsigned types, which fix
 * their ranges at the type level. Several variants carry values of other types in this package,
 * such as SelfSlotZone, BridgeOutgoingAttachment, BridgeEntityList, BridgeGroupLifetime and
 * BridgeVoiceCallAction.
 */
package uniffi.solsalix_ffi

/**
 * Only classes in the same package and module may extend a sealed class. Every variant shown is
 * nested, so callers name them as BridgeAction.TapCreateGroup and so on.
 */
sealed class BridgeAction {
    /**
     * Each argument-free variant is an object, so there is exactly one instance and equality is
     * identity. A `when` branch can match it directly, without `is`.
     */
    object TapCreateGroup : BridgeAction()
    
    object TapJoinGroup : BridgeAction()
    
    object TapVoiceCall : BridgeAction()
    
    object TapPriorityCount : BridgeAction()
    
    object TapPriorityAll : BridgeAction()
    
    object TapChannelPlusOne : BridgeAction()
    
    /**
     * All three strings are non-null, but the type still allows empty strings, so a blank invite
     * code is representable.
     */
    data class SetPendingChannelDetails(
        val `inviteCode`: kotlin.String
        , 
        val `channelName`: kotlin.String
        , 
        val `initiatorNickname`: kotlin.String
    ) : BridgeAction() {
        /**
         * The empty companion adds no behaviour, but it lets extension functions be declared on
         * BridgeAction.SetPendingChannelDetails.Companion and called through the class name; the
         * same holds for every other companion here.
         */
        companion object
    }
    
    object OpenMembershipList : BridgeAction()
    
    /**
     * Only messageIndex is required. The other four fields are nullable, and null is a different
     * value from an empty string or zero. The generated copy() lets a caller change one field and
     * keep the rest.
     */
    data class EditOwnMessage(
        val `messageIndex`: kotlin.UInt
        , 
        val `text`: kotlin.String?
        , 
        val `attachmentIndex`: kotlin.UInt?
        , 
        val `name`: kotlin.String?
        , 
        val `messageTxn`: kotlin.ULong?
    ) : BridgeAction() {
        companion object
    }
    
    /**
     * UByte limits slotIndex to 0..255. Converting a larger Int with toUByte() wraps around, so
     * 300 becomes 44 (300 − 256).
     */
    data class LongTapParticipant(
        val `slotIndex`: kotlin.UByte
    ) : BridgeAction() {
        companion object
    }
    
    data class LongTapSelfSlot(
        val `slotIndex`: kotlin.UByte
        , 
        val `zone`: SelfSlotZone
    ) : BridgeAction() {
        companion object
    }
    
    data class TapNote(
        val `slotIndex`: kotlin.UByte
    ) : BridgeAction() {
        companion object
    }
    
    data class MarkDialogRead(
        val `peerSlotIndex`: kotlin.UByte
    ) : BridgeAction() {
        companion object
    }
    
    /**
     * Data class equals and hashCode treat a ByteArray property by reference. Two SaveAttachment
     * values with identical attachmentId bytes in different arrays therefore compare unequal, so
     * compare ids with contentEquals. The same applies to CancelAttachment, RequestAttachmentAgain
     * and SetOwnAvatar.
     */
    data class SaveAttachment(
        val `peerSlotIndex`: kotlin.UByte
        , 
        val `attachmentId`: kotlin.ByteArray
        , 
        val `targetPath`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class CancelAttachment(
        val `peerSlotIndex`: kotlin.UByte
        , 
        val `attachmentId`: kotlin.ByteArray
    ) : BridgeAction() {
        companion object
    }
    
    data class RequestAttachmentAgain(
        val `peerSlotIndex`: kotlin.UByte
        , 
        val `attachmentId`: kotlin.ByteArray
    ) : BridgeAction() {
        companion object
    }
    
    data class SendMessage(
        val `peerSlotIndex`: kotlin.UByte
        , 
        val `text`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    /**
     * Unlike SendFiles, which takes a list of BridgeOutgoingAttachment, this sends one path with
     * an optional display name. The priority flag is a required Boolean, not a nullable one.
     */
    data class SendFile(
        val `peerSlotIndex`: kotlin.UByte
        , 
        val `path`: kotlin.String
        , 
        val `displayName`: kotlin.String?
        , 
        val `priority`: kotlin.Boolean
    ) : BridgeAction() {
        companion object
    }
    
    data class SendFiles(
        val `peerSlotIndex`: kotlin.UByte
        , 
        val `files`: List<BridgeOutgoingAttachment>
        , 
        val `priority`: kotlin.Boolean
    ) : BridgeAction() {
        companion object
    }
    
    data class AcknowledgePriority(
        val `messageIndex`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    data class SendChannelPriority(
        val `text`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class SendPriorityFile(
        val `path`: kotlin.String
        , 
        val `displayName`: kotlin.String?
    ) : BridgeAction() {
        companion object
    }
    
    data class SendPriorityFiles(
        val `files`: List<BridgeOutgoingAttachment>
    ) : BridgeAction() {
        companion object
    }
    
    /**
     * The four block flags are independent Booleans, so any combination, including all false, is
     * representable. The value names no participant, so whoever handles it must already know the
     * target.
     */
    data class SetParticipantBlock(
        val `blockPlain`: kotlin.Boolean
        , 
        val `blockPriority`: kotlin.Boolean
        , 
        val `blockForMe`: kotlin.Boolean
        , 
        val `blockForAll`: kotlin.Boolean
        , 
        val `blockSecs`: kotlin.ULong?
    ) : BridgeAction() {
        companion object
    }
    
    /**
     * uptoSentAt is a ULong, so it cannot be negative and ranges up to 18446744073709551615.
     */
    data class MarkDialogSeen(
        val `peerSlotIndex`: kotlin.UByte
        , 
        val `uptoSentAt`: kotlin.ULong
    ) : BridgeAction() {
        companion object
    }
    
    /**
     * UInt caps secs at 4294967295, and zero is a valid value.
     */
    data class SetDialogVanish(
        val `secs`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    data class SetDialogDraft(
        val `text`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class SetPriorityDraft(
        val `text`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class SelectEntityByIndex(
        val `list`: BridgeEntityList
        , 
        val `index`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    data class TapParticipant(
        val `slotIndex`: kotlin.UByte
    ) : BridgeAction() {
        companion object
    }
    
    data class ToggleChatMessageExpanded(
        val `index`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    data class ToggleChatMessageSelected(
        val `index`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    /**
     * These confirm and cancel variants carry no payload, so the chat selection they act on is not
     * part of the action value.
     */
    object ConfirmDeleteChatSelection : BridgeAction()
    
    object ConfirmDeleteChatSelectionForBoth : BridgeAction()
    
    object ConfirmDeleteAllChatMessages : BridgeAction()
    
    object CancelChatSelection : BridgeAction()
    
    data class AddPriorityFiles(
        val `files`: List<BridgeOutgoingAttachment>
    ) : BridgeAction() {
        companion object
    }
    
    data class RenamePriorityFile(
        val `index`: kotlin.UInt
        , 
        val `name`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class RemovePriorityFile(
        val `index`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    data class TogglePriorityRecipient(
        val `slotIndex`: kotlin.UByte
    ) : BridgeAction() {
        companion object
    }
    
    object RequestDeleteChatSelection : BridgeAction()
    
    object MenuHome : BridgeAction()
    
    object MenuSettings : BridgeAction()
    
    object ToggleScreenProtectionDisabled : BridgeAction()
    
    object ToggleDeleteKeyEnabled : BridgeAction()
    
    data class SelectLanguage(
        val `tag`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    object OpenGroupsList : BridgeAction()
    
    object OpenChannelsList : BridgeAction()
    
    object OpenLegal : BridgeAction()
    
    object OpenAbout : BridgeAction()
    
    object ToggleMenu : BridgeAction()
    
    object CloseOverlay : BridgeAction()
    
    object OpenGroupSettings : BridgeAction()
    
    object NavigateBack : BridgeAction()
    
    /**
     * Nests a second action type, so a handler must match both the VoiceCall variant and the inner
     * BridgeVoiceCallAction.
     */
    data class VoiceCall(
        val `action`: BridgeVoiceCallAction
    ) : BridgeAction() {
        companion object
    }
    
    object SendPriority : BridgeAction()
    
    object CancelPriorityCompose : BridgeAction()
    
    /**
     * The property holds the array reference passed in, so writing to that array after
     * construction changes the bytes this action carries.
     */
    data class SetOwnAvatar(
        val `image`: kotlin.ByteArray
    ) : BridgeAction() {
        companion object
    }
    
    object OpenConsentInfo : BridgeAction()
    
    object ToggleConsent : BridgeAction()
    
    object PollPendingInvites : BridgeAction()
    
    /**
     * Two strings and an unsigned extension value travel together; the type itself puts no limit
     * on their contents.
     */
    data class AcceptLogoPassword(
        val `code`: kotlin.String
        , 
        val `activation`: kotlin.String
        , 
        val `extension`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    data class CheckSeatsPassword(
        val `code`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class OpenChannelBlock(
        val `index`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    data class SubmitJoinByCode(
        val `code`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class SubmitJoinByCodeNamed(
        val `code`: kotlin.String
        , 
        val `nickname`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    object SubmitCreateChannel : BridgeAction()
    
    object SubmitCreateGroup : BridgeAction()
    
    data class SetGroupName(
        val `name`: kotlin.String
    ) : BridgeAction() {
        companion object
    }
    
    data class SetGroupLifetime(
        val `lifetime`: BridgeGroupLifetime
    ) : BridgeAction() {
        companion object
    }
    
    data class SetGroupSize(
        val `size`: kotlin.UByte
    ) : BridgeAction() {
        companion object
    }
    
    object SaveGroupSettings : BridgeAction()
    
    object GenerateGroupInvite : BridgeAction()
    
    /**
     * Holds the slot to remove. ConfirmRemoveParticipant below has no payload, so the slot is
     * known only from this earlier request.
     */
    data class RequestRemoveParticipant(
        val `slotIndex`: kotlin.UByte
    ) : BridgeAction() {
        companion object
    }
    
    object ConfirmRemoveParticipant : BridgeAction()
    
    /**
     * Identifies the group by a UInt index rather than a slot, and ConfirmLeaveGroup likewise
     * carries no index.
     */
    data class RequestLeaveGroup(
        val `index`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    object ConfirmLeaveGroup : BridgeAction()
    
    /**
     * Pairs a list with an index, so the same index number can refer to different entities
     * depending on which BridgeEntityList is given.
     */
    data class RequestEntityRemoval(
        val `list`: BridgeEntityList
        , 
        val `index`: kotlin.UInt
    ) : BridgeAction() {
        companion object
    }
    
    object ConfirmEntityRemoval : BridgeAction()
    
    /**
     * A null nickname is distinct from an empty string, so the two can be handled differently.
     */
    data class SetOwnNickname(
        val `list`: BridgeEntityList
        , 
        val `index`: kotlin.UInt
        , 
        val `nickname`: kotlin.String?
    ) : BridgeAction() {
        companion object
    }
    
    object SaveInvite : BridgeAction()
    
    /**
     * An empty companion on the sealed base lets extension functions be called as
     * BridgeAction.name(...).
     */
    companion object
}
