package com.solsalix.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.messageTextLocales
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import kotlinx.coroutines.delay
import uniffi.solsalix_ffi.BridgeDialogMessage

/*
 * Channel chat screen: header (or selection header), message list, attachment
 * strip, editing bar, input field, priority and send controls, font size steps
 * and the delete confirmation cards.
 */
@Composable
public fun ChannelChat(
    otherName: String,
    messages: List<BridgeDialogMessage>,
    chatExpanded: List<Int>,
    chatSelection: List<Int>,
    confirmingDelete: Boolean,
    sendPausedUntil: ULong? = null,
    onBack: () -> Unit,
    onStartVoiceCall: () -> Unit = {},
    onSendMessage: (String) -> Unit,
    onSendPriority: (String) -> Unit,
    onLongTapPeer: () -> Unit,
    onToggleExpand: (Int) -> Unit,
    onToggleSelect: (Int) -> Unit,
    onCancelSelection: () -> Unit,
    onRequestDelete: () -> Unit,
    onConfirmDelete: (Boolean) -> Unit,
    onDeleteAll: () -> Unit = {},
    onResend: (Int) -> Unit = {},
    priorityPausedUntil: ULong? = null,
    onAttachFiles: (List<PickedFile>, priority: Boolean) -> Unit = { _, _ -> },
    onOpenFile: (destKey: ByteArray, path: String, name: String) -> Unit = { _, _, _ -> },
    onOpenZip: (destKey: ByteArray, path: String, name: String) -> Unit = { _, _, _ -> },
    onSaveToPublic: ((destKey: ByteArray, path: String, name: String) -> Unit)? = null,
    onShareFile: ((destKey: ByteArray, path: String, name: String) -> Unit)? = null,
    savedPublicHashes: Set<String> = emptySet(),
    onUnsaveFromPublic: (destKey: ByteArray) -> Unit = {},
    onForgetAttachment: (destKey: ByteArray) -> Unit = {},
    onEditMessage: (ULong, String) -> Unit = { _, _ -> },
    onMessageMenu: (Int, Int, String) -> Unit = { _, _, _ -> },
    soundSignal: Boolean = false,
    vibrationSignal: Boolean = false,
    initialDraft: String?,
    sessionKey: UByte?,
    onDraftChange: (String) -> Unit,
    firstUnreadIndex: Int = 0,
    onReadUp: () -> Unit = {},
    cadence: UInt = 0u,
    onCadenceChange: (UInt) -> Unit = {},
    chatKey: String = "",
    onSeenUpTo: (ULong) -> Unit = {},
) {
    val t = rememberT()
    // All state keyed on sessionKey starts fresh when it changes. The draft is seeded from
    // initialDraft, or from an empty string when that is null.
    var draft by remember(sessionKey) { mutableStateOf(initialDraft ?: "") }
    // The cursor starts at the end of the seeded draft.
    var draftField by remember(sessionKey) { mutableStateOf(TextFieldValue(draft, TextRange(draft.length))) }
    var editingId by remember(sessionKey) { mutableStateOf<ULong?>(null) }
    // The focus requester is shared by the edit action, the tap target and the input field.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // The picked-file state is supplied by Vybrannoe.state, so writes to pickedFiles go through
    // it. attach runs first, and both run again whenever the chat or the session changes.
    var pickedFiles by remember(chatKey, sessionKey) {
        Vybrannoe.attach(context)
        Vybrannoe.state(chatKey)
    }
    var editingPickedIndex by remember(sessionKey) { mutableStateOf<Int?>(null) }
    var refusalKey by remember(sessionKey) { mutableStateOf<String?>(null) }
    var sizeWarning by remember(sessionKey) { mutableStateOf(false) }
    val localContext = LocalContext.current
    // The key is kept across recreation so the picker result always lands in the chat that
    // launched it, even if chatKey has changed by the time the result comes back.
    var pickerKey by rememberSaveable { mutableStateOf("") }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // An empty list, as returned when the picker is dismissed, leaves the strip and any
            // notice untouched. Otherwise both the file list and the notice are replaced, and a
            // null refusalKey clears an earlier notice.
            val outcome = Vybrannoe.add(localContext, pickerKey, uris)
            pickedFiles = outcome.files
            refusalKey = outcome.refusalKey
        }
    }

    // Transient notices clear themselves after five seconds.
    LaunchedEffect(refusalKey) {
        if (refusalKey != null) {
            delay(5000L)
            refusalKey = null
        }
    }
    // The size warning is cleared after five seconds, and typing clears it sooner.
    LaunchedEffect(sizeWarning) {
        if (sizeWarning) {
            delay(5000L)
            sizeWarning = false
        }
    }

    // The bubble size is loaded per chat and reloaded when chatKey changes, not when the session
    // changes.
    var bubbleSize by remember(chatKey) { mutableIntStateOf(BubbleSize.load(localContext, chatKey)) }
    val listState = rememberLazyListState()
    // sentCount grows by one on every send or priority send. It goes to LentaUNiza alongside the
    // message count.
    var sentCount by remember(sessionKey) { mutableIntStateOf(0) }
    val selecting = chatSelection.isNotEmpty()
    // uOboih is only read by the selection header and the delete confirmation.
    var uOboih by remember(sessionKey) { mutableStateOf(false) }
    var deleteAllConfirming by remember(sessionKey, chatKey) { mutableStateOf(false) }

    // Leaving selection mode resets the both-sides choice and the delete-all card, so the next
    // selection starts with both off.
    LaunchedEffect(selecting) {
        if (!selecting) {
            uOboih = false
            deleteAllConfirming = false
        }
    }
    // This only intercepts Back while selecting. A first Back closes the delete-all card if it is
    // open, and the next one cancels the selection.
    BackHandler(selecting) {
        if (deleteAllConfirming) {
            deleteAllConfirming = false
        } else {
            onCancelSelection()
        }
    }

    LentaUNiza(listState, messages.size, sentCount, messages.lastOrNull()?.clientTxnId, bubbleSize)
    VidnoDo(listState, messages, onSeenUpTo)
    DochitatVverh(listState, firstUnreadIndex, onReadUp)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(SolsalixColors.background)) {
            if (selecting) {
                ShapkaVybora(
                    chatSelection.size,
                    otherName,
                    uOboih,
                    { uOboih = it },
                    soundSignal,
                    vibrationSignal,
                    onCancelSelection,
                    onRequestDelete,
                    { deleteAllConfirming = true },
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = SolsalixSpacing.screenPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BackArrow({ onBack() }, "channel_chat_back")
                    Spacer(Modifier.width(12.dp))
                    // A plain tap on the name fires onLongTapPeer.
                    Text(
                        text = otherName,
                        modifier = Modifier.weight(1f).clickable(onClick = onLongTapPeer).testTag("channel_chat_peer_name"),
                        color = SolsalixColors.textPrimary,
                        fontSize = SolsalixTypo.body,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    NotificationSignals(soundSignal, vibrationSignal, "header_notification")
                    Box(
                        modifier = Modifier.size(48.dp).clickable(onClick = onStartVoiceCall).testTag("channel_chat_voice_call"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Call,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = SolsalixColors.success,
                        )
                    }
                    MenyuTriTochki(cadence, onCadenceChange)
                }
            }
            HorizontalDivider(thickness = 1.dp, color = SolsalixColors.border)
            // While selecting, a tap anywhere on the list with no visible ripple cancels the
            // selection. Arrangement.Bottom keeps a short history resting against the input row.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = selecting,
                    ) { onCancelSelection() }
                    .testTag("channel_chat_messages"),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Bottom,
            ) {
                // Expansion, selection and the toggle callbacks all work with positions in
                // messages, so chatExpanded and chatSelection refer to list indices, not to
                // message ids.
                itemsIndexed(messages) { index, message ->
                    ChannelMessageItem(
                        message = message,
                        index = index,
                        firstUnreadIndex = firstUnreadIndex,
                        bubbleSize = bubbleSize,
                        expanded = index in chatExpanded,
                        selected = index in chatSelection,
                        onToggleExpand = { onToggleExpand(index) },
                        onToggleSelect = { onToggleSelect(index) },
                        onResend = onResend,
                        onOpenFile = onOpenFile,
                        onOpenZip = onOpenZip,
                        onSaveToPublic = onSaveToPublic,
                        onShareFile = onShareFile,
                        savedPublicHashes = savedPublicHashes,
                        onUnsaveFromPublic = onUnsaveFromPublic,
                        onForgetAttachment = onForgetAttachment,
                        onEdit = { text ->
                            editingId = message.clientTxnId
                            draft = text
                            focusRequester.requestFocus()
                        },
                        onMessageMenu = onMessageMenu,
                    )
                }
            }
            NaborVChate()
            HorizontalDivider(thickness = 1.dp, color = SolsalixColors.border)
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp).imePadding(),
                verticalAlignment = Alignment.Bottom,
            ) {
                // While sending is paused, the attach button is hidden entirely rather than
                // disabled.
                if (sendPausedUntil == null) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                            .clickable {
                                // The key must be stored before launch, because the result
                                // callback reads pickerKey rather than the current chatKey.
                                pickerKey = chatKey
                                launcher.launch(arrayOf("*/*"))
                            }
                            .testTag("chat_attach"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("\uD83D\uDCCE", fontSize = 18.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = if (sizeWarning) 140.dp else 44.dp, max = 220.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = sendPausedUntil == null,
                        ) {
                            focusRequester.requestFocus()
                            keyboard?.show()
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    // When sending is paused, a notice with the end of the pause replaces the
                    // attachment strip, the editing bar and the input.
                    if (sendPausedUntil != null) {
                        Text(
                            text = t("chat.send_paused") + " \u2022 " + fmtBlock(sendPausedUntil),
                            modifier = Modifier.testTag("chat_blocked_field"),
                            color = SolsalixColors.disabled,
                            fontSize = SolsalixTypo.input,
                        )
                    } else {
                        Column {
                            refusalKey?.let { key ->
                                Text(t(key), color = SolsalixColors.danger, fontSize = 12.sp)
                            }
                            // The picked-file strip is capped at PICKED_MAX_VYSOTA and scrolls
                            // past that height.
                            Column(
                                Modifier
                                    .heightIn(max = PICKED_MAX_VYSOTA)
                                    .verticalScroll(rememberScrollState())
                            ) {
                                pickedFiles.forEachIndexed { index, file ->
                                    Row(
                                        modifier = Modifier
                                            .padding(vertical = 2.dp)
                                            .border(1.dp, SolsalixColors.border, RoundedCornerShape(8.dp))
                                            .padding(horizontal = 6.dp, vertical = 4.dp)
                                            .testTag("channel_picked_$index"),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text("\uD83D\uDCC4", fontSize = 12.sp)
                                        Spacer(Modifier.width(6.dp))
                                        Column(Modifier.weight(1f)) {
                                            if (editingPickedIndex == index) {
                                                // Renaming replaces only this entry, with a copy
                                                // that carries the new displayName. The rest of the
                                                // list keeps its order.
                                                BasicTextField(
                                                    value = file.displayName,
                                                    onValueChange = { name ->
                                                        pickedFiles = pickedFiles.toMutableList().also {
                                                            it[index] = file.copy(displayName = name)
                                                        }
                                                    },
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .testTag("channel_picked_${index}_name_input"),
                                                    textStyle = TextStyle(
                                                        color = SolsalixColors.textPrimary,
                                                        fontSize = 12.sp,
                                                        localeList = messageTextLocales(),
                                                    ),
                                                )
                                            } else {
                                                Text(
                                                    text = imyaSMnogotochiem(file.displayName),
                                                    color = SolsalixColors.textPrimary,
                                                    fontSize = 12.sp,
                                                    maxLines = 1,
                                                    style = LocalTextStyle.current.copy(localeList = messageTextLocales()),
                                                )
                                            }
                                            PometkaFaila(file, "channel_picked_${index}_mark")
                                        }
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            fmtSize(file.size.toULong(), t),
                                            color = SolsalixColors.textSecondary,
                                            fontSize = 10.sp,
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            text = if (editingPickedIndex == index) "\u2713" else "\u270e",
                                            modifier = Modifier
                                                .clickable {
                                                    // Only one row is in rename mode at a time. Tapping
                                                    // the same row's mark again closes it.
                                                    editingPickedIndex = if (editingPickedIndex == index) null else index
                                                }
                                                .testTag("channel_picked_${index}_edit"),
                                            fontSize = 18.sp,
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            text = "\u2715",
                                            modifier = Modifier
                                                .clickable {
                                                    // Removing the row that is being renamed also closes
                                                    // the rename field.
                                                    pickedFiles = pickedFiles.filterIndexed { j, _ -> j != index }
                                                    if (editingPickedIndex == index) editingPickedIndex = null
                                                }
                                                .testTag("channel_picked_${index}_remove"),
                                            color = SolsalixColors.danger,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                            // The notice shows if any picked file carries skrepkaBezOchistki.
                            if (pickedFiles.any { it.skrepkaBezOchistki }) {
                                Text(
                                    text = t("safe.clip_not_cleaned"),
                                    modifier = Modifier.testTag("channel_clip_not_cleaned"),
                                    color = SolsalixColors.danger,
                                    fontSize = 10.sp,
                                )
                            }
                            // The editing bar shows only while editingId is set. Cancelling also
                            // clears the draft and reports it as empty.
                            editingId?.let {
                                Row(
                                    modifier = Modifier.padding(bottom = 2.dp).testTag("channel_chat_editing_bar"),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(t("chat.editing"), color = SolsalixColors.textSecondary, fontSize = 12.sp)
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        text = "\u2715",
                                        modifier = Modifier
                                            .clickable {
                                                editingId = null
                                                draft = ""
                                                onDraftChange("")
                                            }
                                            .testTag("channel_chat_editing_cancel"),
                                        color = SolsalixColors.textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                            Box {
                                if (draft.isEmpty()) {
                                    Text(t("chat.input_placeholder"), color = SolsalixColors.disabled, fontSize = 12.sp)
                                }
                                // Keep the field in step when the draft is changed from outside the field.
                                if (draftField.text != draft) {
                                    draftField = TextFieldValue(draft, TextRange(draft.length))
                                }
                                val density = LocalDensity.current
                                // Input text follows the chosen bubble size, measured against the 12 sp base.
                                val scaledFontSize = with(density) {
                                    // The density is scaled by bubbleSize / 12, so 12 sp becomes
                                    // bubbleSize sp once converted back with the unscaled density.
                                    // For example, bubbleSize 16 turns 12 sp into 16 sp, and
                                    // bubbleSize 12 leaves it unchanged.
                                    with(Density(density.density * bubbleSize / 12f, density.fontScale)) {
                                        12.sp.toPx()
                                    }.toSp()
                                }
                                BasicTextField(
                                    value = draftField,
                                    onValueChange = { value ->
                                        sizeWarning = false
                                        draftField = value
                                        draft = value.text
                                        onDraftChange(value.text)
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRequester(focusRequester)
                                        .testTag("channel_chat_input"),
                                    textStyle = TextStyle(
                                        color = SolsalixColors.textPrimary,
                                        fontSize = scaledFontSize,
                                        localeList = messageTextLocales(),
                                        lineHeight = 1.35.em,
                                    ),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                )
                                if (sizeWarning) {
                                    Text(
                                        text = withLimits(t("chat.size_exceeded")) + "\n" + t("chat.size_expansion_note"),
                                        color = SolsalixColors.danger,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // Priority send needs text or files, and is refused while editing or while either
                // pause is active.
                val canSendPriority = (draft.isNotBlank() || pickedFiles.isNotEmpty()) &&
                    priorityPausedUntil == null && sendPausedUntil == null && editingId == null
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .border(
                            1.dp,
                            if (priorityPausedUntil == null) SolsalixColors.danger else SolsalixColors.disabled,
                            RoundedCornerShape(4.dp),
                        )
                        .clickable(enabled = canSendPriority) {
                            // Files are handed off before the text. Clearing the strip also closes
                            // any open rename, so a stale index can't point past the emptied list.
                            if (pickedFiles.isNotEmpty()) {
                                onAttachFiles(pickedFiles, true)
                                pickedFiles = emptyList()
                                editingPickedIndex = null
                            }
                            // A blank draft is not sent, but it is still cleared and reported as
                            // empty below. sentCount grows even when only files went out.
                            if (draft.isNotBlank()) {
                                onSendPriority(draft)
                            }
                            draft = ""
                            onDraftChange("")
                            sentCount++
                        }
                        .testTag("channel_chat_priority_toggle"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "!",
                        color = if (priorityPausedUntil == null) SolsalixColors.danger else SolsalixColors.disabled,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Because && binds tighter than ||, this reads as !((blank draft and no files) or
                // paused). Unlike priority send, it stays enabled while an edit is in progress.
                val canSend = !(draft.isBlank() && pickedFiles.isEmpty() || sendPausedUntil != null)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (canSend) SolsalixColors.success else SolsalixColors.disabled)
                        .clickable(enabled = canSend) {
                            // In edit mode, only the text goes to onEditMessage and the picked
                            // files are left in the strip. Otherwise files go first, then the text
                            // if it isn't blank.
                            val id = editingId
                            if (id != null) {
                                onEditMessage(id, draft)
                                editingId = null
                            } else {
                                if (pickedFiles.isNotEmpty()) {
                                    onAttachFiles(pickedFiles, false)
                                    pickedFiles = emptyList()
                                    editingPickedIndex = null
                                }
                                if (draft.isNotBlank()) {
                                    onSendMessage(draft)
                                }
                            }
                            // The draft is cleared on every path, including after an edit. The
                            // sync check by the input field then rebuilds draftField with an empty
                            // value.
                            draft = ""
                            onDraftChange("")
                            sentCount++
                        }
                        .testTag("channel_chat_send_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("\u25b2", color = SolsalixColors.background, fontSize = 18.sp)
                }
                Spacer(Modifier.width(8.dp))
                Column {
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(SolsalixColors.background)
                            .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
                            .clickable { bubbleSize = BubbleSize.increase(localContext, chatKey, bubbleSize) }
                            .testTag("channel_chat_font_inc"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = "+",
                            modifier = Modifier.requiredSize(24.dp),
                            tint = SolsalixColors.textPrimary,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(SolsalixColors.background)
                            .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
                            .clickable { bubbleSize = BubbleSize.decrease(localContext, chatKey, bubbleSize) }
                            .testTag("channel_chat_font_dec"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            fontStepRemoveIcon,
                            contentDescription = "\u2212",
                            modifier = Modifier.requiredSize(24.dp),
                            tint = SolsalixColors.textPrimary,
                        )
                    }
                }
            }
        }
        // The delete-all card wins over the ordinary delete confirmation, and it only shows while
        // a selection exists. The flag is cleared before onDeleteAll runs.
        if (deleteAllConfirming && selecting) {
            KartochkaUdaleniya(
                chatSelection.size,
                otherName,
                false,
                { deleteAllConfirming = false },
                true,
                {
                    deleteAllConfirming = false
                    onDeleteAll()
                },
            )
        } else if (confirmingDelete) {
            // Cancelling this card drops the whole selection. Confirming passes along the current
            // both-sides choice.
            KartochkaUdaleniya(
                chatSelection.size,
                otherName,
                uOboih,
                onCancelSelection,
                onConfirm = { onConfirmDelete(uOboih) },
            )
        }
    }
}
