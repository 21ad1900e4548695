/*
 * Compose screen for one channel's chat, plus top-level helpers that read, write and update
 * Compose state holders for that screen. ChannelChat keeps the draft, the text field value, the
 * edited message id, the picked files and the transient notices, keyed on sessionKey and chatKey
 * so they reset when either changes. Messages are drawn by ChannelMessageItem with positions
 * offset by firstIndex. The input row sends text through onSendMessage or onSendPriority, files
 * through onAttachFiles, and edits through onEditMessage. Files come from the system document
 * picker through Vybrannoe.add, and the bubble size is loaded and stepped per chat through
 * BubbleSize.
 */
package com.solsalix.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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

// State accessors and event handlers of the ChannelChat screen: sending text and files,
// picking, renaming and removing attachments, and resizing message bubbles.

private const val MAX_ATTACHMENTS = 10

/**
 * Each read/write helper from here down gets or sets the holder's value and nothing more; a write
 * to a Compose state holder makes any composition that read it recompose.
 */
internal fun writeText(state: MutableState<String>, s: String) {
    state.value = s
}
private fun writeTextField(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}
internal fun writeChannelId(state: MutableState<ULong?>, ul: ULong?) {
    state.value = ul
}
private fun writeAttachments(state: MutableState<List<PickedFile>>, list: List<PickedFile>) {
    state.value = list
}
private fun writeSelectedIndex(state: MutableState<Int?>, integer: Int?) {
    state.value = integer
}
private fun writeAlert(state: MutableState<String?>, s: String) {
    state.value = s
}
private fun writeTarget(state: MutableState<String>, s: String) {
    state.value = s
}
/**
 * No clamping happens here, unlike increaseBubbleSize and decreaseBubbleSize, which keep the value
 * within 12..28.
 */
