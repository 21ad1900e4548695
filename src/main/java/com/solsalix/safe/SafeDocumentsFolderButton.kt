/*
 * Renders the folder icon button that opens the system document picker for any file type, after
 * clearing a pending replacement and calling runtime.pickerStarted. The button is disabled while
 * busy is true.
 */
package com.solsalix.safe

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solsalix.ui.components.CompactIconButton
import uniffi.solsalix_ffi.SafeDetails

/** The folder icon: clears any pending replacement and opens the document picker. */
@Composable
internal fun SafeDocumentsFolderButton(
    t: (String) -> String,
    runtime: SafeRuntime,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    replacement: MutableState<SafeDetails?>,
    busy: MutableState<Boolean>,
) {
    // Remembered per runtime and picker, so recompositions pass the same onClick lambda instead of
    // building a new one each time.
    val open =
        remember(runtime, picker) {
            {
                replacement.value = null
                runtime.pickerStarted()
                picker.launch(arrayOf("*/*"))
            }
        }
    CompactIconButton(
        name = "folder",
        contentDescription = t("safe.documents"),
        onClick = open,
        modifier = Modifier.testTag("safe_tab_documents"),
        enabled = !busy.value,
        size = 32.dp,
    )
}
