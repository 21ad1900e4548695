/*
 * Carries out the actions of the safe's document screen: browsing pages of documents, changing
 * their life state, names and versions, importing new documents and taking bytes back out. Every
 * core call goes through runtime.command, and each answer is cast to the SafeAnswer kind the call
 * is expected to give. Changes follow a fixed order: read a revision, take a request number with
 * changeWith, make the change under it, then acknowledge it. The UI state lives in Compose
 * MutableState holders that are passed in and written directly. `action` runs one job at a time,
 * and the export paths zero every plaintext buffer they handle.
 */
package com.solsalix.safe

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.screens.Pometka
import com.solsalix.ui.theme.SolsalixColors
import java.io.OutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.ParcelReader
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeBridgeException
import uniffi.solsalix_ffi.SafeDetails
import uniffi.solsalix_ffi.SafeDocument
import uniffi.solsalix_ffi.SafeHandle
import uniffi.solsalix_ffi.SafePending
import uniffi.solsalix_ffi.SafeSourcePort
import uniffi.solsalix_ffi.SafeVersion
import uniffi.solsalix_ffi.safeLaundryClean
import uniffi.solsalix_ffi.safeLaundryIsPasswordOffice

/** What one read from a safe document asks for. */
private const val READ_BYTES = 65_536u

/** How much of a document the encrypted-office check looks at. */
private const val OFFICE_CHECK_BYTES = 4 * 1024 * 1024

// ---- list, search, paging ----------------------------------------------------------------------

/** Loads a page of the documents (or of the trash) that match the query, in the chosen order. */
internal suspend fun refresh(
    runtime: SafeRuntime,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
    cursor: ByteArray? = null,
) {
    // A null cursor asks for the first page. If the core answers with anything other than a Page,
    // the cast throws instead of writing a wrong value to page.
    page.value = runtime.command { it.browse(query.value, byName.value, trash.value, cursor) } as SafeAnswer.Page
}

internal fun setPaged(paged: MutableState<Boolean>, value: Boolean) {
    paged.value = value
}

internal fun setSelected(selected: MutableState<List<ByteArray>>, value: List<ByteArray>) {
    selected.value = value
}

internal fun setNotice(notice: MutableState<String?>, key: String) {
    notice.value = key
}

internal fun selectedDetails(details: MutableState<SafeDetails?>) = details.value

internal fun isSharing(sharing: MutableState<Boolean>) = sharing.value

internal fun isSearchOpen(searchOpen: MutableState<Boolean>) = searchOpen.value

internal fun shareSetOf(shareSet: MutableState<List<SafeDetails>>) = shareSet.value

internal fun setViewingIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun setViewing(state: MutableState<SafeDetails?>, value: SafeDetails) {
    state.value = value
}

internal fun viewingIndexOf(state: MutableIntState) = state.intValue

/** One action at a time: busy while it runs, its failure shown as an error key. */
internal fun action(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableState<ULong?>,
    block: suspend () -> Unit,
) {
    // A second tap while a job is running is dropped, not queued. busy is set before launch, so a
    // repeat call that comes before the coroutine starts is dropped too.
    if (busy.value) return
    busy.value = true
    // The last error is cleared so that a new job never shows the message from an earlier one.
    error.value = null
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine ends normally and is not reported as
            // an error.
            throw e
        } catch (e: Exception) {
            // Only Exception subclasses become an error key. Other Throwables, such as Errors, are
            // not caught here.
            error.value = safeErrorKey(e)
        } finally {
            // This runs after success, failure and cancellation alike, so busy can never stay set
            // and the progress value is always reset.
            busy.value = false
            progress.value = null
        }
    }
}

// ---- changes through the core's request protocol ----------------------------------------------

/** The revision the safe's documents are at now. */
private suspend fun revision(runtime: SafeRuntime): ULong = (runtime.command { it.page(null) } as SafeAnswer.Page).revision

/** One change: a request number from the core, the change under it, then its acknowledgement. */
internal suspend fun changeWith(runtime: SafeRuntime, change: (SafeHandle, ULong, ULong) -> SafePending): SafeAnswer {
    // Each change needs a fresh generation and number from the core, and both are handed to the
    // change lambda.
    val request = runtime.command { it.issueRequest() } as SafeAnswer.Request
    try {
        // The core's answer to the change is returned as it is; callers here read state again
        // afterwards instead of using it.
        return runtime.command { change(it, request.generation, request.number) }
    } finally {
        // The request is acknowledged even when the change throws. By Kotlin's finally rules, an
        // exception from the acknowledgement replaces the change's own exception.
        runtime.command { it.acknowledgeRequest(request.generation, request.number) }
    }
}

