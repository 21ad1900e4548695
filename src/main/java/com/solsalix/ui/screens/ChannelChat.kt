package com.solsalix.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

// State accessors and event handlers of the ChannelChat screen: sending text and files,
// picking, renaming and removing attachments, and resizing message bubbles.

private const val MAX_ATTACHMENTS = 10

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
    if (uris.isEmpty()) return
    // Existing and new files count together: 8 held plus 3 picked is 11, over 10, so the whole
    // batch is rejected and none are added. An empty pick returns without an alert.
    if (s.value.size + uris.size > MAX_ATTACHMENTS) {
        s1.value = "chat.attachment_limit"
        return
    }
    // Files are added under the target stored in s2 by pickFiles.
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
private fun removeAttachment(i: Int, s1: MutableState<List<PickedFile>>, s2: MutableState<Int?>): Unit {
    // A new list is stored rather than the old one mutated, so the state value actually changes. i
    // must be a valid index or removeAt throws.
    val list: MutableList<PickedFile> = s1.value.toMutableList()
    list.removeAt(i)
    s1.value = list
    val value: Int? = s2.value
    // The selection is cleared only when it points at the removed item.
    if (value != null && value == i) {
        s2.value = null
    }
}
private fun toggleSelectedIndex(i: Int, s: MutableState<Int?>): Unit {
    val value: Int? = s.value
    // Tapping the selected item again deselects it.
    val newValue: Int? = if (value != null && value == i) null else i
    s.value = newValue
}
private fun dismissMenu(s: Function0<Unit>, s1: MutableState<Boolean>): Unit {
    // The panel is closed before the callback runs.
    s1.value = false
    s()
}
private fun notifyPlaceholderVisible(function: Function1<Boolean, Unit>, s: MutableState<Boolean>): Unit {
    function(s.value)
}
private fun increaseBubbleSize(context: android.content.Context, s: String, s1: MutableIntState): Unit {
    // Size is capped at 28 and saved per route; at 28 another increase keeps 28.
    s1.intValue = (s1.intValue + 1).coerceAtMost(28)
    val route: String = s
    BubbleSize.save(context, route, s1.intValue)
}
private fun decreaseBubbleSize(context: android.content.Context, s: String, s1: MutableIntState): Unit {
    // Size never drops below 12.
    s1.intValue = (s1.intValue - 1).coerceAtLeast(12)
    val route: String = s
    BubbleSize.save(context, route, s1.intValue)
}
private fun clearInput(function1: Function1<String, Unit>, s: MutableState<ULong?>, s1: MutableState<String>): Unit {
    s.value = null
    val empty: String = ""
    s1.value = empty
    function1(empty)
}
private fun onSend(function1: Function2<List<PickedFile>, Boolean, Unit>, function1_2: Function1<String, Unit>, function1_3: Function1<String, Unit>, s: MutableState<List<PickedFile>>, s1: MutableIntState, s2: MutableState<Int?>, s3: MutableState<String>): Unit {
    // The counter is bumped on both paths, even when the trimmed text is empty.
    if (s.value.isNotEmpty()) {
        s1.intValue = s1.intValue + 1
        val out: MutableList<PickedFile> = mutableListOf()
        for (pf in s.value) {
            // A display name that trims to empty falls back to the file's own name.
            val name: String = pf.displayName.trim().ifEmpty { pf.name }
            out.add(pf.copy(displayName = name))
        }
        function1(out.toList(), true)
        s.value = kotlin.collections.emptyList()
        s2.value = null
    } else {
        s1.intValue = s1.intValue + 1
        function1_2(s3.value.trim())
    }
    val empty: String = ""
    s3.value = empty
    function1_3(empty)
}
private fun renameAttachment(s: MutableState<List<PickedFile>>, i: Int, file: PickedFile, v: String): Unit {
    val list: MutableList<PickedFile> = s.value.toMutableList()
    // The name is stored untrimmed; trimming and the empty fallback happen at send time.
    list[i] = file.copy(displayName = v)
    s.value = list
}
private fun pickFiles(s: String, launcher: ManagedActivityResultLauncher<Array<String>, *>, s1: MutableState<String>): Unit {
    s1.value = s
    launcher.launch(arrayOf("*/*"))
}
private fun onSendOrPick(function1: Function2<ULong, String, Unit>, function1_2: Function1<String, Unit>, function1_3: Function2<List<PickedFile>, Boolean, Unit>, function1_4: Function1<String, Unit>, s: MutableState<ULong?>, s1: MutableState<String>, s2: MutableState<List<PickedFile>>, s3: MutableIntState, s4: MutableState<Int?>): Unit {
    val channelId: ULong
    val value: ULong? = s.value
    // A pending channel id takes priority: its trimmed text goes to that id, and the id and input
    // are cleared even when the text is blank and nothing is sent.
    if (value != null) {
        channelId = value
        val trim: String = s1.value.trim()
        if (trim.isNotEmpty()) {
            function1(channelId, trim)
        }
        s.value = null
        val empty: String = ""
        s1.value = empty
        function1_2(empty)
    } else {
        // Attachments go before text and are passed with false, unlike onSend which passes true;
        // the typed text is discarded along with them.
        if (s2.value.isNotEmpty()) {
            s3.intValue = s3.intValue + 1
            val out: MutableList<PickedFile> = mutableListOf()
            for (pf in s2.value) {
                val name: String = pf.displayName.trim().ifEmpty { pf.name }
                out.add(pf.copy(displayName = name))
            }
            function1_3(out.toList(), false)
            s2.value = kotlin.collections.emptyList()
            s4.value = null
            s1.value = ""
            function1_2("")
        } else {
            val trim: String = s1.value.trim()
            // Blank text sends nothing, leaves the input untouched and does not bump the counter.
            if (trim.isNotEmpty()) {
                s3.intValue = s3.intValue + 1
                function1_4(trim)
                s1.value = ""
            }
        }
    }
}
private fun onTextChanged(function1: Function1<String, Unit>, s: MutableState<Boolean>, s1: MutableState<TextFieldValue>, s2: MutableState<String>, v: TextFieldValue): Unit {
    val value: String = v.text
    // Text over 24000 UTF-8 bytes only raises the over-limit flag and drops the edit, so the field
    // keeps its last accepted value. Bytes, not chars, are counted: 8000 three-byte characters
    // make exactly 24000 and pass, one more rejects the edit.
    if (value.toByteArray(Charsets.UTF_8).size > 24000) {
        s.value = true
    } else {
        s.value = false
        s1.value = v
        s2.value = value
        function1(value)
    }
}
// Item keys are the row index shifted by i
private fun addChatItems(list: List<MsgRow>, i: Int, s: MutableIntState, list_2: List<Pair<ULong, UByte>>, list_3: List<Invite>, function1: Function1<String, Unit>, function1_2: Function1<String, Unit>, function1_3: Function1<String, Unit>, function1_4: Function3<MsgRow?, String?, MsgView?, Unit>, function1_5: Function3<MsgRow?, String?, MsgView?, Unit>, function1_6: Function3<MsgRow?, String?, MsgView?, Unit>, function1_7: Function3<MsgRow?, String?, MsgView?, Unit>, set: Set<ULong?>, function1_8: Function1<String, Unit>, function1_9: Function1<String, Unit>, s2: MutableState<String?>, s3: MutableState<String?>, function1_10: Function3<MsgRow?, String?, Boolean?, Unit>, requester: FocusRequester, lazyListScope: LazyListScope): Unit {
    // Keys must stay unique across the whole list, so i has to place these rows clear of any other
    // item keys.
    lazyListScope.items(
        list.size,
        { i_3: Int -> i + i_3 },
        itemContent = ChannelChatItemContent(list,s,list_2,list_3,function1,function1_2,function1_3,function1_4,function1_5,function1_6,function1_7,set,function1_8,function1_9,s2,s3,function1_10,requester)
    )
}
