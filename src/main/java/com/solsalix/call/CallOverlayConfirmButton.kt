/*
 * Shows the call overlay's confirm button as a Material3 button. It has a minimum tap height, the
 * theme's small shape, the given positive colors and a primary-colored border. A click marks the
 * shared dismiss flag as consumed, then emits the outgoing-call confirmation.
 */
package com.solsalix.call

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

/**
 * Кнопка подтверждения в блоке CallOverlay.
 */
@Composable
internal fun CallOverlayConfirmButton(minTapTarget: Dp, borderWidth: Dp, colors: ColorScheme, consumeDismiss: MutableState<Boolean>, emit: (CallOwnerAction) -> Unit, positiveColors: ButtonColors, t: (String) -> String) = Button(
    modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_call"),
    shape = MaterialTheme.shapes.small,
    colors = positiveColors,
    border = BorderStroke(borderWidth, colors.primary),
    onClick = remember(consumeDismiss, emit) { {
        // The handler is remembered per flag and emitter, so it is rebuilt only when one of them
        // changes. The flag is set before the action is emitted.
        consumeDismiss.value = true
        emit(CallOwnerAction.CONFIRM_OUTGOING)
    } },
) {
    Text(t("call.callAction"))
}