/**
 * Kind 0 moves documents to the trash, 1 restores them, 2 deletes them for good.
 */
internal suspend fun changeLife(runtime: SafeRuntime, ids: List<ByteArray>, kind: Int) {
    // Each id gets its own revision read and its own request, so if one fails partway, the
    // documents before it stay changed.
    for (id in ids) {
        // The revision is read again for each document, so every change is based on the state left
        // by the one before it.
        val at = revision(runtime)
        // Kind 0 calls trash; every other value goes to changeLife as a UByte without any range
        // check here.
        changeWith(runtime) { h, generation, number ->
            if (kind == 0) h.trash(generation, number, at, id) else h.changeLife(generation, number, at, id, kind.toUByte())
        }
    }
}

/** Deletes every document in the trash for good. */
internal suspend fun emptyTrash(runtime: SafeRuntime) {
    // browse returns only one page at a time. The loop deletes that page's rows, asks again for
    // the first page of the trash, and stops once a page comes back empty.
    while (true) {
        // The arguments are an empty query, byName false, trash true and no cursor, which gives
        // the first page of the trash.
        val rows = (runtime.command { it.browse("", false, true, null) } as SafeAnswer.Page).rows
        if (rows.isEmpty()) return
        changeLife(runtime, rows.map { it.id }, 2)
    }
}

/** Forgets the names of groups that are gone, and counts the labels that named them. */
internal suspend fun purgeDeadGroups(
    runtime: SafeRuntime,
    groupNames: MutableState<Map<String, String>>,
    purged: MutableState<Int?>,
) {
    // The set keeps each group label once, whichever pages it turns up on.
    val labels = LinkedHashSet<String>()
    // Both the live list and the trash are walked, so a group that only trashed documents name
    // still counts as in use.
    for (inTrash in listOf(false, true)) {
        var cursor: ByteArray? = null
        do {
            val page = runtime.command { it.browse("", false, inTrash, cursor) } as SafeAnswer.Page
            // Documents without a group add nothing, because mapNotNullTo skips the null values.
            page.rows.mapNotNullTo(labels) { it.group }
            // A null cursor marks the last page and ends the loop for this list.
            cursor = page.cursor
        } while (cursor != null)
    }
    withContext(Dispatchers.IO) {
        // purged ends up as the size of the list this call returns for the collected labels.
        val gone = runtime.bridge.safeGoneGroups(labels.toList())
        runtime.bridge.safeGoneClear()
        // The name map is read again after the clear, so it shows what the bridge knows after the
        // purge.
        groupNames.value = runtime.bridge.safeKnownGroups().associate { it.id to it.name }
        purged.value = gone.size
    }
}

// ---- selection --------------------------------------------------------------------------------

@Composable
internal fun safeCheckboxColors() = CheckboxDefaults.colors(
    checkedColor = SolsalixColors.textPrimary,
    uncheckedColor = SolsalixColors.border,
    checkmarkColor = SolsalixColors.background,
)

/**
 * checked means the row is already selected: true removes its id and false appends it. Ids are
 * compared with contentEquals because ByteArray equality is by reference.
 */
internal fun toggle(checked: Boolean, row: SafeDocument, selected: MutableState<List<ByteArray>>) {
    selected.value = if (checked) selected.value.filterNot { it.contentEquals(row.id) } else selected.value + row.id
}

/**
 * The test tag and the 32 dp size are fixed here; enabled is passed through to CompactIconButton.
 */
@Composable
internal fun SelectionMenuButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    CompactIconButton("more", label, onClick, Modifier.testTag("safe_selection_menu"), enabled = enabled, size = 32.dp)
}

