/*
 * Lays out the Safe tab's header action row in one of two modes. In selection mode it shows how
 * many items are selected and a dropdown of selection actions, handing the caller's MutableState
 * holders straight through to SafeDocumentsSelectionMenu. Otherwise it shows the folder button
 * with its tooltip, then trash, search and sort toggles that flip Boolean states owned by the
 * caller. Every button is disabled while busy is true.
 */
package com.solsalix.safe

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeDetails

/**
 * The Safe header actions: the selection header while choosing, otherwise the
 * folder picker, trash, search and sort.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RowScope.SafeDocumentsHeader(
    t: (String) -> String,
    runtime: SafeRuntime,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    replacement: MutableState<SafeDetails?>,
    busy: MutableState<Boolean>,
    choosing: Boolean,
    details: MutableState<SafeDetails?>,
    sharing: MutableState<Boolean>,
    selected: MutableState<List<ByteArray>>,
    selectionMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    listScroll: ScrollState,
    trash: MutableState<Boolean>,
    page: MutableState<SafeAnswer.Page?>,
    review: MutableState<SafeReview?>,
    propertiesScroll: MutableIntState,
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
    error: MutableState<String?>,
    progress: MutableState<ULong?>,
    confirmedIds: MutableState<List<ByteArray>>,
    confirm: MutableState<Int?>,
    paged: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    byName: MutableState<Boolean>,
) {
    // Selection mode applies while choosing unless a details view is open with sharing on; for
    // example choosing=true, details set and sharing=true falls through to the normal icons, while
    // the same with sharing=false shows the selection header.
    if (choosing && (details.value == null || !sharing.value)) {
        SafeDocumentsSelectionHeader(
            t = t,
            scope = scope,
            runtime = runtime,
            listScroll = listScroll,
            trash = trash,
            selectionMenu = selectionMenu,
            selected = selected,
            page = page,
            review = review,
            propertiesScroll = propertiesScroll,
            details = details,
            sharing = sharing,
            newName = newName,
            cardGroup = cardGroup,
            useOriginal = useOriginal,
            viewOnly = viewOnly,
            exportConfirmed = exportConfirmed,
            shareConfirmed = shareConfirmed,
            shareSet = shareSet,
            notice = notice,
            setGroups = setGroups,
            setReviews = setReviews,
            busy = busy,
            error = error,
            progress = progress,
            confirmedIds = confirmedIds,
            confirm = confirm,
        )
    } else {
        // With focusable set to false, the tooltip does not take focus away from the folder button
        // it wraps.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { SafeDocumentsTooltip(t) },
            state = rememberTooltipState(),
            focusable = false,
        ) {
            // Receives the caller's own replacement and busy holders, so the folder action clears
            // the replacement the caller sees.
            SafeDocumentsFolderButton(t, runtime, picker, replacement, busy)
        }
        // Remembered without keys, so the lambda keeps the trash and paged holders from the first
        // composition; each tap flips trash and also sets paged to false, whether trash is turning
        // on or off.
        val openTrash = remember { { trash.value = !trash.value; paged.value = false } }
        // selected highlights the icon while the trash view is on.
        CompactIconButton(
            name = "trash",
            contentDescription = t("safe.trash"),
            onClick = openTrash,
            modifier = Modifier.testTag("safe_tab_trash"),
            enabled = !busy.value,
            selected = trash.value,
            size = 32.dp,
        )
        // Toggles the search open or closed.
        CompactIconButton(
            name = "search",
            contentDescription = t("safe.search"),
            onClick = remember { { searchOpen.value = !searchOpen.value } },
            modifier = Modifier.testTag("safe_search_toggle"),
            enabled = !busy.value,
            size = 32.dp,
        )
        // The label names the current order: byName true reads safe.sort_name, false reads
        // safe.sort_date, and the highlight follows the same flag.
        CompactIconButton(
            name = "sort",
            contentDescription = t(if (byName.value) "safe.sort_name" else "safe.sort_date"),
            onClick = remember { { byName.value = !byName.value } },
            modifier = Modifier.testTag("safe_sort"),
            enabled = !busy.value,
            selected = byName.value,
            size = 32.dp,
        )
    }
}

/**
 * The selection-mode header: the selection count beside the menu button that
 * opens the selection actions.
 */
@Composable
private fun RowScope.SafeDocumentsSelectionHeader(
    t: (String) -> String,
    scope: CoroutineScope,
    runtime: SafeRuntime,
    listScroll: ScrollState,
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
    // Shows how many ids are in selected; an empty selection shows 0.
    Text(
        selected.value.size.toString(),
        fontSize = SolsalixTypo.caption,
        modifier = Modifier.testTag("safe_selected_count"),
    )
    // The Box gives the DropdownMenu an anchor so it opens at the menu button.
    Box {
        // Positional arguments are the label, the enabled flag (false while busy) and a click
        // handler that only opens the menu.
        SelectionMenuButton(
            t("chat.menu"),
            !busy.value,
            remember { { selectionMenu.value = true } },
        )
        // Visibility is driven entirely by selectionMenu: the button sets it true and dismissal,
        // such as a tap outside, sets it false.
        DropdownMenu(
            expanded = selectionMenu.value,
            onDismissRequest = remember { { selectionMenu.value = false } },
            containerColor = SolsalixColors.background,
            tonalElevation = 0.dp,
        ) {
            // The menu receives the caller's state holders themselves rather than copies, so
            // writes made through them are seen by this header and by the caller on the next
            // recomposition.
            SafeDocumentsSelectionMenu(
                scope = scope,
                runtime = runtime,
                listScroll = listScroll,
                t = t,
                trash = trash,
                selectionMenu = selectionMenu,
                selected = selected,
                page = page,
                review = review,
                propertiesScroll = propertiesScroll,
                details = details,
                sharing = sharing,
                newName = newName,
                cardGroup = cardGroup,
                useOriginal = useOriginal,
                viewOnly = viewOnly,
                exportConfirmed = exportConfirmed,
                shareConfirmed = shareConfirmed,
                shareSet = shareSet,
                notice = notice,
                setGroups = setGroups,
                setReviews = setReviews,
                busy = busy,
                error = error,
                progress = progress,
                confirmedIds = confirmedIds,
                confirm = confirm,
            )
        }
    }
}
