package com.solsalix.ui

import android.content.Context
import android.widget.Toast
import com.solsalix.ui.screens.NaborChata

// Итог внешнего запуска: при успехе очищает набор, иначе показывает ошибку;
// затем обновляет состояние.
internal fun naborNaruzhuResult(
    ok: Boolean,
    n: NaborChata,
    context: Context,
    t: (String) -> String,
    setNaborBusy: (Boolean) -> Unit,
    redraw: () -> Unit,
) {
    // Cleared before branching so the busy state ends on both success and failure.
    setNaborBusy(false)
    // False when startActivity threw or never ran; the set is then left intact.
    if (ok) {
        n.clear()
    } else {
        Toast.makeText(context, t("chat.set_failed"), Toast.LENGTH_LONG).show()
    }
    // Runs on both paths so the UI state is refreshed either way.
    redraw()
}