/** The actions on the selected documents: share (or add to the message), trash, restore, delete, select all, properties. */
@Composable
internal fun ColumnScope.SafeDocumentsSelectionMenu(
    scope: CoroutineScope,
    runtime: SafeRuntime,
    listScroll: ScrollState,
    t: (String) -> String,
    trash: MutableState<Boolean>,
    selectionMenu: MutableState<Boolean>,
    selected: MutableState<List<ByteArray>>,
    page: MutableState<SafeAnswer.Page?>,
    review: MutableState<SafeReview?>,
    propertiesScroll: MutableIntState,
    details: MutableState<SafeDetails?>,
    sharing: MutableState<Boolean>,
    newName: MutableState<String>,
    cardGroup: MutableState<String?>,
    useOriginal: MutableState<Boolean>,
    viewOnly: MutableState<Boolean>,
    exportConfirmed: MutableState<Boolean>,
    shareConfirmed: MutableState<Boolean>,
    shareSet: MutableState<List<SafeDetails>>,
    notice: MutableState<String?>,
    setGroups: MutableState<Map<String, String>>,
    setReviews: MutableState<Map<String, SafeReview>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    progress: MutableState<ULong?>,
    confirmedIds: MutableState<List<ByteArray>>,
    confirm: MutableState<Int?>,
) {
    // Snapshots the selection and the kind (0, 1 or 2, the same as in changeLife), so the
    // confirmation step acts on the ids as they were when the entry was tapped.
    fun ask(kind: Int) {
        confirmedIds.value = selected.value
        confirm.value = kind
    }
    // The ids are captured at composition, and the share and properties clicks below use this
    // list.
    val ids = selected.value
    // Outside the trash the menu offers share and trash; inside it offers restore and delete.
    if (!trash.value) {
        MenuEntry(t("safe.share_out"), "safe_menu_share", selectionMenu) {
            action(scope, busy, error, progress) {
                // Every detail is fetched before any state is touched. If one fetch fails, the job
                // ends through action's error path and the earlier review state is left as it was.
                val chosen = ids.map { id -> (runtime.command { it.details(id) } as SafeAnswer.Details).details }
                // The old review's cleaned bytes are zeroed before the reference to them is
                // dropped.
                forgetReview(review.value)
                review.value = null
                setReviews.value = emptyMap()
                // The choices from a previous share are reset so that none of them carry over into
                // this one.
                useOriginal.value = false
                viewOnly.value = false
                exportConfirmed.value = false
                shareConfirmed.value = false
                notice.value = null
                // One document is shared through its own review; several through the set.
                if (chosen.size == 1) {
                    shareSet.value = emptyList()
                    details.value = chosen.single()
                } else {
                    details.value = null
                    shareSet.value = chosen
                }
                // sharing is set last, after details or shareSet already holds what is to be
                // shared.
                sharing.value = true
            }
        }
        // This only asks for confirmation; the change itself happens wherever confirm is handled.
        MenuEntry(t("safe.trash"), "safe_menu_trash", selectionMenu) { ask(0) }
    } else {
        MenuEntry(t("safe.restore"), "safe_menu_restore", selectionMenu) { ask(1) }
        MenuEntry(t("safe.delete"), "safe_menu_delete", selectionMenu) { ask(2) }
    }
    // Select all takes only the rows of the page that is loaded, and selects nothing when no page
    // is loaded.
    MenuEntry(t("safe.select_all"), "safe_menu_select_all", selectionMenu) { selected.value = page.value?.rows.orEmpty().map { it.id } }
    // Properties are offered only when exactly one document is selected.
    if (ids.size == 1) {
        MenuEntry(t("safe.properties"), "safe_menu_properties", selectionMenu) {
            action(scope, busy, error, progress) {
                // Sharing is switched off once the properties have loaded, so the properties view
                // takes the place of any open share.
                openProperties(runtime, ids.single(), listScroll, propertiesScroll, details, newName, cardGroup, setGroups)
                sharing.value = false
            }
        }
    }
}

@Composable
private fun MenuEntry(label: String, tag: String, menu: MutableState<Boolean>, run: () -> Unit) {
    // The menu is closed before the entry's action runs.
    DropdownMenuItem(text = { Text(label) }, onClick = { menu.value = false; run() }, modifier = Modifier.testTag(tag))
}