private fun writeBubbleSize(state: MutableIntState, i: Int) {
    state.intValue = i
}
private fun writeCounter(state: MutableIntState, i: Int) {
    state.intValue = i
}
private fun readText(state: MutableState<String>): String = state.value
private fun readTextField(state: MutableState<TextFieldValue>): TextFieldValue = state.value
private fun readChannelId(state: MutableState<ULong?>): ULong? = state.value
private fun readAttachments(state: MutableState<List<PickedFile>>): List<PickedFile> = state.value
private fun readSelectedIndex(state: MutableState<Int?>): Int? = state.value
private fun readTitle(state: MutableState<String>): String = state.value
private fun readOverLimit(state: MutableState<Boolean>): Boolean = state.value
private fun writeOverLimit(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
private fun readRoute(state: MutableState<String>): String = state.value
internal fun readSize(state: MutableIntState): Int = state.intValue
private fun readCounter(state: MutableIntState): Int = state.intValue
private fun readPlaceholderVisible(state: MutableState<Boolean>): Boolean = state.value
private fun writePlaceholderVisible(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writeExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
// Result of the system file picker: too many files raise an alert, otherwise they go to the favourites
private fun onFilesPicked(context: Context, s: MutableState<List<PickedFile>>, s1: MutableState<String?>, s2: MutableState<String>, uris: List<Uri>): Unit {
    // A dismissed picker hands back an empty list, which leaves the files and the alert untouched.
    if (uris.isEmpty()) return
    // The limit counts files already held plus the new ones: 8 held and 3 picked gives 11 > 10 and
    // is refused whole, while 8 and 2 gives exactly 10 and passes.
    if (s.value.size + uris.size > MAX_ATTACHMENTS) {
        // The alert holds a key, not display text; it is the same key ChannelChat uses for its
        // refusal notice.
        s1.value = "chat.attachment_limit"
        return
    }
    // Files go under the key held in s2, which is not necessarily the chat now on screen.
    Vybrannoe.add(context, s2.value, uris)
}
// Back press closes the expanded panel first, otherwise runs the given action
private fun onBackPressed(function: Function0<Unit>, s: MutableState<Boolean>): Unit {
    if (s.value) {
        s.value = false
    } else {
        function()
    }
}
/**
 * Works on a copy and assigns it back, so the holder gets a new list object; removeAt throws when
 * i is outside the list.
 */
private fun removeAttachment(i: Int, s1: MutableState<List<PickedFile>>, s2: MutableState<Int?>): Unit {
    val list: MutableList<PickedFile> = s1.value.toMutableList()
    list.removeAt(i)
    s1.value = list
    val value: Int? = s2.value
    // A selected index equal to i is cleared; a selected index above i is left unchanged.
    if (value != null && value == i) {
        s2.value = null
    }
}
private fun toggleSelectedIndex(i: Int, s: MutableState<Int?>): Unit {
    val value: Int? = s.value
    // For a current value of 2, i = 2 gives null and i = 3 gives 3; a null current value always
    // gives i.
    val newValue: Int? = if (value != null && value == i) null else i
    s.value = newValue
}
private fun dismissMenu(s: Function0<Unit>, s1: MutableState<Boolean>): Unit {
    // The flag is cleared before the callback runs, so the callback already sees false.
    s1.value = false
    s()
}
/**
 * Passes the flag's current value to the callback without changing it.
 */
private fun notifyPlaceholderVisible(function: Function1<Boolean, Unit>, s: MutableState<Boolean>): Unit {
    function(s.value)
}
private fun increaseBubbleSize(context: android.content.Context, s: String, s1: MutableIntState): Unit {
    // The size steps up by one and is capped at 28: 27 becomes 28, and 28 stays 28 but is still
    // saved.
    s1.intValue = (s1.intValue + 1).coerceAtMost(28)
    val route: String = s
    // The new size is persisted under the route string, so each route keeps its own size.
    BubbleSize.save(context, route, s1.intValue)
}
private fun decreaseBubbleSize(context: android.content.Context, s: String, s1: MutableIntState): Unit {
    // The floor is 12: 13 becomes 12, and 12 stays 12 but is still saved again.
    s1.intValue = (s1.intValue - 1).coerceAtLeast(12)
    val route: String = s
    BubbleSize.save(context, route, s1.intValue)
}
/**
 * Ends editing, empties the text and reports the empty text to the callback, in that order.
 */
private fun clearInput(function1: Function1<String, Unit>, s: MutableState<ULong?>, s1: MutableState<String>): Unit {
    s.value = null
    val empty: String = ""
    s1.value = empty
    function1(empty)
}
/**
 * Files take precedence: when any are held they are sent with priority true and the text is not
 * sent. The text is still cleared in both branches, and the counter rises in both.
 */
private fun onSend(function1: Function2<List<PickedFile>, Boolean, Unit>, function1_2: Function1<String, Unit>, function1_3: Function1<String, Unit>, s: MutableState<List<PickedFile>>, s1: MutableIntState, s2: MutableState<Int?>, s3: MutableState<String>): Unit {
    if (s.value.isNotEmpty()) {
        s1.intValue = s1.intValue + 1
        val out: MutableList<PickedFile> = mutableListOf()
        for (pf in s.value) {
            // The display name is trimmed, and a blank result falls back to the file's name: "
            // a.txt " becomes "a.txt", while "  " becomes pf.name.
            val name: String = pf.displayName.trim().ifEmpty { pf.name }
            out.add(pf.copy(displayName = name))
        }
        // The callback gets a read-only snapshot before the holder is emptied on the next line.
        function1(out.toList(), true)
        s.value = kotlin.collections.emptyList()
        s2.value = null
    } else {
        s1.intValue = s1.intValue + 1
        // The trimmed text is passed without an emptiness check.
        function1_2(s3.value.trim())
    }
    val empty: String = ""
    s3.value = empty
    function1_3(empty)
}
/**
 * The given file, not the list's current element, is copied into slot i. The name is stored
 * untrimmed, because trimming happens only when the files are sent.
 */
private fun renameAttachment(s: MutableState<List<PickedFile>>, i: Int, file: PickedFile, v: String): Unit {
    val list: MutableList<PickedFile> = s.value.toMutableList()
    list[i] = file.copy(displayName = v)
    s.value = list
}
private fun pickFiles(s: String, launcher: ManagedActivityResultLauncher<Array<String>, *>, s1: MutableState<String>): Unit {
    s1.value = s
    launcher.launch(arrayOf("*/*"))
}
/**
 * Three cases in order. When an edit is open (s non-null), a non-empty trimmed text goes to
 * function1 with the channel id. Otherwise held files go to function1_3 without priority.
 * Otherwise a non-empty trimmed text goes to function1_4.
 */
private fun onSendOrPick(function1: Function2<ULong, String, Unit>, function1_2: Function1<String, Unit>, function1_3: Function2<List<PickedFile>, Boolean, Unit>, function1_4: Function1<String, Unit>, s: MutableState<ULong?>, s1: MutableState<String>, s2: MutableState<List<PickedFile>>, s3: MutableIntState, s4: MutableState<Int?>): Unit {
    val channelId: ULong
    val value: ULong? = s.value
    if (value != null) {
        channelId = value
        val trim: String = s1.value.trim()
        if (trim.isNotEmpty()) {
            function1(channelId, trim)
        }
        // The edit is closed and the text cleared even when the trimmed text was empty and nothing
        // was sent.
        s.value = null
        val empty: String = ""
        s1.value = empty
        function1_2(empty)
    } else {
        if (s2.value.isNotEmpty()) {
            s3.intValue = s3.intValue + 1
            val out: MutableList<PickedFile> = mutableListOf()
            // Same name rule as in onSend: a trimmed display name, or pf.name when that is blank.
            for (pf in s2.value) {
                val name: String = pf.displayName.trim().ifEmpty { pf.name }
                out.add(pf.copy(displayName = name))
            }
            function1_3(out.toList(), false)
            s2.value = kotlin.collections.emptyList()
            s4.value = null
            // After sending files the text is also cleared and the empty value is reported.
            s1.value = ""
            function1_2("")
        } else {
            // Blank text does nothing here; non-empty text is cleared without calling function1_2.
            val trim: String = s1.value.trim()
            if (trim.isNotEmpty()) {
                s3.intValue = s3.intValue + 1
                function1_4(trim)
                s1.value = ""
            }
        }
    }
}
/**
 * The limit is counted in UTF-8 bytes, not characters. 8000 three-byte characters make 24000 bytes
 * and pass, while 8001 make 24003 and are refused. A refused value only sets the flag and leaves
 * the field and text states unchanged.
 */
private fun onTextChanged(function1: Function1<String, Unit>, s: MutableState<Boolean>, s1: MutableState<TextFieldValue>, s2: MutableState<String>, v: TextFieldValue): Unit {
    val value: String = v.text
    if (value.toByteArray(Charsets.UTF_8).size > 24000) {
        s.value = true
    } else {
        s.value = false
        s1.value = v
        s2.value = value
        function1(value)
    }
}

/*
 * Channel chat screen: header (or selection header), message list, attachment
 * strip, editing bar, input field, priority and send controls, font size steps
 * and the delete confirmation cards.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
public fun ChannelChat(
    otherName: String,
    messages: List<BridgeDialogMessage>,
    chatExpanded: List<Int>,
    chatSelection: List<Int>,
    confirmingDelete: Boolean,
    sendPausedUntil: ULong? = null,
    canPost: Boolean = true,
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
    onAcknowledgePriority: (Int) -> Unit = {},
    priorityPausedUntil: ULong? = null,
    onAttachFiles: (List<PickedFile>, priority: Boolean) -> Unit = { _, _ -> },
    onSaveAttachment: (id: ByteArray, name: String, mime: String) -> Unit = { _, _, _ -> },
    onOpenAttachment: (id: ByteArray, name: String, mime: String) -> Unit = { _, _, _ -> },
    onCopyAttachment: (id: ByteArray, name: String, mime: String) -> Unit = { _, _, _ -> },
    onShareAttachment: (id: ByteArray, name: String, mime: String) -> Unit = { _, _, _ -> },
    openFailedIds: Set<String> = emptySet(),
    onCancelAttachment: (id: ByteArray) -> Unit = {},
    onRequestAttachmentAgain: (id: ByteArray) -> Unit = {},
    onEditMessage: (index: Int, txn: ULong, text: String) -> Unit = { _, _, _ -> },
    onRenameSentAttachment: (Int, Int, String) -> Unit = { _, _, _ -> },
    hooks: SafeChatHooks? = null,
    soundSignal: Boolean = false,
    vibrationSignal: Boolean = false,
    initialDraft: String?,
    sessionKey: UByte?,
    onDraftChange: (String) -> Unit,
    firstIndex: Int = 0,
    onReadUp: () -> Unit = {},
    vanishSecs: UInt = 0u,
    onSetVanish: (UInt) -> Unit = {},
    chatKey: String = "",
    onSeenUpTo: (ULong) -> Unit = {},
) {
    val t = rememberT()
    // Recreated from initialDraft whenever sessionKey changes; a null initialDraft starts the
    // draft empty.
    var draft by remember(sessionKey) { mutableStateOf(initialDraft ?: "") }
    // Starts with the cursor at the end of the draft.
    var draftField by remember(sessionKey) { mutableStateOf(TextFieldValue(draft, TextRange(draft.length))) }
    // Non-null while a message is being edited. A message's onEdit sets it to that message's
    // clientTxnId, loads the message text into the draft and focuses the input.
    var editingId by remember(sessionKey) { mutableStateOf<ULong?>(null) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    // Used as a delegate, so reads and writes of pickedFiles go to the holder Vybrannoe.state
    // returns for chatKey. Vybrannoe.attach(context) is called before that lookup each time the
    // keys change.
    var pickedFiles by remember(chatKey, sessionKey) {
        Vybrannoe.attach(context)
        Vybrannoe.state(chatKey)
    }
    // Index into pickedFiles of the file whose name is being edited, or null when none is.
    var editingPickedIndex by remember(sessionKey) { mutableStateOf<Int?>(null) }
    // Key of the notice shown above the picked files; null hides it.
    var refusalKey by remember(sessionKey) { mutableStateOf<String?>(null) }
    var sizeWarning by remember(sessionKey) { mutableStateOf(false) }
    val localContext = LocalContext.current
    // rememberSaveable keeps the key across activity recreation, so a picker result that arrives
    // after recreation still goes to the chat that launched it.
    var pickerKey by rememberSaveable { mutableStateOf("") }

    // OpenMultipleDocuments lets the user pick several documents and returns their URIs as a list.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            // An empty list, as returned when the picker is dismissed, leaves the strip and any
            // notice untouched. Otherwise the notice is replaced, and the file list too while the
            // launching chat is still shown; a null refusalKey clears an earlier notice.
            val outcome = Vybrannoe.add(localContext, pickerKey, uris)
            if (pickerKey == chatKey) pickedFiles = outcome.files
            refusalKey = outcome.refusalKey
        }
    }

    // Transient notices clear themselves after five seconds.
    LaunchedEffect(refusalKey) {
        // A new refusalKey restarts this effect, so a newer notice gets its own full five seconds.
        // A change back to null ends the wait early.
        if (refusalKey != null) {
            delay(5000L)
            refusalKey = null
        }
    }
    LaunchedEffect(sizeWarning) {
        // While the flag stays true, further refused edits do not restart the timer; a refused
        // edit after it clears sets it again.
        if (sizeWarning) {
            delay(5000L)
            sizeWarning = false
        }
    }

    // Loaded again from BubbleSize whenever chatKey changes, so each chat shows its own size.
    var bubbleSize by remember(chatKey) { mutableIntStateOf(BubbleSize.load(localContext, chatKey)) }
    val listState = rememberLazyListState()
    // Raised on every send and passed to LentaUNiza alongside messages.size, so it changes on
    // every send even before the message list does.
    var sentCount by remember(sessionKey) { mutableIntStateOf(0) }
    val selecting = chatSelection.isNotEmpty()
    // A flag toggled from the selection header and handed to the delete card and to
    // onConfirmDelete.
    var uOboih by remember(sessionKey) { mutableStateOf(false) }
    var deleteAllConfirming by remember(sessionKey, chatKey) { mutableStateOf(false) }

    // When the selection ends, both delete flags reset, so a later selection starts with them off.
    LaunchedEffect(selecting) {
        if (!selecting) {
            uOboih = false
            deleteAllConfirming = false
        }
    }
    // Active only while selecting. The first back press closes the delete-all card if it is open;
    // otherwise the press cancels the selection.
    BackHandler(selecting) {
        if (deleteAllConfirming) {
            deleteAllConfirming = false
        } else {
            onCancelSelection()
        }
    }

    // These three calls get the shared listState, so they work on the same scroll position the
    // LazyColumn below uses.
    LentaUNiza(listState, messages.size, sentCount, messages.lastOrNull()?.sentAtUnix, bubbleSize)
    VidnoDo(listState, messages, onSeenUpTo)
    DochitatVverh(listState, firstIndex, onReadUp)
    // Remembered per chatKey and provided through LocalNabor to the whole screen below,
    // NaborVChate included.
    val nabor = remember(chatKey) { Nabory.dlya(chatKey) }
    // Sets the same refusal key as the picker, so this notice shows in the same place and clears
    // after the same five seconds.
    PrinyatPeresylku(chatKey) { refusalKey = "chat.attachment_limit" }

    CompositionLocalProvider(LocalNabor provides nabor) {
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(SolsalixColors.background)) {
            // While any message is selected, the selection header replaces the normal header.
            if (selecting) {
                // Arguments in order: selected count, peer name, the flag and its setter, the two
                // signal flags, cancel, request delete, and a lambda that opens the delete-all
                // card.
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
                // Normal header: back arrow, peer name, notification signals, voice call button
                // and, for posters, the menu.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = SolsalixSpacing.screenPadding),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Calls onBack through a lambda each time the arrow is tapped.
                    BackArrow({ onBack() }, "channel_chat_back")
                    Spacer(Modifier.width(12.dp))
                    // A long tap on the name fires onLongTapPeer.
                    Text(
                        text = otherName,
                        modifier = Modifier.weight(1f).combinedClickable(onClick = {}, onLongClick = onLongTapPeer).testTag("channel_chat_peer_name"),
                        color = SolsalixColors.textPrimary,
                        fontSize = SolsalixTypo.body,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Shows the sound and vibration flags in the header.
                    NotificationSignals(soundSignal, vibrationSignal, "header_notification")
                    // The touch target is 48dp, while the icon inside is 20dp.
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
                    // Only the owner sets the channel's timer.
                    if (canPost) MenyuTriTochki(vanishSecs, onSetVanish)
                }
            }
            // This divider separates the header from the message list.
            HorizontalDivider(thickness = 1.dp, color = SolsalixColors.border)
            // Tapping empty list space cancels the selection, but only while selecting, and
            // without a ripple. Item keys are firstIndex + row, which keeps a message's key fixed
            // when earlier messages are loaded. For example, firstIndex 50 and row 0 give key 50;
            // after 20 earlier messages load, firstIndex 30 and row 20 give 50 again.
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
                // Expansion, selection and the toggle callbacks all work with positions in the
                // whole dialog (firstIndex + row), as chatExpanded and chatSelection hold them.
                itemsIndexed(messages, key = { row, _ -> firstIndex + row }) { row, message ->
                    ChannelMessageItem(
                        messages = messages,
                        row = row,
                        index = firstIndex + row,
                        bubbleSize = bubbleSize,
                        expanded = (firstIndex + row) in chatExpanded,
                        selected = (firstIndex + row) in chatSelection,
                        onToggleExpand = onToggleExpand,
                        onToggleSelect = onToggleSelect,
                        onAcknowledgePriority = onAcknowledgePriority,
                        onSaveAttachment = onSaveAttachment,
                        onOpenAttachment = onOpenAttachment,
                        onCopyAttachment = onCopyAttachment,
                        onShareAttachment = onShareAttachment,
                        openFailedIds = openFailedIds,
                        onCancelAttachment = onCancelAttachment,
                        onRequestAttachmentAgain = onRequestAttachmentAgain,
                        onEdit = {
                            editingId = message.clientTxnId
                            draft = message.text
                            focusRequester.requestFocus()
                        },
                        onRenameSentAttachment = onRenameSentAttachment,
                        hooks = hooks,
                    )
                }
            }
            // Sits between the list and the input area, inside the LocalNabor provider.
            NaborVChate()
            HorizontalDivider(thickness = 1.dp, color = SolsalixColors.border)
            // Only the owner posts; followers read.
            if (canPost) Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp).imePadding(),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The attach button is shown only while sending is not paused.
                if (sendPausedUntil == null) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                            .clickable {
                                // The chat key is recorded before launching, so the result lands
                                // with this chat even if the screen shows another one by then.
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
                // The minimum height grows to 140dp while the size warning shows, to make room for
                // its text; the box never grows past 220dp.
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
                            // A tap anywhere in the box focuses the input and asks for the soft
                            // keyboard; the tap is disabled while sending is paused.
                            focusRequester.requestFocus()
                            keyboard?.show()
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    // While paused, the input is replaced by a notice ending with fmtBlock of the
                    // pause value, converted from ULong to Long.
                    if (sendPausedUntil != null) {
                        Text(
                            text = t("chat.send_paused") + " \u2022 " + fmtBlock(sendPausedUntil.toLong()),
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
                            // beyond that.
                            Column(
                                Modifier
                                    .heightIn(max = PICKED_MAX_VYSOTA)
                                    .verticalScroll(rememberScrollState())
                            ) {
                                // Each picked file gets a row whose test tags carry its index in
                                // pickedFiles.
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
                                            // In edit mode each keystroke stores a new list with
                                            // this index replaced by a copy under the new name;
                                            // trimming waits until send.
                                            if (editingPickedIndex == index) {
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
                                                // Outside edit mode the name goes through
                                                // imyaSMnogotochiem and is shown on one line.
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
                                        // fmtSize gets the file size and t.
                                        Text(
                                            fmtSize(file.size, t),
                                            color = SolsalixColors.textSecondary,
                                            fontSize = 10.sp,
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            text = if (editingPickedIndex == index) "\u2713" else "\u270e",
                                            modifier = Modifier
                                                .clickable {
                                                    // Tapping the same row's toggle leaves edit mode,
                                                    // while tapping another row's toggle moves editing
                                                    // to that row.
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
                                                    // filterIndexed builds a new list without this
                                                    // index.
                                                    pickedFiles = pickedFiles.filterIndexed { j, _ -> j != index }
                                                    // Keeps editing on the same file after removal.
                                                    // Editing 3 and removing 1 gives 2, removing 5
                                                    // leaves 3, and removing the edited file itself
                                                    // clears editing.
                                                    if (editingPickedIndex == index) editingPickedIndex = null
                                                    else editingPickedIndex?.let { if (it > index) editingPickedIndex = it - 1 }
                                                }
                                                .testTag("channel_picked_${index}_remove"),
                                            color = SolsalixColors.danger,
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                            // Shown when at least one picked file has skrepkaBezOchistki set.
                            if (pickedFiles.any { it.skrepkaBezOchistki }) {
                                Text(
                                    text = t("safe.clip_not_cleaned"),
                                    modifier = Modifier.testTag("channel_clip_not_cleaned"),
                                    color = SolsalixColors.danger,
                                    fontSize = 10.sp,
                                )
                            }
                            // The editing bar shows while an edit is open; its cancel button drops
                            // the edit and the draft.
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
                                                // Cancelling an edit also empties the draft and
                                                // reports the empty draft, so the loaded message
                                                // text is not kept as a draft.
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
                                // The placeholder is drawn under the field only while the draft is
                                // empty.
                                if (draft.isEmpty()) {
                                    Text(t("chat.input_placeholder"), color = SolsalixColors.disabled, fontSize = 12.sp)
                                }
                                // Keep the field in step when the draft is changed from outside the field.
                                if (draftField.text != draft) {
                                    // Rebuilding the value puts the cursor at the end and drops
                                    // any selection; this runs after onEdit or a send changes the
                                    // draft.
                                    draftField = TextFieldValue(draft, TextRange(draft.length))
                                }
                                val density = LocalDensity.current
                                // Input text follows the chosen bubble size, measured against the 12 sp base.
                                val scaledFontSize = with(density) {
                                    // The density is scaled by bubbleSize/12 to convert 12 sp to
                                    // pixels, then converted back with the real density. For
                                    // bubbleSize 18 the factor is 1.5, so the field gets 18 sp;
                                    // the font scale is the same on both sides.
                                    with(Density(density.density * bubbleSize / 12f, density.fontScale)) {
                                        12.sp.toPx()
                                    }.toSp()
                                }
                                BasicTextField(
                                    value = draftField,
                                    onValueChange = { value ->
                                        // Text over 24000 UTF-8 bytes only raises the warning and
                                        // drops the edit, so the field keeps its last accepted value.
                                        if (value.text.toByteArray(Charsets.UTF_8).size > 24000) {
                                            sizeWarning = true
                                        } else {
                                            sizeWarning = false
                                            draftField = value
                                            draft = value.text
                                            onDraftChange(value.text)
                                        }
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
                                // The warning text comes from withLimits and shows below the
                                // field.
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
                // Priority sending needs a non-blank draft or at least one file, no priority
                // pause, no send pause, and no open edit. A draft of only spaces with no files
                // keeps the button disabled.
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
                            // Files go first with priority set, then a non-blank draft goes
                            // through onSendPriority; one tap can send both. The draft is passed
                            // untrimmed.
                            if (pickedFiles.isNotEmpty()) {
                                onAttachFiles(pickedFiles, true)
                                pickedFiles = emptyList()
                                editingPickedIndex = null
                            }
                            if (draft.isNotBlank()) {
                                onSendPriority(draft)
                            }
                            // Clearing the draft, reporting it and raising sentCount happen after
                            // every enabled tap.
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
                // && binds tighter than ||, so sending needs content and no send pause. The
                // priority pause and an open edit do not disable this button.
                val canSend = !(draft.isBlank() && pickedFiles.isEmpty() || sendPausedUntil != null)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (canSend) SolsalixColors.success else SolsalixColors.disabled)
                        .clickable(enabled = canSend) {
                            // An open edit sends only the edited text. The edit is looked up by
                            // clientTxnId among the loaded messages, and its position is reported
                            // as firstIndex + row. If the message is not loaded or the draft is
                            // blank, nothing is sent but the edit still closes. Picked files stay
                            // unsent while editing.
                            val id = editingId
                            if (id != null) {
                                val row = messages.indexOfFirst { it.clientTxnId == id }
                                if (row >= 0 && draft.isNotBlank()) onEditMessage(firstIndex + row, id, draft.trim())
                                editingId = null
                            } else {
                                // Without an edit, files go without priority and then a non-blank
                                // draft goes through onSendMessage, untrimmed.
                                if (pickedFiles.isNotEmpty()) {
                                    onAttachFiles(pickedFiles, false)
                                    pickedFiles = emptyList()
                                    editingPickedIndex = null
                                }
                                if (draft.isNotBlank()) {
                                    onSendMessage(draft)
                                }
                            }
                            // Runs after both branches: the draft empties, the empty draft is
                            // reported and sentCount rises.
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
                        // requiredSize ignores the 22dp box's constraints, so the 24dp icon is
                        // drawn centred and slightly larger than its box.
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = "+",
                            modifier = Modifier.requiredSize(24.dp),
                            tint = SolsalixColors.textPrimary,
                        )
                    }
                    // The decrease button mirrors the increase button, storing the value
                    // BubbleSize.decrease returns.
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
                            FontStepRemoveIcon,
                            contentDescription = "\u2212",
                            modifier = Modifier.requiredSize(24.dp),
                            tint = SolsalixColors.textPrimary,
                        )
                    }
                }
            }
        }
        // The delete-all card takes precedence over the regular confirmation, and shows only while
        // a selection exists.
        if (deleteAllConfirming && selecting) {
            // The card gets the flag as false and true in the slot after its dismiss lambda;
            // dismissing only closes the card and keeps the selection.
            KartochkaUdaleniya(
                chatSelection.size,
                otherName,
                false,
                { deleteAllConfirming = false },
                true,
                {
                    // The card is closed before onDeleteAll runs.
                    deleteAllConfirming = false
                    onDeleteAll()
                },
            )
        } else if (confirmingDelete) {
            // Here dismissing cancels the whole selection, and confirming passes the current flag
            // to onConfirmDelete.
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
}
