/*
 * Renders a purchases overlay as a composable function object: a fixed header with a title and
 * close button, above a scrolling area whose content depends on the door status in shared state.
 * While that status is null only an error line can show; while the door is closed the user enters
 * a 5-digit PIN, or sets and confirms one when none is configured. Once the door is open the user
 * can copy the site, request and copy a code, and refresh and browse a purchase history. Every
 * piece of state lives in MutableState holders passed in by the caller, so the caller owns it and
 * reads of `.value` drive recomposition. Buttons write to these holders, then launch `checkPin` or
 * `loadCode` on the given scope, or hand the scope to `refresh`, passing the same holders along.
 */
package com.solsalix.ui.overlays

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.SolsalixApplication
import com.solsalix.kommerciya.Pokupki
import com.solsalix.ui.theme.SolsalixColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.solsalix_ffi.PurchaseDoorStatus

internal class PurchasesOverlayBody(
    private val height: Dp,
    private val t: (String) -> String,
    private val onClose: () -> Unit,
    private val error: MutableState<String>,
    private val door: MutableState<PurchaseDoorStatus?>,
    private val scope: CoroutineScope,
    private val app: SolsalixApplication,
    private val site: String,
    private val context: Context,
    private val pin: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val confirm: MutableState<String>,
    private val notice: MutableState<String>,
    private val code: MutableState<String>,
    private val refreshing: MutableState<Boolean>,
    private val rows: MutableState<List<Pokupki.Purchase>?>,
    private val stale: MutableState<Boolean>,
    private val lang: String,
) : @Composable () -> Unit {

    /**
     * Reads each state's `.value` during composition, so any change to a holder from the buttons
     * or the launched work causes this body to recompose.
     */
    @Composable
    override fun invoke() {
        // The outer height cap together with the inner `weight(1f, fill = false)` keeps the header
        // visible. The scroll area shrinks to the space left under the header, but it does not
        // stretch when its content is short.
        Column(
            modifier = Modifier
                .heightIn(max = height)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // `SpaceBetween` puts the title at the start and the close button at the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    t("purchases.title"),
                    fontWeight = FontWeight.Bold,
                    color = SolsalixColors.textPrimary,
                    fontSize = 18.sp,
                )
                // The ✕ glyph has no text of its own, so the button's accessibility label comes
                // from the `common.cancel` key.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .testTag("purchases_close")
                        .semantics { contentDescription = t("common.cancel") },
                ) { purchasesOverlayIcon() }
            }
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty string means there is no error. Otherwise the key is translated, for
                // example `purchases.mismatch` from the enter button.
                if (error.value.isNotEmpty()) {
                    Text(t(error.value), color = SolsalixColors.danger)
                }
                // A null status leaves the inner Column's lambda early. The header and any error
                // still show, but neither the PIN form nor the open-door content does.
                val status = door.value ?: return@Column
                if (!status.open) {
                    // `waitMs` is unsigned, so any nonzero value counts as waiting. Waiting
                    // disables both the PIN field and the enter button.
                    val waiting = status.waitMs > 0u
                    // Input is reduced to digits and cut to five. For example, pasting "12a345678"
                    // stores "12345". The label switches between setting a PIN and entering one,
                    // following `status.configured`.
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = {
                            pin.value = it.filter { c -> c in '0'..'9' }.take(5)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("purchases_pin"),
                        enabled = !busy.value && !waiting,
                        label = { pinLabel(t, status) },
                        isError = false,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                        ),
                        singleLine = true,
                    )
                    // The confirmation field appears only when no PIN is configured. It has the
                    // same digits-only, five-character rule as the PIN field.
                    if (!status.configured) {
                        OutlinedTextField(
                            value = confirm.value,
                            onValueChange = {
                                confirm.value = it.filter { c -> c in '0'..'9' }.take(5)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("purchases_confirmation"),
                            label = { confirmLabel(t) },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                            ),
                            singleLine = true,
                        )
                    }
                    // Worked example: a `waitMs` of 1001 gives (1001 + 999) / 1000 = 2, which
                    // replaces `{n}`. Exactly 1000 gives 1.
                    if (waiting) {
                        Text(
                            // remaining wait rounded up to whole seconds
                            t("purchases.wait").replace(
                                "{n}",
                                ((status.waitMs + 999u) / 1000u).toString(),
                            ),
                            modifier = Modifier.testTag("purchases_wait"),
                        )
                    }
                    // A mismatch sets the error and leaves both fields as typed so they can be
                    // corrected. Otherwise the values are copied before the fields are cleared, so
                    // checkPin gets the typed PIN while the screen empties at once. formConfirm
                    // is null when a PIN is already configured. busy is set before launching,
                    // which disables the field and this button on the next recomposition. Nothing
                    // in this body sets busy back to false; checkPin receives it. The button is
                    // enabled only with a full 5-digit PIN, and a 5-digit confirmation when none
                    // is configured.
                    OutlinedButton(
                        onClick = {
                            if (!status.configured && pin.value != confirm.value) {
                                error.value = "purchases.mismatch"
                                return@OutlinedButton
                            }
                            val formPin = pin.value
                            val formConfirm = confirm.value.takeIf { !status.configured }
                            pin.value = ""
                            confirm.value = ""
                            error.value = ""
                            busy.value = true
                            scope.launch {
                                checkPin(app, formPin, formConfirm, door, error, busy)
                            }
                        },
                        modifier = Modifier.testTag("purchases_enter"),
                        enabled = !busy.value && !waiting &&
                            pin.value.length == 5 &&
                            (status.configured || confirm.value.length == 5),
                    ) { PurchasesButtonText(t, status) }
                } else {
                    // The `{site}` placeholder in the translated hint is replaced with the site
                    // string given to this body.
                    Text(
                        t("purchases.site_hint").replace("{site}", site),
                        color = SolsalixColors.textPrimary,
                    )
                    // Copies the site string through `copyText`, which also receives `notice`.
                    OutlinedButton(
                        onClick = { copyText(t, context, notice, site) },
                        modifier = Modifier.testTag("purchases_copy_site"),
                    ) { PurchasesCopyText(t) }
                    // `code`, `error` and `notice` are cleared before launching, so an earlier
                    // code, its copy button and any old messages disappear at once. Setting `busy`
                    // disables this button, and the PIN controls that share it, until something
                    // sets it back.
                    OutlinedButton(
                        onClick = {
                            busy.value = true
                            code.value = ""
                            error.value = ""
                            notice.value = ""
                            scope.launch {
                                loadCode(app, code, error, busy)
                            }
                        },
                        modifier = Modifier.testTag("purchases_get_code"),
                        enabled = !busy.value,
                    ) { getCodeContent(t) }
                    // The code block shows only when `code` is non-empty. Because a new request
                    // first empties it, nothing shows until `code` holds a value again.
                    if (code.value.isNotEmpty()) {
                        Text(
                            code.value,
                            modifier = Modifier.testTag("purchases_code"),
                            fontWeight = FontWeight.Bold,
                        )
                        OutlinedButton(
                            onClick = { copyText(t, context, notice, code.value) },
                            modifier = Modifier.testTag("purchases_copy_code"),
                        ) { copyCodeContent(t) }
                        Text(
                            t("purchases.code_expires"),
                            color = SolsalixColors.textSecondary,
                        )
                    }
                    // The notice key is cleared whenever a new code is requested. `copyText`
                    // receives this holder from each copy button.
                    if (notice.value.isNotEmpty()) {
                        Text(
                            t(notice.value),
                            modifier = Modifier.testTag("purchases_notice"),
                        )
                    }
                    Text(t("purchases.history"), fontWeight = FontWeight.Bold)
                    // Unlike the other buttons, this one does not launch work itself; `refresh`
                    // receives the scope. It is disabled only by `refreshing`, not by `busy`, so
                    // history can be refreshed while a code request runs.
                    OutlinedButton(
                        onClick = {
                            refresh(scope, refreshing, app, rows, stale, error)
                        },
                        modifier = Modifier.testTag("purchases_refresh"),
                        enabled = !refreshing.value,
                    ) { refreshContent(t) }
                    // The stale note is shown above the rows rather than in place of them, so
                    // existing rows stay visible with it.
                    if (stale.value) {
                        Text(
                            t("purchases.stale"),
                            color = SolsalixColors.textSecondary,
                        )
                    }
                    // A null list shows neither the empty message nor any cards. Only a loaded,
                    // empty list shows `purchases.empty`.
                    if (rows.value?.isEmpty() == true) {
                        Text(t("purchases.empty"))
                    }
                    // `orEmpty()` makes a null list render no cards. Each card gets its own copy
                    // callback built from the same `notice` holder.
                    rows.value.orEmpty().forEach { purchase ->
                        PurchaseCard(
                            purchase = purchase,
                            lang = lang,
                            onCopy = purchaseAction(t, context, notice),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The close icon is a plain text glyph, sized to match the 18 sp title.
 */
@Composable
private fun purchasesOverlayIcon() = Text("✕", color = SolsalixColors.textPrimary, fontSize = 18.sp)

/** A first PIN is set, a configured one is entered. */
@Composable
private fun pinLabel(t: (String) -> String, status: PurchaseDoorStatus) =
    Text(t(if (status.configured) "purchases.pin_label" else "purchases.set_pin"))

/**
 * Label for the confirmation field, shown only while no PIN is configured.
 */
@Composable
private fun confirmLabel(t: (String) -> String) = Text(t("purchases.confirm_label"))

/**
 * The `RowScope` receiver matches the content slot of `OutlinedButton`, which is the only place
 * this and the two helpers below are called.
 */
@Composable
private fun RowScope.getCodeContent(t: (String) -> String) = Text(t("purchases.get_code"))

@Composable
private fun RowScope.copyCodeContent(t: (String) -> String) = Text(t("purchases.copy_code"))

@Composable
private fun RowScope.refreshContent(t: (String) -> String) = Text(t("purchases.refresh"))

/** A password's copy button puts its code on the clipboard, marked sensitive. */
private fun purchaseAction(t: (String) -> String, context: Context, notice: MutableState<String>): (String) -> Unit =
    { copyText(t, context, notice, it) }
