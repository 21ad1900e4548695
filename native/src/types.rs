//! The records and enums of the Kotlin FfiConverters (ffi.md §2.2-2.4), field for field in
//! constructor order. Object and port handles inside buffers are plain `u64`.

#![allow(dead_code)] // records the later work (safe, calls, dialogs) fills in

use crate::wire::{data_enum, flat_enum, record, Bytes};

flat_enum! {
    BridgeCallObservation { OUTGOING_REQUESTED, INCOMING_RECEIVED, INCOMING_PRESENTED, ANSWER_REQUESTED,
        LOCAL_DESCRIPTION_SET, REMOTE_DESCRIPTION_SET, ICE_CONNECTED, ICE_DISCONNECTED, AUDIO_FOCUS_GRANTED,
        AUDIO_FOCUS_LOST, ACTIVE, ENDED, FAILED, FGS_STARTED, FGS_STOPPED, PLATFORM_FAILED, PROCESS_STARTED,
        MESSAGE_SERVICE_STARTED, MESSAGE_SERVICE_STOPPED, PROCESS_CRASH, PROCESS_ANR, PROCESS_NATIVE_CRASH }
    BridgeCallOutcome { TALKED, MISSED, DECLINED, CANCELLED }
    BridgeCallOwnerAction { CONFIRM_OUTGOING, CANCEL_OUTGOING, ANSWER_INCOMING, DECLINE_INCOMING, END_CURRENT, TOGGLE_MUTE }
    BridgeVoiceCallAction { CONFIRM_OUTGOING, CANCEL_OUTGOING, ANSWER_INCOMING, DECLINE_INCOMING, END_CURRENT, TOGGLE_MUTE }
    BridgeCallPacketType { OFFER, RINGING, ANSWER, ICE, DECLINE, BUSY, CANCEL, HANGUP, RESTART_REQUEST }
    BridgeConnection { OFFLINE, CONNECTING, ONLINE }
    BridgeDeliveryState { SENDING, PENDING, SENT, FAILED, RECEIVED }
    BridgeEntityList { GROUPS, MEMBERSHIP, CHANNELS }
    BridgeError { STORAGE_UNAVAILABLE, ATTACHMENT_UNREADABLE, INVALID_INVITE_CODE, INVITE_NOT_FOUND,
        NETWORK_UNAVAILABLE, INVITE_NOT_CONFIRMED, INTERNAL, INVALID_NICKNAME, PAID_CAPACITY_TAKEN,
        SEATS_PASSWORD_INVALID, SEATS_PASSWORD_USED, SEATS_CAPACITY_TOO_LARGE }
    BridgeGroupLifetime { DAYS1, DAYS2, DAYS3, DAYS7, DAYS30, UNLIMITED }
    BridgeJoinKind { GROUP, CHANNEL_PLUS_ONE }
    BridgeOfflineNotice { MESSAGE_QUEUED, PRIORITY_QUEUED }
    BridgeOverlay { NONE, ABOUT, LEGAL, CONSENT_INFO, IOS_SCREEN_NOTICE, GROUPS_LIST, MEMBERSHIP_LIST,
        CHANNELS_LIST, REMOVE_GROUP_CONFIRM, LEAVE_GROUP_CONFIRM, REMOVE_CHANNEL_CONFIRM, LEAVE_CHANNEL_CONFIRM,
        INVITE_CODE, OWNER_RESTRICTION, PRIORITY_LIST, PRIORITY_SEND, PERSONAL_MUTE, SELF_PROFILE_EDIT,
        SELF_AVATAR_EDIT, REMOVE_PARTICIPANT_CONFIRM, NO_NETWORK }
    BridgeReentrySaveOutcome { SAVED, INVALID, STORAGE_UNAVAILABLE, WRITE_FAILED }
    BridgeScreen { MAIN, CREATE_GROUP, EDIT_GROUP, JOIN_GROUP, JOIN_CHANNEL, GROUP_FEED_OWNER, GROUP_FEED_MEMBER,
        CHAT, CHANNEL_CHAT, SETTINGS }
    BridgeTransferState { PREPARING, UPLOADING, COMMITTED, DESCRIPTOR_ACCEPTED_BY_RELAY, ANNOUNCED, DOWNLOADING,
        READY, FAILED, CANCELLED, UNAVAILABLE }
    // The Kotlin classes of these three were missing; the order is fixed here (ffi.md §2.2).
    SelfSlotZone { AVATAR, NAME }
    SlotIndicator { NONE, REGULAR, PRIORITY }
    PriorityIndicator { NONE, UNACKED, ACKED }
}

