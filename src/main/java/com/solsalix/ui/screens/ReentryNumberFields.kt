/*
 * Draws one fixed-width numeric text field in a flow row for each entry of the draft's number
 * list, and writes each edit back into the shared draft state. Fields display the snapshot taken
 * at composition, while edits go through the MutableState, so the caller's state is the single
 * holder of the numbers. The number of fields follows the list length, and an empty list draws
 * none.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.theme.SolsalixColors

@Composable
internal fun FlowRowScope.ReentryNumberFields(draftState: MutableState<ReentryDraft>) {
  // This snapshot is for display only. Edit callbacks read draftState.value when they run, so each
  // edit builds on the latest list rather than on this snapshot.
  val draft = draftState.value
  for ((index, value) in draft.numbers.withIndex()) {
    // Test tags end with the list index, so the third field gets reentry_setup_number_2. The
    // change callback is remembered once per index.
    BasicTextField(
        value = value,
        onValueChange =
            remember(index) {
                  { raw ->
                    // Пустое поле или целое от 1 до 100 (не более трёх цифр)
                    if (raw.isEmpty() ||
                        (raw.matches(Regex("^\\d{1,3}$")) && raw.toInt() in 1..100)
                    ) {
                      // Invalid input is dropped, so the field keeps its old text. Accepted
                      // examples: "", "1", "100", "007" (stored as typed); rejected: "0",
                      // "101", "1000", "-1". A new list is copied in, so the state receives a new value
                      // and the row recomposes.
                      draftState.value =
                          draftState.value.copy(
                              numbers = draftState.value.numbers.toMutableList().also { list ->
                                list[index] = raw
                              },
                          )
                    }
                  }
                },
        modifier =
            Modifier.width(56.dp)
                .heightIn(min = 34.dp)
                .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
                .padding(6.dp)
                .testTag("reentry_setup_number_$index"),
        singleLine = true,
        textStyle = TextStyle(fontSize = 14.sp, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
  )
  }
}
