/*
 * Renders the overlay's answer button with a minimum height of minTapTarget, a primary-colored
 * border and a label looked up through t with the key "call.answer". A click first sets the shared
 * consumeDismiss flag to true and then emits ANSWER_INCOMING through emit.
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

/** Answer button of the incoming call overlay. */
internal class CallOverlayAnswerButton(
    private val minTapTarget: Dp,
    private val borderWidth: Dp,
    private val colors: ColorScheme,
    private val consumeDismiss: MutableState<Boolean>,
    private val emit: (CallOwnerAction) -> Unit,
    private val positiveColors: ButtonColors,
    private val t: (String) -> String,
) {
    @Composable
    operator fun invoke() {
        // The test tag lets UI tests find this button.
        val modifier = Modifier.heightIn(min = minTapTarget).testTag("call_btn_answer")
        val shape = MaterialTheme.shapes.small
        val border = BorderStroke(borderWidth, colors.primary)
        // Keyed on consumeDismiss and emit, so the click lambda is rebuilt only when either of
        // them changes.
        val onClick = remember(consumeDismiss, emit) {
            {
                // The flag is set before the action is emitted, so anything that reads it while
                // handling the action already sees true.
                consumeDismiss.value = true
                emit(CallOwnerAction.ANSWER_INCOMING)
            }
        }
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            colors = positiveColors,
            border = border,
        ) {
            Text(
                text = t("call.answer"),
            )
        }
    }
}