record! {
    BridgeAppState {
        screen: BridgeScreen, overlay: BridgeOverlay, previous_overlay: Option<BridgeOverlay>,
        owner_restriction_slot: Option<u8>, menu_open: bool, consent_given: bool,
        groups_count: u32, membership_count: u32, channels_count: u32,
        groups_list: Vec<String>, membership_list: Vec<String>, channels_list: Vec<String>,
        groups_regular_unread: Vec<bool>, groups_priority_unread: Vec<bool>,
        membership_regular_unread: Vec<bool>, membership_priority_unread: Vec<bool>,
        channels_regular_unread: Vec<bool>, channels_priority_unread: Vec<bool>,
        notify_groups_regular: bool, notify_groups_priority: bool, notify_membership_regular: bool,
        notify_membership_priority: bool, notify_channels_regular: bool, notify_channels_priority: bool,
        notify_global_regular: bool, notify_global_priority: bool,
        unread_regular_total: u32, unread_priority_total: u32, arrived_regular: u64, arrived_priority: u64,
        active_list: Option<BridgeEntityList>, active_index: Option<u32>,
        settings_delete_key_enabled: bool, settings_screen_protection_disabled: bool, locale: String,
        create_group_name: String, create_group_size: u8, create_group_size_max: u8, create_group_seats: u8,
        create_group_lifetime: BridgeGroupLifetime, create_group_expires_at: Option<u64>,
        invite_code: Option<String>, invite_is_channel: bool,
        priority_count: u8, priority_all_active: bool, priority_selected_slots: Bytes,
        priority_draft: Option<String>, priority_files: Vec<String>, priority_monitor_rows: Vec<BridgePriorityMonitorRow>,
        restriction_block_plain: bool, restriction_block_priority: bool, restriction_block_for_me: bool,
        restriction_block_for_all: bool, active_group_name: Option<String>, join_kind: BridgeJoinKind,
        dialog_peer_slot: Option<u8>, dialog_peer_name: Option<String>, chat_expanded: Vec<u32>,
        chat_selection: Vec<u32>, chat_selection_confirming: bool, chat_block_remaining_secs: Option<u64>,
        priority_block_remaining_secs: Option<u64>, can_create_channel_here: bool, dialog_draft: Option<String>,
        dialog_compose_key: Option<String>, compose_keys_revision: u64, dialog_vanish_secs: u32,
        termination_delivery_failed: bool, last_error: Option<BridgeError>, join_in_progress: bool,
        persistence_active: bool, offline_notice: Option<BridgeOfflineNotice>, connection: BridgeConnection,
    }
    BridgeAttachment { attachment_id: Bytes, kind: u8, size: u64, mime: String, filename: String,
        blurhash: Option<String>, transfer: BridgeTransferState, parts_total: u64, parts_done: u64, view_only: bool }
    BridgeAvatarRevision { slot_index: u8, revision: u64 }
    BridgeCallDeliveryGrant { opaque: Bytes, remaining_millis: u64 }
    BridgeCallIceCandidate { mid: String, m_line_index: u32, candidate: String }
    BridgeCallIceBody { candidates: Vec<BridgeCallIceCandidate>, end_of_candidates: bool }
    BridgeCallLine { outgoing: bool, outcome: BridgeCallOutcome, started_at_unix: u64, talk_from_unix: u64, talk_to_unix: u64 }
    BridgeCallOfferBody { grant: Bytes, sdp: String }
    BridgeCallOwnerEvent { sequence: u64, event: BridgeCallOwnerEventKind }
    BridgeCallPacket { packet_type: BridgeCallPacketType, call_id: Bytes, target_pid: Bytes, direction_sequence: u64,
        negotiation_revision: u32, body: Bytes }
    BridgeCallSignal { packet_type: BridgeCallPacketType, call_id: Bytes, direction_sequence: u64,
        negotiation_revision: u32, body: Bytes }
    BridgeDialogAddress { group_id: String, peer_lo: String, peer_hi: String }
    BridgeDialogChange { address: BridgeDialogAddress, revision: u64, terminal: bool }
    BridgeDialogMessage { from_self: bool, text: String, sent_at_unix: u64, is_read: bool, delivery: BridgeDeliveryState,
        is_priority: bool, acknowledged: bool, acknowledged_at_unix: u64, editable: bool, call: Option<BridgeCallLine>,
        vanish_notice_secs: Option<u32>, client_txn_id: u64, attachments: Vec<BridgeAttachment> }
    BridgeDialogSnapshot { address: BridgeDialogAddress, messages: Vec<BridgeDialogMessage>, revision: u64 }
    BridgeDialogWindow { first_index: u32, revision: u64, messages: Vec<BridgeDialogMessage> }
    BridgeOutgoingAttachment { path: String, display_name: Option<String>, view_only: bool }
    BridgePriorityMonitorRow { sender_slot: u32, recipient_slots: Vec<u32> }
    BridgeReentryConfig { enabled: bool, configured: bool, start_clicks: u8, numbers: Bytes, end_clicks: u8 }
    BridgeReentrySaveResult { outcome: BridgeReentrySaveOutcome, config: BridgeReentryConfig }
    BridgeTurnCredentials { urls: Vec<String>, username: String, password: String, expires_at: u64 }
    InviteQrMatrix { size: u32, dark: Vec<bool> }
    LegacyCapacityHeaders { authorization: String, dpop: String }
    LocaleInfo { tag: String, name: String }
    ParticipantView { slot_index: u8, display_name: Option<String>, is_occupied: bool, is_self: bool,
        indicator: SlotIndicator, priority_indicator: PriorityIndicator, note_available: bool, unread_count: u32,
        priority_unacked: u32, priority_acked: u32 }
    PurchaseDoorStatus { configured: bool, open: bool, wait_ms: u64 }
    SafeConnection { executor: u64, handle: u64 }
    SafeDetails { document: Bytes, version: Bytes, representation: Bytes, name: String, media_type: String,
        size: u64, modified_ms: u64, trash_deadline: Option<u64> }
    SafeDocument { id: Bytes, name: String, modified_ms: u64, conflict: bool, trash_deadline: Option<u64>, group: Option<String> }
    SafeKnownGroup { id: String, name: String }
    SafeLaundered { bytes: Bytes, removed: Vec<String>, kept: Vec<String>, unchecked: Vec<String>,
        warnings: Vec<String>, reencoded: bool }
    SafeVersion { size: u64, media_type: String, version: Bytes, representation: Bytes, ordinal: u64,
        created_ms: u64, preferred: bool }
    SafeVolume { capacity: u64, available: u64, allocation_unit: u64 }
    ScreenProtectionState { active: bool, platform_hint: String }
    ThemeTokens { color_background: String, color_background_vignette: String, color_text_primary: String,
        color_text_secondary: String, color_disabled: String, color_danger: String, color_success: String,
        color_border: String, color_button_shadow: String, font_heading_pt: u32, font_body_pt: u32,
        font_caption_pt: u32, font_input_pt: u32, screen_padding_pt: u32, list_item_gap_pt: u32,
        input_padding_pt: u32, min_tap_target_pt: u32, input_max_height_pt: u32, border_width_pt: u32,
        button_shadow_radius_pt: u32, button_shadow_offset_pt: u32 }
}

