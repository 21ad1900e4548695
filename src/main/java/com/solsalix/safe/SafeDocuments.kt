package com.solsalix.safe

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeDetails
import uniffi.solsalix_ffi.SafeVersion

/**
 * The open safe: the document list (search, order, trash, pages, selection and its menu), imports
 * through the picker, the properties of a document, the viewer, the way out (review of the
 * metadata, share, export, add to a message), the chat items offered to the safe, and the start
 * of an erasure. Back steps back inside through [safeStep].
 */
@Composable
internal fun SafeDocuments(
    runtime: SafeRuntime,
    target: SafeTarget?,
    incoming: SafeIncoming?,
    header: @Composable (@Composable RowScope.() -> Unit) -> Unit,
    safeStep: SafeBackStep,
) {
    val t = rememberT()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val listScroll = rememberScrollState()
    val page = remember { mutableStateOf<SafeAnswer.Page?>(null) }
    val query = remember { mutableStateOf("") }
    val byName = remember { mutableStateOf(false) }
    val trash = remember { mutableStateOf(false) }
    val paged = remember { mutableStateOf(false) }
    val searchOpen = remember { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val selected = remember { mutableStateOf(listOf<ByteArray>()) }
    val selectionMenu = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableStateOf<ULong?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val details = remember { mutableStateOf<SafeDetails?>(null) }
    val versions = remember { mutableStateOf<SafeAnswer.Versions?>(null) }
    val propertiesScroll = remember { mutableIntStateOf(0) }
    val newName = remember { mutableStateOf("") }
    val cardGroup = remember { mutableStateOf<String?>(null) }
    val groupNames = remember { mutableStateOf(mapOf<String, String>()) }
    val purged = remember { mutableStateOf<Int?>(null) }
    val replacement = remember { mutableStateOf<SafeDetails?>(null) }
    val viewing = remember { mutableStateOf<SafeDetails?>(null) }
    val viewingIndex = remember { mutableIntStateOf(0) }
    val selectedVersion = remember { mutableStateOf<SafeVersion?>(null) }
    val sharing = remember { mutableStateOf(false) }
    val review = remember { mutableStateOf<SafeReview?>(null) }
    val setReviews = remember { mutableStateOf(mapOf<String, SafeReview>()) }
    val shareSet = remember { mutableStateOf(listOf<SafeDetails>()) }
    val useOriginal = remember { mutableStateOf(false) }
    val viewOnly = remember { mutableStateOf(false) }
    val exportConfirmed = remember { mutableStateOf(false) }
    val shareConfirmed = remember { mutableStateOf(false) }
    val confirmedIds = remember { mutableStateOf(listOf<ByteArray>()) }
    val confirm = remember { mutableStateOf<Int?>(null) }
    // The erasure's own steps: 1 asks to go on, 2 takes the code.
    val erase = remember { mutableIntStateOf(0) }
    val eraseInput = remember { mutableStateOf(ByteArray(0)) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            replacement.value = null
        } else {
            action(scope, busy, error, progress) {
                importUri(context, runtime, uri, replacement, details, versions, progress)
                refresh(runtime, query, byName, trash, page)
            }
        }
    }
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        val file = details.value
        if (uri != null && file != null) action(scope, busy, error, progress) {
            runExport(file, context, runtime, useOriginal, review, progress, uri)
            closeExit(sharing, details, shareSet, review)
            selected.value = emptyList()
        }
    }
    val shareSheet = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        SafeShareOut.sweep(context)
        scope.launch { refreshAfterShare(shareSet, selected, details, runtime, query, byName, trash, page, error) }
        sharing.value = false
    }

    // Back steps back inside: dialogs, the viewer, the properties, the way out, the selection, the
    // search and the trash, in that order; only then does the Safe close.
    DisposableEffect(safeStep) {
        safeStep.inside = {
            when {
                confirm.value != null -> { confirm.value = null; true }
                viewing.value != null -> { viewing.value = null; selectedVersion.value = null; true }
                erase.intValue != 0 -> { erase.intValue = 0; clearInput(eraseInput); true }
                sharing.value -> { closeExit(sharing, details, shareSet, review); true }
                details.value != null -> { closeProperties(scope, busy, details, versions, listScroll, propertiesScroll); true }
                selected.value.isNotEmpty() -> { selected.value = emptyList(); true }
                searchOpen.value -> { searchOpen.value = false; true }
                trash.value -> { trash.value = false; true }
                else -> false
            }
        }
        onDispose {
            safeStep.inside = null
            clearInput(eraseInput)
            forgetReview(review.value)
        }
    }
    LaunchedEffect(query.value, byName.value, trash.value) {
        paged.value = false
        runCatching { refresh(runtime, query, byName, trash, page); loadGroupNames(runtime, groupNames) }
            .onFailure { if (it is CancellationException) throw it; error.value = safeErrorKey(it as Exception) }
        resetListScroll(listScroll, details, sharing)
    }
    LaunchedEffect(searchOpen.value) { requestSearchFocus(searchFocus, searchOpen) }
    LaunchedEffect(incoming) {
        if (incoming != null) action(scope, busy, error, progress) {
            importIncoming(context, runtime, incoming, progress)
            setNotice(notice, "safe.saved")
            refresh(runtime, query, byName, trash, page)
        }
    }
    // The review of what leaves the safe: one document, or each member of the shared set.
    LaunchedEffect(sharing.value, details.value, shareSet.value) {
        loadReview(context, runtime, review, details, sharing, trash, shareSet)
        if (sharing.value) loadReviews(context, runtime, shareSet, setReviews)
    }

    val open = viewing.value
    if (open != null) {
        if (shareSet.value.size > 1) Row(verticalAlignment = Alignment.CenterVertically) {
            ViewerNavigation(t, shareSet, viewingIndex, viewing)
        }
        SafeViewer(runtime, open, selectedVersion.value) { viewing.value = null; selectedVersion.value = null }
        return
    }

    header {
        SafeDocumentsHeader(t, runtime, picker, replacement, busy, selected.value.isNotEmpty(), details, sharing, selected,
            selectionMenu, scope, listScroll, trash, page, review, propertiesScroll, newName, cardGroup, useOriginal, viewOnly,
            exportConfirmed, shareConfirmed, shareSet, notice, groupNames, setReviews, error, progress, confirmedIds, confirm,
            paged, searchOpen, byName)
    }
    if (searchOpen.value) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(searchFocus).testTag("safe_search"),
            label = { Text(t("safe.search")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                action(scope, busy, error, progress) {
                    searchAndHideKeyboard(keyboard, paged, selected, runtime, query, byName, trash, page, searchOpen)
                }
            }),
            colors = safeFieldColors(),
        )
    }
    if (target != null && !sharing.value) Text(t("safe.choose_for_message"), fontSize = SolsalixTypo.caption)
    notice.value?.let { Text(t(it), Modifier.testTag("safe_notice"), color = SolsalixColors.success) }
    error.value?.let { Text(t(it), Modifier.testTag("safe_documents_error"), color = SolsalixColors.danger) }
    if (busy.value) {
        progress.value?.let { Text("${t("safe.working")} $it ${t("safe.bytes")}", fontSize = SolsalixTypo.caption) }
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = SolsalixColors.textSecondary)
    }

    val asking = confirm.value
    when {
        asking != null -> {
            Text(t(when (asking) { 0 -> "safe.confirm_trash"; 1 -> "safe.confirm_restore"; 2 -> "safe.confirm_delete"; else -> "safe.confirm_empty_trash" }),
                Modifier.testTag("safe_confirm_text"))
            SafeAction(t("safe.continue"), "safe_confirm", !busy.value, danger = asking != 1) {
                action(scope, busy, error, progress) {
                    runConfirmedAction(asking, confirmedIds, confirm, runtime, selected, details, versions, query, byName, trash, page)
                }
            }
            SafeAction(t("safe.cancel"), "safe_confirm_cancel", !busy.value) { confirm.value = null }
        }
        sharing.value -> SafeExitPanel(t, runtime, target, scope, context, details, shareSet, review, setReviews, useOriginal,
            viewOnly, exportConfirmed, shareConfirmed, notice, busy, error, progress, viewing, viewingIndex, sharing,
            selected, exporter, shareSheet)
        erase.intValue == 1 -> {
            Text(t("safe.erase_warning"), Modifier.testTag("safe_erase_warning"), color = SolsalixColors.danger)
            SafeAction(t("safe.continue"), "safe_erase_continue", !busy.value, danger = true) {
                action(scope, busy, error, progress) {
                    runtime.command { it.terminationStart(false) }
                    runtime.command { it.terminationFirst() }
                    erase.intValue = 2
                }
            }
            SafeAction(t("safe.cancel"), "safe_erase_cancel", !busy.value) { erase.intValue = 0 }
        }
        erase.intValue == 2 -> {
            Text(t("safe.erase_input"), Modifier.testTag("safe_erase_label"))
            SafeDoorPad(
                input = eraseInput.value,
                add = { b ->
                    if (eraseInput.value.size < 24) { val next = eraseInput.value + b; eraseInput.value.fill(0); eraseInput.value = next }
                    else error.value = "safe.input_limit"
                },
                onClear = SafeClearInput(eraseInput),
            )
            SafeAction(t("safe.erase"), "safe_erase_commit", !busy.value && eraseInput.value.isNotEmpty(), danger = true) {
                action(scope, busy, error, progress) {
                    val code = eraseInput.value.copyOf()
                    clearInput(eraseInput)
                    try {
                        runtime.command { it.terminationCommit(code) }
                    } finally {
                        code.fill(0)
                    }
                    erase.intValue = 0
                    // The door reads "Destroying" from here; the Safe goes on erasing from there.
                    runtime.lock()
                }
            }
            SafeAction(t("safe.cancel"), "safe_erase_cancel", !busy.value) { erase.intValue = 0; clearInput(eraseInput) }
        }
        else -> DocumentList(t, runtime, scope, page, selected, busy, error, progress, trash, paged, query, byName, listScroll,
            viewing, viewingIndex, shareSet, details, newName, cardGroup, groupNames, purged, propertiesScroll, sharing,
            confirmedIds, confirm, erase, target)
    }

    val shown = details.value
    if (shown != null && !sharing.value) {
        Dialog(onDismissRequest = { closeProperties(scope, busy, details, versions, listScroll, propertiesScroll) }) {
            SafeDocumentsPropertiesPanel(shown, t, scope, runtime, picker, listScroll, busy, details, versions, propertiesScroll,
                trash, cardGroup, groupNames, error, newName, page, query, byName, progress, replacement, viewing,
                selectedVersion).Content()
        }
    }
}

