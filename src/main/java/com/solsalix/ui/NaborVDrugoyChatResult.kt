package com.solsalix.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.solsalix.ui.screens.NaborChata
import com.solsalix.ui.screens.NaborItem
import com.solsalix.ui.screens.Nabory
import com.solsalix.ui.screens.Peresylka
import com.solsalix.ui.screens.PickedFile
import com.solsalix.ui.screens.Vybrannoe
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * "To another chat": the set's files are decrypted into the composer's folder and wait as
 * [Nabory.peresylka] until another chat opens (PeresylkaPolosa shows meanwhile).
 */
internal fun naborVDrugoyChat(
    scope: CoroutineScope,
    queue: CoroutineDispatcher,
    peer: UByte?,
    naborBusy: MutableState<Boolean>,
    context: Context,
    bridge: SolsalixBridge,
    t: (String) -> String,
    redraw: () -> Unit,
    nabor: NaborChata,
) {
    val p = peer ?: return
    val items = nabor.items.toList()
    naborBusy.value = true
    scope.launch(queue) {
        val files = try {
            Vybrannoe.dlyaPeresylki(context, items.map { item -> item.name to vlozhenieVFail(bridge, p, item.id) })
        } catch (e: Exception) { null }
        withContext(Dispatchers.Main) {
            naborVDrugoyChatResult(files, nabor, items, context, t, { naborBusy.value = it }, Nabory, redraw)
        }
    }
}

// Итог переноса набора в другой чат: прежняя пересылка отбрасывается и заменяется
// новой из выбранных файлов; при сбое показывается ошибка. Затем обновляет состояние.
internal fun naborVDrugoyChatResult(
    files: List<PickedFile>?,
    n: NaborChata,
    items: List<NaborItem>,
    context: Context,
    t: (String) -> String,
    setNaborBusy: (Boolean) -> Unit,
    peresylka: Nabory,
    redraw: () -> Unit,
) {
    setNaborBusy(false)
    // Null means the transfer failed; any non-null list, even empty, counts as success.
    val picked = files
    if (picked != null) {
        // The previous Peresylka's files go to Vybrannoe.brosit before it is overwritten, since
        // nothing refers to them afterwards.
        peresylka.peresylka?.let { prezhnee -> Vybrannoe.brosit(prezhnee.files) }
        peresylka.peresylka = Peresylka(n.key, picked, items = items)
        // n is cleared only after its key has been copied into the new Peresylka.
        n.clear()
    } else {
        Toast.makeText(context, t("chat.set_failed"), Toast.LENGTH_LONG).show()
    }
    redraw()
}
