/*
 * Shows the update prompt in a dialog window, dims what lies behind it, and drives an UpdateCard
 * from two boolean states passed in by the creator. Applying sets the applying state and then
 * launches runUpdateSlot on the given scope, passing it the slot and that same state. Dismissing
 * only sets the hidden state.
 */
package com.solsalix.ui

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.solsalix.ReadyUpdate
import com.solsalix.UpdateSlot
import com.solsalix.ui.components.UpdateCard
import com.solsalix.ui.theme.SolsalixColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the independent update prompt window.
 */
class UpdateOverlayContent(
    private val update: ReadyUpdate,
    private val scope: CoroutineScope,
    private val slot: UpdateSlot,
    private val updateApplyingState: MutableState<Boolean>,
    private val updateHiddenState: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        val view = LocalView.current

        // SideEffect runs after every successful composition, so the dim settings are applied
        // again on each recomposition; when the view's parent is not a DialogWindowProvider, the
        // safe cast yields null and nothing is dimmed.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                window.setDimAmount(0.36f)
            }
        }

        // Reading the state through the delegate subscribes Content to it, so any write to the
        // applying state recomposes the card.
        val updateApplying by updateApplyingState

        // Applying is set before the launch, so the card shows it in the same frame, before
        // runUpdateSlot starts running.
        UpdateCard(
            update = update,
            applying = updateApplying,
            onApply = {
                updateApplyingState.value = true

                scope.launch { runUpdateSlot(slot, updateApplyingState) }
            },
            onDismiss = { updateHiddenState.value = true },
            modifier = Modifier.background(SolsalixColors.background, RoundedCornerShape(8.dp)),
        )
    }
}