private fun closeExit(
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    details: androidx.compose.runtime.MutableState<SafeDetails?>,
    shareSet: androidx.compose.runtime.MutableState<List<SafeDetails>>,
    review: androidx.compose.runtime.MutableState<SafeReview?>,
) {
    sharing.value = false
    details.value = null
    shareSet.value = emptyList()
    forgetReview(review.value)
    review.value = null
}

@Composable
private fun DocumentList(
    t: (String) -> String,
    runtime: SafeRuntime,
    scope: kotlinx.coroutines.CoroutineScope,
    page: androidx.compose.runtime.MutableState<SafeAnswer.Page?>,
    selected: androidx.compose.runtime.MutableState<List<ByteArray>>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    progress: androidx.compose.runtime.MutableState<ULong?>,
    trash: androidx.compose.runtime.MutableState<Boolean>,
    paged: androidx.compose.runtime.MutableState<Boolean>,
    query: androidx.compose.runtime.MutableState<String>,
    byName: androidx.compose.runtime.MutableState<Boolean>,
    listScroll: androidx.compose.foundation.ScrollState,
    viewing: androidx.compose.runtime.MutableState<SafeDetails?>,
    viewingIndex: androidx.compose.runtime.MutableIntState,
    shareSet: androidx.compose.runtime.MutableState<List<SafeDetails>>,
    details: androidx.compose.runtime.MutableState<SafeDetails?>,
    newName: androidx.compose.runtime.MutableState<String>,
    cardGroup: androidx.compose.runtime.MutableState<String?>,
    groupNames: androidx.compose.runtime.MutableState<Map<String, String>>,
    purged: androidx.compose.runtime.MutableState<Int?>,
    propertiesScroll: androidx.compose.runtime.MutableIntState,
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    confirmedIds: androidx.compose.runtime.MutableState<List<ByteArray>>,
    confirm: androidx.compose.runtime.MutableState<Int?>,
    erase: androidx.compose.runtime.MutableIntState,
    target: SafeTarget?,
) {
    val rows = page.value?.rows.orEmpty()
    Column(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(listScroll).testTag("safe_list"),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (page.value != null && rows.isEmpty()) {
            Text(t(if (trash.value) "safe.trash_empty" else "safe.no_documents"), color = SolsalixColors.textSecondary)
        }
        rows.forEach { row ->
            val checked = selected.value.any { it.contentEquals(row.id) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SafeCheckbox(checked, row, busy, selected)
                Column(Modifier.weight(1f).clickable(enabled = !busy.value && !trash.value) {
                    action(scope, busy, error, progress) {
                        shareSet.value = emptyList()
                        viewing.value = (runtime.command { it.details(row.id) } as SafeAnswer.Details).details
                        viewingIndex.intValue = 0
                    }
                }.testTag("safe_row")) {
                    Text(row.name + if (row.conflict) " ⚠" else "", maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val deadline = row.trashDeadline
                    Text(if (deadline != null) "${t("safe.trash_until")} ${DateFormat.getDateInstance().format(Date(deadline.toLong()))}"
                        else DateFormat.getDateTimeInstance().format(Date(row.modifiedMs.toLong())),
                        fontSize = SolsalixTypo.caption, color = SolsalixColors.textSecondary)
                    row.group?.let { Text(izGruppy(t, groupNames.value[it]), fontSize = SolsalixTypo.caption) }
                }
                CompactIconButton("open", t("safe.properties"), {
                    action(scope, busy, error, progress) {
                        openProperties(runtime, row.id, listScroll, propertiesScroll, details, newName, cardGroup, groupNames)
                        sharing.value = false
                    }
                }, Modifier.testTag("safe_row_properties"), enabled = !busy.value, size = 32.dp)
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (paged.value) SafeAction(t("safe.first_page"), "safe_first_page", !busy.value) {
            action(scope, busy, error, progress) { reloadFirstPage(paged, selected, runtime, query, byName, trash, page) }
        }
        page.value?.cursor?.let { cursor ->
            SafeAction(t("safe.next"), "safe_next_page", !busy.value) {
                action(scope, busy, error, progress) { loadNextPage(cursor, paged, selected, runtime, query, byName, trash, page) }
            }
        }
    }
    if (trash.value && rows.isNotEmpty()) {
        SafeAction(t("safe.empty_trash"), "safe_empty_trash", !busy.value, danger = true) { confirm.value = 3 }
    }
    if (rows.any { r -> r.group != null && groupNames.value.isNotEmpty() && r.group !in groupNames.value }) {
        SafeAction(t("safe.purge_groups"), "safe_purge_groups", !busy.value) {
            purgeAndRefreshAction(runtime, groupNames, purged, query, byName, trash, page, scope, busy, error, progress)
        }
    }
    purged.value?.let { Text("${t("safe.purged")} $it", fontSize = SolsalixTypo.caption) }
    if (!trash.value && target == null && selected.value.isEmpty()) {
        SafeAction(t("safe.erase"), "safe_erase", !busy.value, danger = true) { erase.intValue = 1 }
    }
}

/** The way out for one document or a set: what the laundry removed, then share, export or add to the message. */
@Composable
private fun SafeExitPanel(
    t: (String) -> String,
    runtime: SafeRuntime,
    target: SafeTarget?,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    details: androidx.compose.runtime.MutableState<SafeDetails?>,
    shareSet: androidx.compose.runtime.MutableState<List<SafeDetails>>,
    review: androidx.compose.runtime.MutableState<SafeReview?>,
    setReviews: androidx.compose.runtime.MutableState<Map<String, SafeReview>>,
    useOriginal: androidx.compose.runtime.MutableState<Boolean>,
    viewOnly: androidx.compose.runtime.MutableState<Boolean>,
    exportConfirmed: androidx.compose.runtime.MutableState<Boolean>,
    shareConfirmed: androidx.compose.runtime.MutableState<Boolean>,
    notice: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    progress: androidx.compose.runtime.MutableState<ULong?>,
    viewing: androidx.compose.runtime.MutableState<SafeDetails?>,
    viewingIndex: androidx.compose.runtime.MutableIntState,
    sharing: androidx.compose.runtime.MutableState<Boolean>,
    selected: androidx.compose.runtime.MutableState<List<ByteArray>>,
    exporter: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    shareSheet: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
) {
    val single = details.value
    val docs = single?.let(::listOf) ?: shareSet.value
    val reviewOf = { d: SafeDetails -> if (single != null) review.value else setReviews.value[setKey(d)] }
    Column(Modifier.fillMaxWidth().testTag("safe_exit"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        docs.forEachIndexed { i, d ->
            Text(d.name, Modifier.clickable {
                viewingIndex.intValue = i
                viewing.value = d
            }.testTag("safe_exit_item"), maxLines = 1, overflow = TextOverflow.Ellipsis)
            val r = reviewOf(d)
            Text(when (r) {
                null -> t("safe.working")
                is SafeReview.Cleaned -> t("safe.mark_clean") + if (r.view.removed.isEmpty()) "" else ": " + r.view.removed.joinToString(", ")
                is SafeReview.AsIs -> t("safe.mark_as_is")
                is SafeReview.Refused -> t("safe.mark_risky")
            }, Modifier.testTag("safe_exit_review"), fontSize = SolsalixTypo.caption, color = SolsalixColors.textSecondary)
        }
        if (docs.any { reviewOf(it) is SafeReview.Cleaned }) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(useOriginal.value, { useOriginal.value = it }, Modifier.testTag("safe_use_original"), colors = safeCheckboxColors())
            Text(t("safe.use_original"), fontSize = SolsalixTypo.caption)
        }
        if (target?.viewOnlyAllowed == true) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(viewOnly.value, { viewOnly.value = it }, Modifier.testTag("safe_view_only_toggle"), colors = safeCheckboxColors())
            Text(t("safe.view_only"), fontSize = SolsalixTypo.caption)
        }
        // Sending what may still carry metadata takes a second tap.
        val risky = docs.any { val r = reviewOf(it); r !is SafeReview.AsIs && (r !is SafeReview.Cleaned || useOriginal.value) }
        val ready = !busy.value && docs.all { reviewOf(it) != null }
        if (target != null) {
            SafeAction(t("safe.add_to_message"), "safe_add_to_message", ready) {
                if (risky && !shareConfirmed.value) { shareConfirmed.value = true; notice.value = "safe.clip_not_cleaned"; return@SafeAction }
                action(scope, busy, error, progress) {
                    // One document goes as a set of one, with its own review.
                    if (shareSet.value.isEmpty()) {
                        review.value?.let { r -> setReviews.value = setReviews.value + (setKey(docs.single()) to r) }
                        shareSet.value = docs
                    }
                    addAllToMessage(target, shareSet, useOriginal, context, runtime, review, progress, setReviews, viewOnly, notice)
                    closeExit(sharing, details, shareSet, review)
                    selected.value = emptyList()
                }
            }
        } else {
            SafeAction(t("safe.share_out"), "safe_share", ready) {
                if (risky && !shareConfirmed.value) { shareConfirmed.value = true; notice.value = "safe.clip_not_cleaned"; return@SafeAction }
                action(scope, busy, error, progress) {
                    if (single != null) shareDocument(single, context, runtime, useOriginal, review, progress, shareSheet)
                    else launchShare(context, runtime, shareSheet, shareSet.value.map { d ->
                        SafeShareOut.Document(d.name, d.mediaType,
                            setExit(useOriginal, context, runtime, review, progress, setReviews, d).write)
                    })
                }
            }
            if (single != null) SafeAction(t("safe.export"), "safe_export", ready) {
                if (risky && !exportConfirmed.value) { exportConfirmed.value = true; notice.value = "safe.clip_not_cleaned"; return@SafeAction }
                runtime.pickerStarted()
                exporter.launch(createDocumentIntent(single))
            }
        }
        SafeAction(t("safe.cancel"), "safe_exit_cancel", !busy.value) { closeExit(sharing, details, shareSet, review) }
    }
}