/** Opens the properties of one document, remembering where the list stood. */
internal suspend fun openProperties(
    runtime: SafeRuntime,
    id: ByteArray,
    listScroll: ScrollState,
    propertiesScroll: MutableIntState,
    details: MutableState<SafeDetails?>,
    newName: MutableState<String>,
    cardGroup: MutableState<String?>,
    groupNames: MutableState<Map<String, String>>,
) {
    // The details are fetched first, so a failure here leaves every state holder unchanged.
    val opened = (runtime.command { it.details(id) } as SafeAnswer.Details).details
    // The row is looked up through every page of the list as it is browsed now; page keeps that
    // browsing (text, order, trash) as it is.
    var row: SafeDocument? = null
    var cursor: ByteArray? = null
    do {
        // Pages are fetched until the row turns up or the pages run out. For example, a row on the
        // third page costs three calls. If the row is never found, row stays null.
        val page = runtime.command { it.page(cursor) } as SafeAnswer.Page
        row = page.rows.firstOrNull { it.id.contentEquals(id) }
        cursor = page.cursor
    } while (row == null && cursor != null)
    // Group names are fetched only when the document belongs to a group.
    if (row?.group != null) loadGroupNames(runtime, groupNames)
    // The list's scroll position is saved so that it can be restored when the properties close.
    propertiesScroll.intValue = listScroll.value
    cardGroup.value = row?.group
    newName.value = opened.name
    // details is written last, so cardGroup and newName are already set when it becomes non-null.
    details.value = opened
}

/** The names of the groups this device knows, read once for the "from the group" labels. */
internal suspend fun loadGroupNames(runtime: SafeRuntime, groupNames: MutableState<Map<String, String>>) {
    // The load happens only while the map is empty. If the bridge knows no groups, the map stays
    // empty and the next call asks again.
    if (groupNames.value.isEmpty()) {
        groupNames.value = withContext(Dispatchers.IO) { runtime.bridge.safeKnownGroups().associate { it.id to it.name } }
    }
}

// ---- properties ---------------------------------------------------------------------------------

internal fun izGruppy(t: (String) -> String, name: String?): String =
    t("safe.from_group").replace("{name}", name ?: t("safe.group_gone"))

@Composable
internal fun RenameLabel(t: (String) -> String) {
    Text(t("safe.name_label"))
}

@Composable
internal fun safeFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = SolsalixColors.textPrimary,
    unfocusedTextColor = SolsalixColors.textPrimary,
    focusedBorderColor = SolsalixColors.textPrimary,
    unfocusedBorderColor = SolsalixColors.border,
    cursorColor = SolsalixColors.textPrimary,
)

private suspend fun reload(runtime: SafeRuntime, id: ByteArray, detailsState: MutableState<SafeDetails?>) {
    // Replaces the shown details with a fresh copy from the core.
    detailsState.value = (runtime.command { it.details(id) } as SafeAnswer.Details).details
}

/**
 * Returns a suspend lambda, typically run through action, so nothing happens until it is invoked.
 * The typed name is trimmed. The revision comes from the loaded page, or from the core when no
 * page is loaded. Afterwards the list and the details are read again, and newName falls back to
 * the trimmed name if the reload gave no details.
 */
internal fun renameFile(
    runtime: SafeRuntime,
    details: SafeDetails,
    page: MutableState<SafeAnswer.Page?>,
    newName: MutableState<String>,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    detailsState: MutableState<SafeDetails?>,
): suspend () -> Unit = {
    val name = newName.value.trim()
    val at = page.value?.revision ?: revision(runtime)
    changeWith(runtime) { h, generation, number -> h.rename(generation, number, at, details.document, name) }
    refresh(runtime, query, byName, trash, page)
    reload(runtime, details.document, detailsState)
    newName.value = detailsState.value?.name ?: name
}

/**
 * Fetches the first page of versions (null cursor) and replaces whatever was loaded before.
 */
internal fun loadVersions(
    runtime: SafeRuntime,
    details: SafeDetails,
    versions: MutableState<SafeAnswer.Versions?>,
): suspend () -> Unit = {
    versions.value = runtime.command { it.versions(details.document, null) } as SafeAnswer.Versions
}

/**
 * Appends the next page. copy takes the cursor and revision from the new answer and joins the
 * rows, so 20 loaded rows plus 20 new ones gives 40 rows carrying the new cursor.
 */
