// Stand-in for Compose Android's clipboard (Android-only; Compose desktop's is AWT's): LocalClipboard is the platform's ClipboardManager, so that text Compose copies is the device's primary clip. ComponentActivity.Content() provides it.
package androidx.compose.ui.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.ExperimentalComposeUiApi
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

@OptIn(ExperimentalComposeUiApi::class)
internal class AndroidClipboard(private val context: Context) : Clipboard {
    private val manager: ClipboardManager get() = context.getSystemService(ClipboardManager::class.java)!!

    override suspend fun getClipEntry(): ClipEntry? =
        manager.primaryClip?.getItemAt(0)?.coerceToText(context)?.let { ClipEntry(StringSelection(it.toString())) }

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        val text = clipEntry?.asAwtTransferable?.getTransferData(DataFlavor.stringFlavor) as? String
        if (text == null) manager.clearPrimaryClip() else manager.setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
