/*
 * Renders the properties panel for one stored document inside a dialog. It shows the document's
 * media type, size, modification time, trash deadline and card group. Outside the trash view it
 * also offers rename, replace and version-history actions. The panel keeps no state of its own:
 * every value it shows or edits lives in MutableState holders owned by the caller, so changes made
 * here are visible to the rest of the screen. Rename and version work is built by renameFile,
 * loadVersions, preferVersion or loadNextVersions and handed to action along with the shared busy,
 * error and progress holders.
 */
package com.solsalix.safe

import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeDetails
import uniffi.solsalix_ffi.SafeVersion

/**
 * The header and captions read from the fixed details value, not from detailsState.value. A later
 * change to detailsState only appears here if the caller builds a new panel with the new details.
 */
internal class SafeDocumentsPropertiesPanel(
    private val details: SafeDetails,
    private val translate: (String) -> String,
    private val scope: CoroutineScope,
    private val runtime: SafeRuntime,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val listScroll: ScrollState,
    private val busyState: MutableState<Boolean>,
    private val detailsState: MutableState<SafeDetails?>,
    private val versionsState: MutableState<SafeAnswer.Versions?>,
    private val propertiesScrollState: MutableIntState,
    private val trashState: MutableState<Boolean>,
    private val cardGroupState: MutableState<String?>,
    private val groupNamesState: MutableState<Map<String, String>>,
    private val errorState: MutableState<String?>,
    private val newNameState: MutableState<String>,
    private val pageState: MutableState<SafeAnswer.Page?>,
    private val queryState: MutableState<String>,
    private val byNameState: MutableState<Boolean>,
    private val progressState: MutableState<ULong?>,
    private val replacementState: MutableState<SafeDetails?>,
    private val viewingState: MutableState<SafeDetails?>,
    private val selectedVersionState: MutableState<SafeVersion?>,
) {

/**
 * Lays out the header, the read-only facts and then the controls. While busyState is true, every
 * button except the back arrow is disabled, and so is the rename field.
 */
@Composable
fun Content() {
    // The view is read during composition so the SideEffect can reach the hosting window. The safe
    // cast yields null when the panel is not inside a dialog window, and then nothing is dimmed.
    val view = LocalView.current
    // Dim the screen behind the dialog window hosting this panel
    SideEffect {
        (view.parent as? DialogWindowProvider)?.window?.let { window ->
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // SideEffect runs after every successful recomposition, so the flag and the dim amount
            // are applied again each time. Applying the same values again leaves the window
            // unchanged. The amount is on a 0 to 1 scale.
            window.setDimAmount(0.36f)
        }
    }
    // Modifier order matters here. The first padding is a margin outside the background. The width
    // is capped at 480 dp and then fills up to that cap. The second padding spaces content inside
    // the border, and verticalScroll lets content taller than 560 dp scroll.
    Column(
        Modifier
            .padding(16.dp)
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .heightIn(max = 560.dp)
            .background(SolsalixColors.background, RoundedCornerShape(10.dp))
            .border(1.dp, SolsalixColors.border, RoundedCornerShape(10.dp))
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
            .testTag("safe_properties"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow and the close button call closeProperties with the same arguments.
            // Only the close button takes an enabled flag tied to busyState.
            BackArrow({
                closeProperties(
                    scope = scope,
                    busyState = busyState,
                    detailsState = detailsState,
                    versionsState = versionsState,
                    listScroll = listScroll,
                    propertiesScrollState = propertiesScrollState,
                )
            }, "safe_properties_back")
            Text(
                translate("safe.properties"),
                Modifier.weight(1f),
                fontSize = SolsalixTypo.heading,
            )
            CompactIconButton(
                "close",
                translate("safe.close_properties"),
                {
                    closeProperties(
                        scope = scope,
                        busyState = busyState,
                        detailsState = detailsState,
                        versionsState = versionsState,
                        listScroll = listScroll,
                        propertiesScrollState = propertiesScrollState,
                    )
                },
                Modifier.testTag("safe_close_properties"),
                enabled = !busyState.value
            )
        }
        // The name is shown as a heading only in the trash view. Outside the trash, the rename
        // field carries the name instead.
        if (trashState.value) {
            Text(
                details.name,
                fontSize = SolsalixTypo.heading,
                modifier = Modifier.testTag("safe_document_info")
            )
        }
        // The size is printed as a raw number followed by the translated unit word, for example
        // "application/pdf · 2048 " plus the unit.
        Text(
            "${details.mediaType} · ${details.size} " +
                    translate("safe.bytes"),
            fontSize = SolsalixTypo.caption
        )
        // modifiedMs is converted to Long and given to Date as epoch milliseconds. It is formatted
        // with the default locale's date-time style.
        Text(
            DateFormat.getDateTimeInstance().format(Date(details.modifiedMs.toLong())),
            fontSize = SolsalixTypo.caption
        )
        // The trash deadline is shown whenever the document has one, whatever trashState says.
        details.trashDeadline?.let {
            Text(
                translate("safe.trash_until") + " " +
                        DateFormat.getDateTimeInstance().format(Date(it.toLong())),
            )
        }
        // The group key is looked up in groupNamesState. A key with no entry passes null to
        // izGruppy.
        cardGroupState.value?.let { group ->
            Text(
                izGruppy(translate, groupNamesState.value[group]),
                Modifier.testTag("safe_card_group"),
                fontSize = SolsalixTypo.caption
            )
            Text(
                translate("safe.group_note"),
                Modifier.testTag("safe_group_note"),
                color = SolsalixColors.textSecondary,
                fontSize = SolsalixTypo.caption
            )
        }
        // Error values are translation keys, so they go through translate before display. They are
        // hidden in the trash view.
        if (!trashState.value) errorState.value?.let {
            Text(translate(it), color = SolsalixColors.danger, modifier = Modifier.testTag("safe_property_error"))
        }
        // The field writes straight into newNameState, which decides below whether the rename
        // button appears.
        if (!trashState.value) OutlinedTextField(
            value = newNameState.value,
            onValueChange = { value -> newNameState.value = value },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("safe_rename_input"),
            enabled = !busyState.value,
            label = { RenameLabel(translate) },
            singleLine = true,
            colors = safeFieldColors()
        )
        // The button exists only when the typed text differs from details.name, and it is enabled
        // only when that text is not blank. For example, with the name "a.pdf" and the input "  ",
        // the button shows but stays disabled.
        if (!trashState.value && newNameState.value != details.name) SolsalixButton(
            translate("safe.rename"),
            {
                action(
                    scope,
                    busyState,
                    errorState,
                    progressState,
                    renameFile(
                        runtime,
                        details,
                        pageState,
                        newNameState,
                        queryState,
                        byNameState,
                        trashState,
                        detailsState
                    )
                )
            },
            Modifier.testTag("safe_rename"),
            enabled = !busyState.value && newNameState.value.isNotBlank()
        )
        if (!trashState.value) SolsalixButton(translate("safe.replace"), {
            replacementState.value = details
            runtime.pickerStarted()
            picker.launch(arrayOf("*/*"))
        }, Modifier.testTag("safe_replace"), enabled = !busyState.value)
        // Loaded versions go to versionsState, which drives the list below.
        if (!trashState.value) SolsalixButton(
            translate("safe.versions"),
            { action(scope, busyState, errorState, progressState, loadVersions(runtime, details, versionsState)) },
            Modifier.testTag("safe_versions"),
            enabled = !busyState.value
        )
        // Each row is labelled with its ordinal, plus a check mark for the preferred one. For
        // example, ordinal 3 when preferred reads as the translated word, then "3 ✓".
        if (!trashState.value) versionsState.value?.let { answer ->
            answer.rows.forEach { version ->
                Text(
                    translate("safe.version") + " " + version.ordinal.toString() + if (version.preferred) " ✓" else ""
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Opening a version skips action. It only sets both viewingState and
                    // selectedVersionState, so no busy or progress change happens here.
                    SolsalixButton(translate("safe.open"), {
                        viewingState.value = details
                        selectedVersionState.value = version
                    }, Modifier.weight(1f).testTag("safe_version_open"), enabled = !busyState.value)
                    // The already preferred version cannot be chosen again. preferVersion receives
                    // the whole current answer together with the chosen row.
                    SolsalixButton(
                        translate("safe.use_version"),
                        {
                            action(
                                scope,
                                busyState,
                                errorState,
                                progressState,
                                preferVersion(
                                    runtime,
                                    answer,
                                    details,
                                    version,
                                    versionsState,
                                    queryState,
                                    byNameState,
                                    trashState,
                                    pageState,
                                    detailsState
                                )
                            )
                        },
                        Modifier.weight(1f).testTag("safe_version_prefer"),
                        enabled = !busyState.value && !version.preferred
                    )
                }
            }
            // A non-null cursor marks that more versions remain. It is passed to loadNextVersions
            // to fetch the next page into versionsState.
            answer.cursor?.let { cursor ->
                SolsalixButton(
                    translate("safe.next"),
                    {
                        action(
                            scope,
                            busyState,
                            errorState,
                            progressState,
                            loadNextVersions(runtime, details, cursor, versionsState)
                        )
                    },
                    Modifier.testTag("safe_versions_more"),
                    enabled = !busyState.value
                )
            }
        }
    }
}

}
