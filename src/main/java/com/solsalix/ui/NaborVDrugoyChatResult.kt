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

import kotlin.jvm.internal.Ref

import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.ParticipantView

// Итог переноса набора в другой чат: прежняя пересылка отбрасывается и заменяется
// новой из выбранных файлов; при сбое показывается ошибка. Затем обновляет состояние.
internal fun naborVDrugoyChatResult(
    files: Ref.ObjectRef<List<PickedFile>?>,
    n: NaborChata,
    items: List<NaborItem>,
    context: Context,
    t: (String) -> String,
    setNaborBusy: (Boolean) -> Unit,
    peresylka: Nabory,
    bridge: SolsalixBridge,
    revision: MutableState<ULong>,
    composeRevision: MutableState<ULong>,
    bridgeStateHolder: MutableState<BridgeAppState?>,
    participantsHolder: MutableState<List<ParticipantView>>,
    reentryLocked: MutableState<Boolean>,
) {
    // Delegated property: reading and assigning go through peresylka.
    var tekushchaya by peresylka
    setNaborBusy(false)
    // Null means the transfer failed; any non-null list, even empty, counts as success.
    val picked = files.element
    if (picked != null) {
        // The previous Peresylka's files go to Vybrannoe.brosit before it is overwritten, since
        // nothing refers to them afterwards.
        tekushchaya?.let { prezhnee -> Vybrannoe.brosit(prezhnee.files) }
        tekushchaya = Peresylka(n.key, picked, items = items)
        // n is cleared only after its key has been copied into the new Peresylka.
        n.clear()
    } else {
        Toast.makeText(context, t("chat.set_failed"), Toast.LENGTH_LONG).show()
    }
    refresh(bridge, revision, context, composeRevision, bridgeStateHolder, participantsHolder, reentryLocked)
}