internal fun loadNextVersions(
    runtime: SafeRuntime,
    details: SafeDetails,
    cursor: ByteArray,
    versions: MutableState<SafeAnswer.Versions?>,
): suspend () -> Unit = {
    val next = runtime.command { it.versions(details.document, cursor) } as SafeAnswer.Versions
    versions.value = next.copy(rows = versions.value?.rows.orEmpty() + next.rows)
}

/**
 * The change is based on the revision of the versions answer being shown, not on the list page's.
 * The versions are then read again from the first page, which drops any pages appended earlier.
 */
internal fun preferVersion(
    runtime: SafeRuntime,
    answer: SafeAnswer.Versions,
    details: SafeDetails,
    version: SafeVersion,
    versions: MutableState<SafeAnswer.Versions?>,
    query: MutableState<String>,
    byName: MutableState<Boolean>,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
    detailsState: MutableState<SafeDetails?>,
): suspend () -> Unit = {
    changeWith(runtime) { h, generation, number ->
        h.preferVersion(generation, number, answer.revision, details.document, version.version)
    }
    versions.value = runtime.command { it.versions(details.document, null) } as SafeAnswer.Versions
    refresh(runtime, query, byName, trash, page)
    reload(runtime, details.document, detailsState)
}

// ---- bringing documents in ---------------------------------------------------------------------

/** Feeds an attachment received in a chat to the core's import. */
internal class ParcelSourceAdapter(private val reader: ParcelReader) : SafeSourcePort {
    /**
     * Any exception from the reader is replaced by a bare Failure("source"), so the bridge only
     * ever sees that one error.
     */
    override fun read(maximum: UInt): ByteArray = try {
        reader.read(maximum)
    } catch (e: Exception) {
        throw SafeBridgeException.Failure("source")
    }

    override fun releaseStream() {
        // A failure to release is ignored.
        runCatching { reader.release() }
    }
}

/** Imports one stream as a new document, or as a new version of [replace]; returns its id. */
internal suspend fun importFrom(
    context: Context,
    runtime: SafeRuntime,
    name: String,
    source: SafeSourcePort,
    expected: ULong?,
    origin: String?,
    replace: SafeDetails?,
    progress: MutableState<ULong?>,
): ByteArray {
    // The space adapter is built on the IO dispatcher.
    val space = withContext(Dispatchers.IO) { SafeSpaceAdapter(context) }
    val at = revision(runtime)
    // A replacement is built on the version that replace holds; a new import carries the origin
    // label instead.
    changeWith(runtime) { h, generation, number ->
        if (replace == null) h.importDocument(generation, number, at, ByteArray(0), name, source, expected, space, origin)
        else h.replaceDocument(generation, number, at, ByteArray(0), replace.document, replace.version, source, expected, space)
    }
    // Once the change is accepted, the import runs in steps. Each call reports progress in bytes
    // until the document is either saved or reported incomplete.
    while (true) {
        // Any other answer throws IllegalStateException through error().
        when (val step = runtime.command { it.importStep() }) {
            is SafeAnswer.ImportRunning -> progress.value = step.bytes
            is SafeAnswer.ImportSaved -> return step.document
            is SafeAnswer.ImportIncomplete -> throw SafeBridgeException.Failure(step.reason)
            else -> error("Unexpected import answer")
        }
    }
}

/** The picker's answer: a new document, or a new version of the document being replaced. */
internal suspend fun importUri(
    context: Context,
    runtime: SafeRuntime,
    uri: Uri,
    replacement: MutableState<SafeDetails?>,
    details: MutableState<SafeDetails?>,
    versions: MutableState<SafeAnswer.Versions?>,
    progress: MutableState<ULong?>,
) {
    // DISPLAY_NAME and SIZE are requested in that order, which is why the cursor reads indexes 0
    // and 1. A missing size becomes null. A failed query, a null cursor or an empty result falls
    // back to the last path segment, or "document", with no size.
    val (name, size) = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (!c.moveToFirst()) null
                else c.getString(0) to (if (c.isNull(1)) null else c.getLong(1).toULong())
            }
        }.getOrNull() ?: ((uri.lastPathSegment ?: "document") to null)
    }
    val replace = replacement.value
    // The pending replacement is cleared before the import starts, so a failed import does not
    // turn the next pick into a replacement.
    replacement.value = null
    // The source is closed in finally whether the import succeeds or not.
    val source = SafeSourceAdapter(context, uri)
    try {
        val id = importFrom(context, runtime, name, source, size, null, replace, progress)
        // After a replacement, the details are read again by the id that came back, and versions
        // is cleared so that it will be loaded again.
        if (replace != null) {
            reload(runtime, id, details)
            versions.value = null
        }
    } finally {
        source.close()
    }
}