data_enum! {
    BridgeAction {
        1 ToggleConsent {} 2 TapCreateGroup {} 3 TapJoinGroup {} 4 TapChannelPlusOne {} 5 ToggleMenu {}
        6 MenuHome {} 7 MenuSettings {} 8 OpenAbout {} 9 OpenLegal {} 10 ToggleDeleteKeyEnabled {}
        11 ToggleScreenProtectionDisabled {} 12 NavigateBack {} 13 CloseOverlay {}
        14 SelectLanguage { tag: String }
        15 SetGroupName { name: String }
        16 SetGroupSize { size: u8 }
        17 SetGroupLifetime { lifetime: BridgeGroupLifetime }
        18 SubmitCreateGroup {} 19 SubmitCreateChannel {}
        20 SetPendingChannelDetails { invite_code: String, channel_name: String, initiator_nickname: String }
        21 OpenGroupSettings {} 22 SaveGroupSettings {}
        23 SetOwnAvatar { image: Bytes }
        24 SetOwnNickname { list: BridgeEntityList, index: u32, nickname: Option<String> }
        25 GenerateGroupInvite {} 26 SaveInvite {} 27 OpenConsentInfo {}
        28 SelectEntityByIndex { list: BridgeEntityList, index: u32 }
        29 OpenGroupsList {} 30 OpenMembershipList {} 31 OpenChannelsList {}
        32 OpenChannelBlock { index: u32 }
        33 RequestEntityRemoval { list: BridgeEntityList, index: u32 }
        34 ConfirmEntityRemoval {}
        35 TapNote { slot_index: u8 }
        36 TapPriorityAll {} 37 TapPriorityCount {}
        38 LongTapParticipant { slot_index: u8 }
        39 TapParticipant { slot_index: u8 }
        40 LongTapSelfSlot { slot_index: u8, zone: SelfSlotZone }
        41 RequestRemoveParticipant { slot_index: u8 }
        42 ConfirmRemoveParticipant {}
        43 RequestLeaveGroup { index: u32 }
        44 ConfirmLeaveGroup {}
        45 SubmitJoinByCode { code: String }
        46 SubmitJoinByCodeNamed { code: String, nickname: String }
        47 PollPendingInvites {}
        48 SendFile { peer_slot_index: u8, path: String, display_name: Option<String>, priority: bool }
        49 SendFiles { peer_slot_index: u8, files: Vec<BridgeOutgoingAttachment>, priority: bool }
        50 SendPriorityFile { path: String, display_name: Option<String> }
        51 SendPriorityFiles { files: Vec<BridgeOutgoingAttachment> }
        52 AddPriorityFiles { files: Vec<BridgeOutgoingAttachment> }
        53 RemovePriorityFile { index: u32 }
        54 RenamePriorityFile { index: u32, name: String }
        55 SaveAttachment { peer_slot_index: u8, attachment_id: Bytes, target_path: String }
        56 CancelAttachment { peer_slot_index: u8, attachment_id: Bytes }
        57 RequestAttachmentAgain { peer_slot_index: u8, attachment_id: Bytes }
        58 SendMessage { peer_slot_index: u8, text: String }
        59 TapVoiceCall {}
        60 VoiceCall { action: BridgeVoiceCallAction }
        61 MarkDialogRead { peer_slot_index: u8 }
        62 MarkDialogSeen { peer_slot_index: u8, upto_sent_at: u64 }
        63 SetDialogDraft { text: String }
        64 ToggleChatMessageExpanded { index: u32 }
        65 ToggleChatMessageSelected { index: u32 }
        66 CancelChatSelection {} 67 RequestDeleteChatSelection {} 68 ConfirmDeleteChatSelection {}
        69 ConfirmDeleteChatSelectionForBoth {} 70 ConfirmDeleteAllChatMessages {}
        71 SetDialogVanish { secs: u32 }
        72 TogglePriorityRecipient { slot_index: u8 }
        73 SetPriorityDraft { text: String }
        74 CancelPriorityCompose {} 75 SendPriority {}
        76 AcknowledgePriority { message_index: u32 }
        77 EditOwnMessage { message_index: u32, text: Option<String>, attachment_index: Option<u32>,
            name: Option<String>, message_txn: Option<u64> }
        78 SendChannelPriority { text: String }
        79 SetParticipantBlock { block_plain: bool, block_priority: bool, block_for_me: bool, block_for_all: bool,
            block_secs: Option<u64> }
        80 AcceptLogoPassword { code: String, activation: String, extension: u32 }
        81 CheckSeatsPassword { code: String }
    }
    BridgeCallOwnerEventKind {
        1 OutgoingRequested { scope: u64, peer_name: String, origin_diagnostic_context: Option<String> }
        2 IncomingSignal { scope: u64, packet: BridgeCallPacket, peer_name: String, incoming_wins_simultaneous_call: bool }
        3 ScopeDestroyed { scope: u64 }
        4 UserAction { v1: BridgeCallOwnerAction }
    }
    CallSendOutcome { 1 Accepted {} 2 RetryLater { retry_after_millis: u64 } 3 Rejected {} }
    SafeAnswer {
        1 Operation { operation: Bytes }
        2 ArchiveStep { complete: bool }
        3 Door { state: String }
        4 DoorStatus { state: String, wait_ms: u64 }
        5 ControlDone {}
        6 Details { details: SafeDetails }
        7 Versions { revision: u64, rows: Vec<SafeVersion>, cursor: Option<Bytes> }
        8 TerminationDone { complete: bool }
        9 Acknowledged {}
        10 Unlocked { cleanup_complete: bool }
        11 Request { generation: u64, number: u64 }
        12 Page { revision: u64, rows: Vec<SafeDocument>, cursor: Option<Bytes> }
        13 Reader { reader: u64 }
        14 Sheet { text: Bytes, first_group: u32, second_group: u32 }
        15 ArchiveDate { verified_at: Option<i64> }
        16 ImportRunning { operation: Bytes, bytes: u64 }
        17 ImportSaved { document: Bytes }
        18 ImportIncomplete { operation: Bytes, reason: String }
    }
    SafeBridgeError { 1 Failure { code: String } }
    WakeAlarmError { 1 Unavailable {} }
}

impl Default for BridgeCallOwnerEventKind {
    fn default() -> Self {
        Self::ScopeDestroyed { scope: 0 }
    }
}

impl ThemeTokens {
    /// The light palette of `ui/theme` (SolsalixTheme.kt, SolsalixTypo.kt, SolsalixSpacing.kt).
    pub fn standard() -> Self {
        let c = |s: &str| s.to_string();
        ThemeTokens {
            color_background: c("#F4F6F9"), color_background_vignette: c("#19000000"),
            color_text_primary: c("#182334"), color_text_secondary: c("#536176"), color_disabled: c("#758196"),
            color_danger: c("#B42332"), color_success: c("#247148"), color_border: c("#7A8699"),
            color_button_shadow: c("#33000000"), font_heading_pt: 22, font_body_pt: 16, font_caption_pt: 12,
            font_input_pt: 16, screen_padding_pt: 16, list_item_gap_pt: 8, input_padding_pt: 10,
            min_tap_target_pt: 48, input_max_height_pt: 160, border_width_pt: 1, button_shadow_radius_pt: 8,
            button_shadow_offset_pt: 0,
        }
    }
}
