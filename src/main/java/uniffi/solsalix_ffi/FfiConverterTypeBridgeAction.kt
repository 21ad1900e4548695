/*
 * Converts the BridgeAction sealed type to and from a flat byte layout in a ByteBuffer, as the
 * FfiConverterRustBuffer contract requires. Each variant is keyed by a 4-byte integer tag from 1
 * to 81, followed by its fields in a fixed order, and each field is handled by the converter for
 * that field's type. write emits the tag and then the fields, allocationSize adds up the same
 * pieces so a buffer can be sized before writing, and read consumes a tag and rebuilds the variant
 * by reading the fields back in the same order. The three methods keep no state of their own, but
 * they must agree on tag numbers, field order and field set, or a value written by one is decoded
 * by the other as a different action or with shifted fields.
 */
package uniffi.solsalix_ffi

import java.nio.ByteBuffer

/**
 * The object has no fields, so every call depends only on the value and buffer passed in. The one
 * piece of shared state is the buffer's position, which each get and put advances, so the nested
 * reads and writes below only work when they run strictly in sequence on the same buffer.
 */
public object FfiConverterTypeBridgeAction : FfiConverterRustBuffer<BridgeAction> {
    /**
     * Decodes one action starting at the buffer's current position and leaves the position just
     * past the last field it consumed. Nothing here checks the remaining length first. A buffer
     * that ends partway through a variant fails inside whichever nested read runs out of bytes,
     * and any bytes after the action are left unread for the caller.
     */
    override fun read(buf: ByteBuffer): BridgeAction {
        // getInt consumes the 4-byte tag, which picks the branch. If fewer than 4 bytes remain,
        // java.nio throws BufferUnderflowException before any branch is chosen. For example, a
        // buffer holding only the int 13 yields CloseOverlay and ends with its position advanced
        // by exactly 4.
        return when(buf.getInt()) {
            // Tags with no fields, like this one, return a shared object instance and read nothing
            // more than the tag, so the 4 bytes of the tag are the whole encoding of the action.
            1 -> BridgeAction.ToggleConsent
            2 -> BridgeAction.TapCreateGroup
            3 -> BridgeAction.TapJoinGroup
            4 -> BridgeAction.TapChannelPlusOne
            5 -> BridgeAction.ToggleMenu
            // From this tag on, some variants carry fields. Kotlin evaluates constructor arguments
            // left to right, so the nested reads run in the order written here, and that order
            // must match both the constructor's parameter order and the order used in write.
            6 -> BridgeAction.MenuHome
            7 -> BridgeAction.MenuSettings
            8 -> BridgeAction.OpenAbout
            9 -> BridgeAction.OpenLegal
            10 -> BridgeAction.ToggleDeleteKeyEnabled
            11 -> BridgeAction.ToggleScreenProtectionDisabled
            // All three fields are Strings, so swapping two of these reads would still compile but
            // would silently put, for example, the channel name into the invite code. The order
            // must stay inviteCode, channelName, initiatorNickname, matching write and
            // allocationSize.
            12 -> BridgeAction.NavigateBack
            13 -> BridgeAction.CloseOverlay
            14 -> BridgeAction.SelectLanguage(
                FfiConverterString.read(buf),
                )
            15 -> BridgeAction.SetGroupName(
                FfiConverterString.read(buf),
                )
            // Same list-then-index pair as tag 24 but without the nickname. Tag 33 repeats this
            // pair, so the two actions differ on the wire only by their tag.
            16 -> BridgeAction.SetGroupSize(
                FfiConverterUByte.read(buf),
                )
            // The nested lifetime value is decoded by its own converter, which advances the same
            // buffer. Any change to that type's layout shifts only what comes after it, and since
            // it is the last field here, nothing else in this branch moves.
            17 -> BridgeAction.SetGroupLifetime(
                FfiConverterTypeBridgeGroupLifetime.read(buf),
                )
            18 -> BridgeAction.SubmitCreateGroup
            19 -> BridgeAction.SubmitCreateChannel
            20 -> BridgeAction.SetPendingChannelDetails(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            21 -> BridgeAction.OpenGroupSettings
            22 -> BridgeAction.SaveGroupSettings
            // The byte array read consumes whatever length encoding its converter uses plus the
            // image bytes. An empty image still consumes that length encoding, so it is distinct
            // from a missing field.
            23 -> BridgeAction.SetOwnAvatar(
                FfiConverterByteArray.read(buf),
                )
            24 -> BridgeAction.SetOwnNickname(
                FfiConverterTypeBridgeEntityList.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            // Tags 51 and 52 carry an identical payload, a single attachment sequence, so only the
            // tag separates sending priority files from adding them.
            25 -> BridgeAction.GenerateGroupInvite
            26 -> BridgeAction.SaveInvite
            27 -> BridgeAction.OpenConsentInfo
            28 -> BridgeAction.SelectEntityByIndex(
                FfiConverterTypeBridgeEntityList.read(buf),
                FfiConverterUInt.read(buf),
                )
            29 -> BridgeAction.OpenGroupsList
            30 -> BridgeAction.OpenMembershipList
            31 -> BridgeAction.OpenChannelsList
            32 -> BridgeAction.OpenChannelBlock(
                FfiConverterUInt.read(buf),
                )
            33 -> BridgeAction.RequestEntityRemoval(
                FfiConverterTypeBridgeEntityList.read(buf),
                FfiConverterUInt.read(buf),
                )
            34 -> BridgeAction.ConfirmEntityRemoval
            35 -> BridgeAction.TapNote(
                FfiConverterUByte.read(buf),
                )
            36 -> BridgeAction.TapPriorityAll
            37 -> BridgeAction.TapPriorityCount
            38 -> BridgeAction.LongTapParticipant(
                FfiConverterUByte.read(buf),
                )
            // Four of the five fields are optional and each is read even when it is absent. For
            // example, an edit that sets only the text still reads the empty markers for
            // attachmentIndex, name and messageTxn, because write always emits all five.
            39 -> BridgeAction.TapParticipant(
                FfiConverterUByte.read(buf),
                )
            // Two Strings followed by an unsigned int: the order code, activation, extension must
            // match write exactly, because the two Strings cannot be told apart by type.
            40 -> BridgeAction.LongTapSelfSlot(
                FfiConverterUByte.read(buf),
                FfiConverterTypeSelfSlotZone.read(buf),
                )
            41 -> BridgeAction.RequestRemoveParticipant(
                FfiConverterUByte.read(buf),
                )
            42 -> BridgeAction.ConfirmRemoveParticipant
            43 -> BridgeAction.RequestLeaveGroup(
                FfiConverterUInt.read(buf),
                )
            44 -> BridgeAction.ConfirmLeaveGroup
            45 -> BridgeAction.SubmitJoinByCode(
                FfiConverterString.read(buf),
                )
            46 -> BridgeAction.SubmitJoinByCodeNamed(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            47 -> BridgeAction.PollPendingInvites
            48 -> BridgeAction.SendFile(
                FfiConverterUByte.read(buf),
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterBoolean.read(buf),
                )
            49 -> BridgeAction.SendFiles(
                FfiConverterUByte.read(buf),
                FfiConverterSequenceTypeBridgeOutgoingAttachment.read(buf),
                FfiConverterBoolean.read(buf),
                )
            50 -> BridgeAction.SendPriorityFile(
                FfiConverterString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            51 -> BridgeAction.SendPriorityFiles(
                FfiConverterSequenceTypeBridgeOutgoingAttachment.read(buf),
                )
            52 -> BridgeAction.AddPriorityFiles(
                FfiConverterSequenceTypeBridgeOutgoingAttachment.read(buf),
                )
            53 -> BridgeAction.RemovePriorityFile(
                FfiConverterUInt.read(buf),
                )
            54 -> BridgeAction.RenamePriorityFile(
                FfiConverterUInt.read(buf),
                FfiConverterString.read(buf),
                )
            55 -> BridgeAction.SaveAttachment(
                FfiConverterUByte.read(buf),
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                )
            56 -> BridgeAction.CancelAttachment(
                FfiConverterUByte.read(buf),
                FfiConverterByteArray.read(buf),
                )
            57 -> BridgeAction.RequestAttachmentAgain(
                FfiConverterUByte.read(buf),
                FfiConverterByteArray.read(buf),
                )
            58 -> BridgeAction.SendMessage(
                FfiConverterUByte.read(buf),
                FfiConverterString.read(buf),
                )
            59 -> BridgeAction.TapVoiceCall
            60 -> BridgeAction.VoiceCall(
                FfiConverterTypeBridgeVoiceCallAction.read(buf),
                )
            61 -> BridgeAction.MarkDialogRead(
                FfiConverterUByte.read(buf),
                )
            62 -> BridgeAction.MarkDialogSeen(
                FfiConverterUByte.read(buf),
                FfiConverterULong.read(buf),
                )
            63 -> BridgeAction.SetDialogDraft(
                FfiConverterString.read(buf),
                )
            64 -> BridgeAction.ToggleChatMessageExpanded(
                FfiConverterUInt.read(buf),
                )
            65 -> BridgeAction.ToggleChatMessageSelected(
                FfiConverterUInt.read(buf),
                )
            66 -> BridgeAction.CancelChatSelection
            67 -> BridgeAction.RequestDeleteChatSelection
            68 -> BridgeAction.ConfirmDeleteChatSelection
            69 -> BridgeAction.ConfirmDeleteChatSelectionForBoth
            70 -> BridgeAction.ConfirmDeleteAllChatMessages
            71 -> BridgeAction.SetDialogVanish(
                FfiConverterUInt.read(buf),
                )
            72 -> BridgeAction.TogglePriorityRecipient(
                FfiConverterUByte.read(buf),
                )
            73 -> BridgeAction.SetPriorityDraft(
                FfiConverterString.read(buf),
                )
            74 -> BridgeAction.CancelPriorityCompose
            75 -> BridgeAction.SendPriority
            76 -> BridgeAction.AcknowledgePriority(
                FfiConverterUInt.read(buf),
                )
            77 -> BridgeAction.EditOwnMessage(
                FfiConverterUInt.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalUInt.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalULong.read(buf),
                )
            78 -> BridgeAction.SendChannelPriority(
                FfiConverterString.read(buf),
                )
            79 -> BridgeAction.SetParticipantBlock(
                FfiConverterBoolean.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterOptionalULong.read(buf),
                )
            80 -> BridgeAction.AcceptLogoPassword(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                )
            81 -> BridgeAction.CheckSeatsPassword(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Returns the byte count write will produce for this value: 4 for the tag plus the size each
     * field's converter reports. It is computed from the same fields, in the same converters, as
     * write, so a buffer sized from it has room for the encoding. A field added to write but not
     * here would leave that buffer short.
     */
    override fun allocationSize(value: BridgeAction): ULong {
        // This when is used as an expression on a sealed type with no else branch, so adding a
        // BridgeAction variant without a case here fails compilation rather than running with a
        // wrong size.
        return when(value) {
            is BridgeAction.ToggleConsent -> (4UL)
            is BridgeAction.TapCreateGroup -> (4UL)
            is BridgeAction.TapJoinGroup -> (4UL)
            is BridgeAction.TapChannelPlusOne -> (4UL)
            is BridgeAction.ToggleMenu -> (4UL)
            is BridgeAction.MenuHome -> (4UL)
            is BridgeAction.MenuSettings -> (4UL)
            is BridgeAction.OpenAbout -> (4UL)
            is BridgeAction.OpenLegal -> (4UL)
            is BridgeAction.ToggleDeleteKeyEnabled -> (4UL)
            is BridgeAction.ToggleScreenProtectionDisabled -> (4UL)
            is BridgeAction.NavigateBack -> (4UL)
            is BridgeAction.CloseOverlay -> (4UL)
            is BridgeAction.SelectLanguage -> (
                4UL + FfiConverterString.allocationSize(value.tag)
            )
            is BridgeAction.SetGroupName -> (
                4UL + FfiConverterString.allocationSize(value.name)
            )
            is BridgeAction.SetGroupSize -> (
                4UL + FfiConverterUByte.allocationSize(value.size)
            )
            is BridgeAction.SetGroupLifetime -> (
                4UL + FfiConverterTypeBridgeGroupLifetime.allocationSize(value.lifetime)
            )
            is BridgeAction.SubmitCreateGroup -> (4UL)
            is BridgeAction.SubmitCreateChannel -> (4UL)
            is BridgeAction.SetPendingChannelDetails -> (
                4UL
                 + FfiConverterString.allocationSize(value.inviteCode)
                 + FfiConverterString.allocationSize(value.channelName)
                 + FfiConverterString.allocationSize(value.initiatorNickname)
            )
            is BridgeAction.OpenGroupSettings -> (4UL)
            is BridgeAction.SaveGroupSettings -> (4UL)
            is BridgeAction.SetOwnAvatar -> (
                4UL + FfiConverterByteArray.allocationSize(value.image)
            )
            is BridgeAction.SetOwnNickname -> (
                4UL
                 + FfiConverterTypeBridgeEntityList.allocationSize(value.list)
                 + FfiConverterUInt.allocationSize(value.index)
                 + FfiConverterOptionalString.allocationSize(value.nickname)
            )
            is BridgeAction.GenerateGroupInvite -> (4UL)
            is BridgeAction.SaveInvite -> (4UL)
            is BridgeAction.OpenConsentInfo -> (4UL)
            is BridgeAction.SelectEntityByIndex -> (
                4UL
                 + FfiConverterTypeBridgeEntityList.allocationSize(value.list)
                 + FfiConverterUInt.allocationSize(value.index)
            )
            is BridgeAction.OpenGroupsList -> (4UL)
            is BridgeAction.OpenMembershipList -> (4UL)
            is BridgeAction.OpenChannelsList -> (4UL)
            is BridgeAction.OpenChannelBlock -> (
                4UL + FfiConverterUInt.allocationSize(value.index)
            )
            is BridgeAction.RequestEntityRemoval -> (
                4UL
                 + FfiConverterTypeBridgeEntityList.allocationSize(value.list)
                 + FfiConverterUInt.allocationSize(value.index)
            )
            is BridgeAction.ConfirmEntityRemoval -> (4UL)
            is BridgeAction.TapNote -> (
                4UL + FfiConverterUByte.allocationSize(value.slotIndex)
            )
            is BridgeAction.TapPriorityAll -> (4UL)
            is BridgeAction.TapPriorityCount -> (4UL)
            is BridgeAction.LongTapParticipant -> (
                4UL + FfiConverterUByte.allocationSize(value.slotIndex)
            )
            is BridgeAction.TapParticipant -> (
                4UL + FfiConverterUByte.allocationSize(value.slotIndex)
            )
            is BridgeAction.LongTapSelfSlot -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.slotIndex)
                 + FfiConverterTypeSelfSlotZone.allocationSize(value.zone)
            )
            is BridgeAction.RequestRemoveParticipant -> (
                4UL + FfiConverterUByte.allocationSize(value.slotIndex)
            )
            is BridgeAction.ConfirmRemoveParticipant -> (4UL)
            is BridgeAction.RequestLeaveGroup -> (
                4UL + FfiConverterUInt.allocationSize(value.index)
            )
            is BridgeAction.ConfirmLeaveGroup -> (4UL)
            is BridgeAction.SubmitJoinByCode -> (
                4UL + FfiConverterString.allocationSize(value.code)
            )
            is BridgeAction.SubmitJoinByCodeNamed -> (
                4UL
                 + FfiConverterString.allocationSize(value.code)
                 + FfiConverterString.allocationSize(value.nickname)
            )
            is BridgeAction.PollPendingInvites -> (4UL)
            is BridgeAction.SendFile -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.peerSlotIndex)
                 + FfiConverterString.allocationSize(value.path)
                 + FfiConverterOptionalString.allocationSize(value.displayName)
                 + FfiConverterBoolean.allocationSize(value.priority)
            )
            is BridgeAction.SendFiles -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.peerSlotIndex)
                 + FfiConverterSequenceTypeBridgeOutgoingAttachment.allocationSize(value.files)
                 + FfiConverterBoolean.allocationSize(value.priority)
            )
            is BridgeAction.SendPriorityFile -> (
                4UL
                 + FfiConverterString.allocationSize(value.path)
                 + FfiConverterOptionalString.allocationSize(value.displayName)
            )
            is BridgeAction.SendPriorityFiles -> (
                4UL + FfiConverterSequenceTypeBridgeOutgoingAttachment.allocationSize(value.files)
            )
            is BridgeAction.AddPriorityFiles -> (
                4UL + FfiConverterSequenceTypeBridgeOutgoingAttachment.allocationSize(value.files)
            )
            is BridgeAction.RemovePriorityFile -> (
                4UL + FfiConverterUInt.allocationSize(value.index)
            )
            is BridgeAction.RenamePriorityFile -> (
                4UL
                 + FfiConverterUInt.allocationSize(value.index)
                 + FfiConverterString.allocationSize(value.name)
            )
            is BridgeAction.SaveAttachment -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.peerSlotIndex)
                 + FfiConverterByteArray.allocationSize(value.attachmentId)
                 + FfiConverterString.allocationSize(value.targetPath)
            )
            is BridgeAction.CancelAttachment -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.peerSlotIndex)
                 + FfiConverterByteArray.allocationSize(value.attachmentId)
            )
            is BridgeAction.RequestAttachmentAgain -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.peerSlotIndex)
                 + FfiConverterByteArray.allocationSize(value.attachmentId)
            )
            is BridgeAction.SendMessage -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.peerSlotIndex)
                 + FfiConverterString.allocationSize(value.text)
            )
            is BridgeAction.TapVoiceCall -> (4UL)
            is BridgeAction.VoiceCall -> (
                4UL + FfiConverterTypeBridgeVoiceCallAction.allocationSize(value.action)
            )
            is BridgeAction.MarkDialogRead -> (
                4UL + FfiConverterUByte.allocationSize(value.peerSlotIndex)
            )
            is BridgeAction.MarkDialogSeen -> (
                4UL
                 + FfiConverterUByte.allocationSize(value.peerSlotIndex)
                 + FfiConverterULong.allocationSize(value.uptoSentAt)
            )
            is BridgeAction.SetDialogDraft -> (
                4UL + FfiConverterString.allocationSize(value.text)
            )
            is BridgeAction.ToggleChatMessageExpanded -> (
                4UL + FfiConverterUInt.allocationSize(value.index)
            )
            is BridgeAction.ToggleChatMessageSelected -> (
                4UL + FfiConverterUInt.allocationSize(value.index)
            )
            is BridgeAction.CancelChatSelection -> (4UL)
            is BridgeAction.RequestDeleteChatSelection -> (4UL)
            is BridgeAction.ConfirmDeleteChatSelection -> (4UL)
            is BridgeAction.ConfirmDeleteChatSelectionForBoth -> (4UL)
            is BridgeAction.ConfirmDeleteAllChatMessages -> (4UL)
            is BridgeAction.SetDialogVanish -> (
                4UL + FfiConverterUInt.allocationSize(value.secs)
            )
            is BridgeAction.TogglePriorityRecipient -> (
                4UL + FfiConverterUByte.allocationSize(value.slotIndex)
            )
            is BridgeAction.SetPriorityDraft -> (
                4UL + FfiConverterString.allocationSize(value.text)
            )
            is BridgeAction.CancelPriorityCompose -> (4UL)
            is BridgeAction.SendPriority -> (4UL)
            is BridgeAction.AcknowledgePriority -> (
                4UL + FfiConverterUInt.allocationSize(value.messageIndex)
            )
            is BridgeAction.EditOwnMessage -> (
                4UL
                 + FfiConverterUInt.allocationSize(value.messageIndex)
                 + FfiConverterOptionalString.allocationSize(value.text)
                 + FfiConverterOptionalUInt.allocationSize(value.attachmentIndex)
                 + FfiConverterOptionalString.allocationSize(value.name)
                 + FfiConverterOptionalULong.allocationSize(value.messageTxn)
            )
            is BridgeAction.SendChannelPriority -> (
                4UL + FfiConverterString.allocationSize(value.text)
            )
            is BridgeAction.SetParticipantBlock -> (
                4UL
                 + FfiConverterBoolean.allocationSize(value.blockPlain)
                 + FfiConverterBoolean.allocationSize(value.blockPriority)
                 + FfiConverterBoolean.allocationSize(value.blockForMe)
                 + FfiConverterBoolean.allocationSize(value.blockForAll)
                 + FfiConverterOptionalULong.allocationSize(value.blockSecs)
            )
            is BridgeAction.AcceptLogoPassword -> (
                4UL
                 + FfiConverterString.allocationSize(value.code)
                 + FfiConverterString.allocationSize(value.activation)
                 + FfiConverterUInt.allocationSize(value.extension)
            )
            is BridgeAction.CheckSeatsPassword -> (
                4UL + FfiConverterString.allocationSize(value.code)
            )
        }
    }

    /**
     * Encodes the value at the buffer's current position, first the tag and then each field in
     * order, advancing the position past everything written. The buffer must already have at least
     * allocationSize(value) bytes remaining. If it does not, a put fails partway, and the bytes
     * written before that point remain in the buffer.
     */
    override fun write(value: BridgeAction, buf: ByteBuffer) {
        // Each branch writes the same tag number that read maps back to this variant. Changing a
        // number in only one of the two places makes values decode as a different action, with no
        // error if the new number is still in the range 1 to 81.
        when(value) {
            is BridgeAction.ToggleConsent -> {
                // putInt writes exactly 4 bytes, which is where the 4UL in allocationSize comes
                // from. ToggleConsent therefore encodes as the int 1 alone, and read returns
                // ToggleConsent from those 4 bytes.
                buf.putInt(1)
                Unit
            }
            is BridgeAction.TapCreateGroup -> {
                buf.putInt(2)
                Unit
            }
            is BridgeAction.TapJoinGroup -> {
                buf.putInt(3)
                Unit
            }
            is BridgeAction.TapChannelPlusOne -> {
                buf.putInt(4)
                Unit
            }
            is BridgeAction.ToggleMenu -> {
                buf.putInt(5)
                Unit
            }
            is BridgeAction.MenuHome -> {
                buf.putInt(6)
                Unit
            }
            is BridgeAction.MenuSettings -> {
                buf.putInt(7)
                Unit
            }
            is BridgeAction.OpenAbout -> {
                buf.putInt(8)
                Unit
            }
            is BridgeAction.OpenLegal -> {
                buf.putInt(9)
                Unit
            }
            is BridgeAction.ToggleDeleteKeyEnabled -> {
                buf.putInt(10)
                Unit
            }
            is BridgeAction.ToggleScreenProtectionDisabled -> {
                buf.putInt(11)
                Unit
            }
            is BridgeAction.NavigateBack -> {
                buf.putInt(12)
                Unit
            }
            is BridgeAction.CloseOverlay -> {
                buf.putInt(13)
                Unit
            }
            is BridgeAction.SelectLanguage -> {
                buf.putInt(14)
                // The language tag String follows the int 14. Its size was already counted by
                // FfiConverterString.allocationSize on the same field, so the space reserved and
                // the bytes written come from one value.
                FfiConverterString.write(value.tag, buf)
                Unit
            }
            is BridgeAction.SetGroupName -> {
                buf.putInt(15)
                FfiConverterString.write(value.name, buf)
                Unit
            }
            is BridgeAction.SetGroupSize -> {
                buf.putInt(16)
                // A single UByte follows the tag, so the whole encoding is the 4 tag bytes plus
                // whatever FfiConverterUByte writes for the size.
                FfiConverterUByte.write(value.size, buf)
                Unit
            }
            is BridgeAction.SetGroupLifetime -> {
                buf.putInt(17)
                // The nested lifetime is written by its own converter into the same buffer,
                // continuing from the position left after the tag.
                FfiConverterTypeBridgeGroupLifetime.write(value.lifetime, buf)
                Unit
            }
            is BridgeAction.SubmitCreateGroup -> {
                buf.putInt(18)
                Unit
            }
            is BridgeAction.SubmitCreateChannel -> {
                buf.putInt(19)
                Unit
            }
            is BridgeAction.SetPendingChannelDetails -> {
                buf.putInt(20)
                // The three Strings are written in the order inviteCode, channelName,
                // initiatorNickname, the same order read passes them to the constructor.
                FfiConverterString.write(value.inviteCode, buf)
                FfiConverterString.write(value.channelName, buf)
                FfiConverterString.write(value.initiatorNickname, buf)
                Unit
            }
            is BridgeAction.OpenGroupSettings -> {
                buf.putInt(21)
                Unit
            }
            is BridgeAction.SaveGroupSettings -> {
                buf.putInt(22)
                Unit
            }
            is BridgeAction.SetOwnAvatar -> {
                buf.putInt(23)
                // The avatar bytes go through the byte array converter, which writes its own
                // length encoding ahead of the data, so read can find where the image ends.
                FfiConverterByteArray.write(value.image, buf)
                Unit
            }
            is BridgeAction.SetOwnNickname -> {
                buf.putInt(24)
                // The list goes first, then the index, then the optional nickname. A null nickname
                // still writes the optional converter's marker, so read always finds three fields
                // after tag 24.
                FfiConverterTypeBridgeEntityList.write(value.list, buf)
                FfiConverterUInt.write(value.index, buf)
                FfiConverterOptionalString.write(value.nickname, buf)
                Unit
            }
            is BridgeAction.GenerateGroupInvite -> {
                buf.putInt(25)
                Unit
            }
            is BridgeAction.SaveInvite -> {
                buf.putInt(26)
                Unit
            }
            is BridgeAction.OpenConsentInfo -> {
                buf.putInt(27)
                Unit
            }
            is BridgeAction.SelectEntityByIndex -> {
                buf.putInt(28)
                // The same list-then-index pair as tag 24, minus the nickname, keeping the layout
                // read expects for tag 28.
                FfiConverterTypeBridgeEntityList.write(value.list, buf)
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
            is BridgeAction.OpenGroupsList -> {
                buf.putInt(29)
                Unit
            }
            is BridgeAction.OpenMembershipList -> {
                buf.putInt(30)
                Unit
            }
            is BridgeAction.OpenChannelsList -> {
                buf.putInt(31)
                Unit
            }
            is BridgeAction.OpenChannelBlock -> {
                buf.putInt(32)
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
            is BridgeAction.RequestEntityRemoval -> {
                buf.putInt(33)
                FfiConverterTypeBridgeEntityList.write(value.list, buf)
                // The index follows the list here as well, so tags 28 and 33 carry identical
                // payload layouts.
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
            is BridgeAction.ConfirmEntityRemoval -> {
                buf.putInt(34)
                Unit
            }
            is BridgeAction.TapNote -> {
                buf.putInt(35)
                FfiConverterUByte.write(value.slotIndex, buf)
                Unit
            }
            is BridgeAction.TapPriorityAll -> {
                buf.putInt(36)
                Unit
            }
            is BridgeAction.TapPriorityCount -> {
                buf.putInt(37)
                Unit
            }
            is BridgeAction.LongTapParticipant -> {
                buf.putInt(38)
                FfiConverterUByte.write(value.slotIndex, buf)
                Unit
            }
            is BridgeAction.TapParticipant -> {
                buf.putInt(39)
                FfiConverterUByte.write(value.slotIndex, buf)
                Unit
            }
            is BridgeAction.LongTapSelfSlot -> {
                buf.putInt(40)
                FfiConverterUByte.write(value.slotIndex, buf)
                // The zone is written after the slot index, the same order read uses for tag 40.
                FfiConverterTypeSelfSlotZone.write(value.zone, buf)
                Unit
            }
            is BridgeAction.RequestRemoveParticipant -> {
                buf.putInt(41)
                FfiConverterUByte.write(value.slotIndex, buf)
                Unit
            }
            is BridgeAction.ConfirmRemoveParticipant -> {
                buf.putInt(42)
                Unit
            }
            is BridgeAction.RequestLeaveGroup -> {
                buf.putInt(43)
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
            is BridgeAction.ConfirmLeaveGroup -> {
                buf.putInt(44)
                Unit
            }
            is BridgeAction.SubmitJoinByCode -> {
                buf.putInt(45)
                FfiConverterString.write(value.code, buf)
                Unit
            }
            is BridgeAction.SubmitJoinByCodeNamed -> {
                buf.putInt(46)
                FfiConverterString.write(value.code, buf)
                FfiConverterString.write(value.nickname, buf)
                Unit
            }
            is BridgeAction.PollPendingInvites -> {
                buf.putInt(47)
                Unit
            }
            is BridgeAction.SendFile -> {
                buf.putInt(48)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                FfiConverterString.write(value.path, buf)
                // displayName is optional and always emits its marker, then the priority flag
                // follows unconditionally, keeping the four-field layout fixed for tag 48.
                FfiConverterOptionalString.write(value.displayName, buf)
                FfiConverterBoolean.write(value.priority, buf)
                Unit
            }
            is BridgeAction.SendFiles -> {
                buf.putInt(49)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                // The whole attachment list is written by the sequence converter before the
                // priority flag. read depends on that converter to know where the list ends and
                // the boolean begins.
                FfiConverterSequenceTypeBridgeOutgoingAttachment.write(value.files, buf)
                FfiConverterBoolean.write(value.priority, buf)
                Unit
            }
            is BridgeAction.SendPriorityFile -> {
                buf.putInt(50)
                FfiConverterString.write(value.path, buf)
                FfiConverterOptionalString.write(value.displayName, buf)
                Unit
            }
            is BridgeAction.SendPriorityFiles -> {
                buf.putInt(51)
                FfiConverterSequenceTypeBridgeOutgoingAttachment.write(value.files, buf)
                Unit
            }
            is BridgeAction.AddPriorityFiles -> {
                buf.putInt(52)
                // Tag 52 writes the same single sequence as tag 51, so the tag number is the only
                // thing separating the two actions.
                FfiConverterSequenceTypeBridgeOutgoingAttachment.write(value.files, buf)
                Unit
            }
            is BridgeAction.RemovePriorityFile -> {
                buf.putInt(53)
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
            is BridgeAction.RenamePriorityFile -> {
                buf.putInt(54)
                FfiConverterUInt.write(value.index, buf)
                FfiConverterString.write(value.name, buf)
                Unit
            }
            is BridgeAction.SaveAttachment -> {
                buf.putInt(55)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                // The id is written as a length-framed byte array, so the target path after it can
                // be located on read.
                FfiConverterByteArray.write(value.attachmentId, buf)
                FfiConverterString.write(value.targetPath, buf)
                Unit
            }
            is BridgeAction.CancelAttachment -> {
                buf.putInt(56)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                FfiConverterByteArray.write(value.attachmentId, buf)
                Unit
            }
            is BridgeAction.RequestAttachmentAgain -> {
                buf.putInt(57)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                FfiConverterByteArray.write(value.attachmentId, buf)
                Unit
            }
            is BridgeAction.SendMessage -> {
                buf.putInt(58)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is BridgeAction.TapVoiceCall -> {
                buf.putInt(59)
                Unit
            }
            is BridgeAction.VoiceCall -> {
                buf.putInt(60)
                FfiConverterTypeBridgeVoiceCallAction.write(value.action, buf)
                Unit
            }
            is BridgeAction.MarkDialogRead -> {
                buf.putInt(61)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                Unit
            }
            is BridgeAction.MarkDialogSeen -> {
                buf.putInt(62)
                FfiConverterUByte.write(value.peerSlotIndex, buf)
                // The ULong timestamp comes second, after the slot byte, matching the read order
                // for tag 62.
                FfiConverterULong.write(value.uptoSentAt, buf)
                Unit
            }
            is BridgeAction.SetDialogDraft -> {
                buf.putInt(63)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is BridgeAction.ToggleChatMessageExpanded -> {
                buf.putInt(64)
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
            is BridgeAction.ToggleChatMessageSelected -> {
                buf.putInt(65)
                FfiConverterUInt.write(value.index, buf)
                Unit
            }
            is BridgeAction.CancelChatSelection -> {
                buf.putInt(66)
                Unit
            }
            is BridgeAction.RequestDeleteChatSelection -> {
                buf.putInt(67)
                Unit
            }
            is BridgeAction.ConfirmDeleteChatSelection -> {
                buf.putInt(68)
                Unit
            }
            is BridgeAction.ConfirmDeleteChatSelectionForBoth -> {
                buf.putInt(69)
                Unit
            }
            is BridgeAction.ConfirmDeleteAllChatMessages -> {
                buf.putInt(70)
                Unit
            }
            is BridgeAction.SetDialogVanish -> {
                buf.putInt(71)
                // The seconds value is written as an unsigned int. A value of 0 is written like
                // any other, and what it means is left to whatever receives the action.
                FfiConverterUInt.write(value.secs, buf)
                Unit
            }
            is BridgeAction.TogglePriorityRecipient -> {
                buf.putInt(72)
                FfiConverterUByte.write(value.slotIndex, buf)
                Unit
            }
            is BridgeAction.SetPriorityDraft -> {
                buf.putInt(73)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is BridgeAction.CancelPriorityCompose -> {
                buf.putInt(74)
                Unit
            }
            is BridgeAction.SendPriority -> {
                buf.putInt(75)
                Unit
            }
            is BridgeAction.AcknowledgePriority -> {
                buf.putInt(76)
                FfiConverterUInt.write(value.messageIndex, buf)
                Unit
            }
            is BridgeAction.EditOwnMessage -> {
                buf.putInt(77)
                // messageIndex is always present, and each of the four optional fields after it
                // writes its own marker whether or not it holds a value. The layout for tag 77 is
                // therefore always five fields long.
                FfiConverterUInt.write(value.messageIndex, buf)
                FfiConverterOptionalString.write(value.text, buf)
                FfiConverterOptionalUInt.write(value.attachmentIndex, buf)
                FfiConverterOptionalString.write(value.name, buf)
                FfiConverterOptionalULong.write(value.messageTxn, buf)
                Unit
            }
            is BridgeAction.SendChannelPriority -> {
                buf.putInt(78)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is BridgeAction.SetParticipantBlock -> {
                buf.putInt(79)
                // The four flags are written in the same fixed sequence read uses, followed by the
                // optional blockSecs. Their meaning depends on position alone, since they share a
                // type.
                FfiConverterBoolean.write(value.blockPlain, buf)
                FfiConverterBoolean.write(value.blockPriority, buf)
                FfiConverterBoolean.write(value.blockForMe, buf)
                FfiConverterBoolean.write(value.blockForAll, buf)
                FfiConverterOptionalULong.write(value.blockSecs, buf)
                Unit
            }
            is BridgeAction.AcceptLogoPassword -> {
                buf.putInt(80)
                // code, then activation, then extension. This order is the only thing
                // distinguishing the two Strings when read rebuilds AcceptLogoPassword.
                FfiConverterString.write(value.code, buf)
                FfiConverterString.write(value.activation, buf)
                FfiConverterUInt.write(value.extension, buf)
                Unit
            }
            is BridgeAction.CheckSeatsPassword -> {
                buf.putInt(81)
                // 81 is the last tag handled here and in read. A new variant needs a fresh number
                // in both methods and a matching size case in allocationSize.
                FfiConverterString.write(value.code, buf)
                Unit
            }
        }
    }


}