/** Saves the chat items offered to the safe, then tells the chat they are taken. */
internal suspend fun importIncoming(context: Context, runtime: SafeRuntime, incoming: SafeIncoming, progress: MutableState<ULong?>) {
    // Items are imported in order. A failure stops the loop before consumed is called, and the
    // items saved before it stay in the safe.
    for (item in incoming.items) {
        val reader = item.open()
        try {
            // A group id that fails to read or is empty gives a null origin.
            val origin = runCatching { reader.groupId() }.getOrNull()?.takeIf { it.isNotEmpty() }
            importFrom(context, runtime, item.name, ParcelSourceAdapter(reader), reader.size(), origin, null, progress)
        } finally {
            // Each item's reader is closed once its import ends, whether it succeeded or not.
            reader.close()
        }
    }
    incoming.consumed()
}

// ---- taking documents out -------------------------------------------------------------------------

/** Streams a document's original bytes out of the safe, reporting the bytes written. */
internal suspend fun writeOriginal(
    runtime: SafeRuntime,
    progress: MutableState<ULong?>,
    details: SafeDetails,
    stream: OutputStream,
) {
    // The reader is opened for the exact version and representation in details.
    val reader = (runtime.command { it.viewVersion(details.document, details.version, details.representation) } as SafeAnswer.Reader).reader
    try {
        var at = 0uL
        // For a size of 150000, and if each read returns a full chunk, the reads give 65536, 65536
        // and 18928 bytes, and progress goes 65536, 131072, 150000.
        while (at < details.size) {
            val chunk = runtime.read(reader, at, READ_BYTES)
            // An empty chunk ends the loop, and the check below then fails if the size was not
            // reached.
            if (chunk.isEmpty()) break
            try {
                withContext(Dispatchers.IO) { stream.write(chunk) }
            } finally {
                // The chunk is zeroed even when the write throws.
                chunk.fill(0)
            }
            at += chunk.size.toULong()
            progress.value = at
        }
        // A short document throws IllegalStateException after its bytes have already been written.
        check(at == details.size) { "Document ended early" }
    } finally {
        reader.close()
    }
}

/** The whole document, up to [limit] bytes. */
private suspend fun readAll(runtime: SafeRuntime, file: SafeDetails, limit: Int): ByteArray {
    // The initial capacity is the smaller of the size and the limit, so it always fits in an Int.
    val out = java.io.ByteArrayOutputStream(minOf(file.size, limit.toULong()).toInt())
    val reader = (runtime.command { it.viewVersion(file.document, file.version, file.representation) } as SafeAnswer.Reader).reader
    try {
        var at = 0uL
        // Reading stops at the limit, and anything past it is dropped without an error.
        while (at < file.size && out.size() < limit) {
            val chunk = runtime.read(reader, at, READ_BYTES)
            if (chunk.isEmpty()) break
            // The last chunk is cut to the room left. A 4 MiB limit equals 64 full chunks of 65536
            // bytes.
            out.write(chunk, 0, minOf(chunk.size, limit - out.size()))
            chunk.fill(0)
            at += chunk.size.toULong()
        }
    } finally {
        reader.close()
    }
    return out.toByteArray()
}

/** The document with its metadata stripped by the core's laundry; a refusal carries its code. */
internal suspend fun cleanedView(context: Context, runtime: SafeRuntime, file: SafeDetails): CleanedView {
    // An oversized document is refused before any of it is read, with the code "too_large".
    if (file.size > MAX_STRIP_BYTES.toULong()) throw SafeCleanRefused("too_large")
    val source = readAll(runtime, file, MAX_STRIP_BYTES)
    try {
        val laundered = try {
            // The laundry runs on the Default dispatcher, and only a Failure from it is turned
            // into a refusal that keeps its code.
            withContext(Dispatchers.Default) { safeLaundryClean(source, file.mediaType) }
        } catch (e: SafeBridgeException.Failure) {
            throw SafeCleanRefused(e.code)
        }
        return CleanedView(file.document, file.version, laundered.bytes, laundered.removed, laundered.kept,
            laundered.unchecked, laundered.reencoded, laundered.warnings)
    } finally {
        // The plaintext source is zeroed however the laundry ends.
        source.fill(0)
    }
}

/** An Office document that is itself password-protected cannot be checked for metadata. */
internal suspend fun passwordOffice(context: Context, runtime: SafeRuntime, file: SafeDetails): Boolean {
    // Only the first OFFICE_CHECK_BYTES are read, and they are zeroed once the check has answered.
    val head = readAll(runtime, file, OFFICE_CHECK_BYTES)
    return try { safeLaundryIsPasswordOffice(head) } finally { head.fill(0) }
}

/**
 * Lowercase hex of the document bytes followed by the version bytes. For example, document 0x0a
 * and version 0x1f give "0a1f".
 */
internal fun setKey(file: SafeDetails): String =
    (file.document + file.version).joinToString("") { "%02x".format(it) }

/**
 * Only a Cleaned review holds bytes; any other review, or null, is left alone.
 */
internal fun forgetReview(review: SafeReview?) {
    (review as? SafeReview.Cleaned)?.view?.bytes?.fill(0)
}

/**
 * A cleaned exit always wins. Without one, AsIs gives AS_IS, and anything else, a null review
 * included, gives RISKY.
 */
private fun markOf(review: SafeReview?, cleaned: Boolean): Pometka = when {
    cleaned -> Pometka.CLEAN
    review is SafeReview.AsIs -> Pometka.AS_IS
    else -> Pometka.RISKY
}

/** How one document leaves the safe: its cleaned bytes when they were made and are wanted, else the original. */
internal fun exitOf(
    context: Context,
    runtime: SafeRuntime,
    useOriginal: MutableState<Boolean>,
    review: MutableState<SafeReview?>,
    progress: MutableState<ULong?>,
    details: SafeDetails,
): SafeExit {
    val current = review.value
    // The cleaned bytes are used only when the original is not forced, the review is Cleaned, and
    // its view belongs to this document. A Cleaned review of another document falls to the
    // original with a RISKY mark.
    return if (!useOriginal.value && current is SafeReview.Cleaned && current.view.isOf(details)) {
        // The lambda is deferred and writes only when the exit is carried out.
        SafeExit(markOf(current, true)) { exitOfCleanedView(it, current.view) }
    } else {
        SafeExit(markOf(current, false)) { exitOfOriginal(details, runtime, progress, it) }
    }
}

/** As [exitOf] for a member of the shared set, whose review kept no bytes: they are cleaned again as they are written. */
internal fun setExit(
    useOriginal: MutableState<Boolean>,
    context: Context,
    runtime: SafeRuntime,
    review: MutableState<SafeReview?>,
    progress: MutableState<ULong?>,
    setReviews: MutableState<Map<String, SafeReview>>,
    details: SafeDetails,
): SafeExit {
    // Reviews in the set are keyed by setKey, that is by document and version.
    val current = setReviews.value[setKey(details)]
    return if (!useOriginal.value && current is SafeReview.Cleaned) {
        // The bytes are cleaned again when the exit is written, and zeroed once they have gone out
        // or the write has failed.
        SafeExit(markOf(current, true)) { out ->
            val view = cleanedView(context, runtime, details)
            try { exitOfCleanedView(out, view) } finally { view.bytes.fill(0) }
        }
    } else {
        SafeExit(markOf(current, false)) { setExitOfOriginal(details, runtime, progress, it) }
    }
}

/** Opens the system share sheet for plaintext copies of [docs]; they are wiped once it returns. */
internal suspend fun launchShare(
    context: Context,
    runtime: SafeRuntime,
    shareSheet: ManagedActivityResultLauncher<Intent, ActivityResult>,
    docs: List<SafeShareOut.Document>,
) {
    // The chooser is built before pickerStarted is called, and the sheet is launched right after
    // that call.
    val chooser = SafeShareOut.sheet(context, docs)
    runtime.pickerStarted()
    shareSheet.launch(chooser)
}

/** The system's "save as" for one document. */
internal fun createDocumentIntent(details: SafeDetails): Intent =
    Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(details.mediaType)
        .putExtra(Intent.EXTRA_TITLE, details.name)
