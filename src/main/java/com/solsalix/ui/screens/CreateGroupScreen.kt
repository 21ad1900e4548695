/*
 * Renders the form for creating a new group or editing the current one, drawn entirely from the
 * `BridgeAppState` snapshot it is given. Every user change is passed up through a callback, and
 * the screen redraws when a new `appState` arrives. Only the typed name, the size menu's open
 * state, the typed seats code and a flag for routing network errors live locally. In edit mode the
 * seats block is hidden and the lifetime selector becomes a countdown built from
 * `LifetimeCountdown` and the pure `formatRemaining`.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import kotlinx.coroutines.delay
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.BridgeError
import uniffi.solsalix_ffi.BridgeGroupLifetime
import java.util.Locale

/// Order + label keys for the lifetime selector.
private val LIFETIME_OPTIONS: List<Pair<BridgeGroupLifetime, String>> =
    listOf(
        BridgeGroupLifetime.DAYS1 to "create_group.lifetime_1d",
        BridgeGroupLifetime.DAYS2 to "create_group.lifetime_2d",
        BridgeGroupLifetime.DAYS3 to "create_group.lifetime_3d",
        BridgeGroupLifetime.DAYS7 to "create_group.lifetime_7d",
        BridgeGroupLifetime.DAYS30 to "create_group.lifetime_30d",
        BridgeGroupLifetime.UNLIMITED to "create_group.lifetime_unlimited",
    )

/**
 * Format a remaining-seconds value as `[Dn ]HH:MM` (minute precision, ceiling —
 * a group that still has 5 seconds left shows `00:01`, not `00:00`; `00:00`
 * only appears once the timestamp has fully elapsed).
 * A remainder of a day or more gets a day prefix instead of overflowing the
 * hours digits.
 *
 * [daysWord] formats the day count. Pure, so it is testable without Compose.
 */
fun formatRemaining(secondsLeft: Long, daysWord: (Long) -> String): String {
    // Adding 59 before the integer division rounds up, so 5 s gives 1 minute and 61 s gives 2. A
    // past expiry such as -120 s gives (-61)/60 = -1, because Kotlin division truncates toward
    // zero, and `maxOf` clamps that to 0.
    val minutes = maxOf(0L, (secondsLeft + 59) / 60)
    // For example, 90000 s becomes 1500 minutes, so days = 1, hours = 25 % 24 = 1 and mins = 0,
    // which yields `daysWord(1) + " 01:00"`.
    val days = minutes / (24 * 60)
    val hours = (minutes / 60) % 24
    val mins = minutes % 60
    // `Locale.ROOT` keeps the digits and padding independent of the device's default locale.
    val hhmm = String.format(Locale.ROOT, "%02d:%02d", hours, mins)
    // With no whole day left, only `HH:MM` is returned and `daysWord` is never called.
    return if (days > 0) {
        val d = daysWord(days)
        "$d $hhmm"
    } else {
        hhmm
    }
}

/// Live-counting label for a current group: ticks once a second off the
/// group's expiry timestamp (epoch seconds).
@Composable
private fun LifetimeCountdown(
    expiresAtSeconds: Long,
    t: (String) -> String,
) {
    // Writing to this state after each tick recomposes the label. Before the effect's first write,
    // it starts at the time of first composition.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on the expiry, so a new timestamp restarts the loop. The loop ends only when the
    // effect is cancelled, which happens when this composable leaves composition or the key
    // changes; cancellation interrupts `delay`.
    LaunchedEffect(expiresAtSeconds) {
        while (true) {
            nowMs.value = System.currentTimeMillis()
            delay(1000)
        }
    }
    // The milliseconds are floored to whole seconds before subtracting, and the value is
    // recomputed on every recomposition, which means once per tick.
    val remaining =
        formatRemaining(
            secondsLeft = expiresAtSeconds - (nowMs.value / 1000),
            daysWord = { n -> t("create_group.expires_days").replace("{n}", n.toString()) },
        )
    // The translated template must contain `{time}` for the formatted remainder to appear.
    Text(
        text = t("create_group.expires_in").replace("{time}", remaining),
        fontSize = 14.sp,
        modifier = Modifier.testTag("group_lifetime_countdown"),
    )
}

/**
 * `isEdit` switches the title, the submit label and the lifetime block, and it removes the seats
 * block. `hasMessages` and `hasAlerts` only feed the header signal.
 */
@Composable
fun CreateGroupScreen(
    appState: BridgeAppState,
    onBack: () -> Unit,
    onSetName: (String) -> Unit,
    onSetSize: (Int) -> Unit,
    onSetLifetime: (BridgeGroupLifetime) -> Unit,
    onSubmit: () -> Unit,
    onCheckSeats: (String) -> Unit = {},
    isEdit: Boolean = false,
    hasMessages: Boolean = false,
    hasAlerts: Boolean = false,
) {
    // `t` maps a string key to its translation and is used for every visible label on this screen.
    val t = rememberT()
    // Seeded once from `appState.createGroupName` with no key. A later change to that field does
    // not overwrite what the user is typing; while the screen stays composed, this state is what
    // the field shows.
    val nameState = remember { mutableStateOf(appState.createGroupName) }
    val sizePickerExpanded = remember { mutableStateOf(false) }
    // UI-only: the typed seats code.
    val seatsCodeState = remember { mutableStateOf("") }
    // Routes a NETWORK_UNAVAILABLE error: to the seats error when the user
    // asked for a seats check, otherwise to the create error.
    val seatsCheckRequested = remember { mutableStateOf(false) }
    // Floored at 2 so that the dropdown range `2..sizeMax` always has at least one entry, even if
    // the state reports 0 or 1.
    val sizeMax = appState.createGroupSizeMax.toInt().coerceAtLeast(2)
    val seats = appState.createGroupSeats.toInt()
    val size = appState.createGroupSize.toInt()
    val createGroupLifetime = appState.createGroupLifetime

    // `imePadding` lifts the whole column, including the submit button, above the soft keyboard.
    Column(
        modifier = Modifier.fillMaxSize().imePadding().padding(SolsalixSpacing.screenPadding).testTag("create_group_screen"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackArrow(onBack, "create_group_back")
            Spacer(Modifier.width(8.dp))
            Text(
                t(if (isEdit) "create_group.title_edit" else "create_group.title_new"),
                fontSize = SolsalixTypo.body,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Reports unread messages or alerts in the header. It takes no part in the form logic.
            NotificationSignals(hasMessages, hasAlerts, testTag = "header_notification")
        }
        Spacer(Modifier.height(16.dp))

        // `weight(1f)` gives the scrollable middle section whatever height remains, so the header
        // and the submit button stay fixed on screen.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
        ) {
            Text(
                t("create_group.name_label"),
                fontSize = SolsalixTypo.caption,
                color = SolsalixColors.textSecondary,
            )
            Spacer(Modifier.height(4.dp))
            // Each keystroke updates the local field and also reports the text upward, so the
            // state's name follows the input.
            OutlinedTextField(
                value = nameState.value,
                onValueChange = {
                    nameState.value = it
                    onSetName(it)
                },
                placeholder = { Text(t("create_group.name_placeholder")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("group_name_input"),
            )
            Spacer(Modifier.height(12.dp))

            Text(
                t("create_group.size_label"),
                fontSize = SolsalixTypo.caption,
                color = SolsalixColors.textSecondary,
            )
            Spacer(Modifier.height(4.dp))
            Box {
                // A size below 2 is displayed as "2" without calling `onSetSize`, so the shown
                // value can differ from `appState.createGroupSize` until a menu item is picked.
                val sizeText = if (size >= 2) size.toString() else "2"
                // The field is read-only and swallows edits. Both the trailing arrow and the field
                // itself only open the size menu.
                OutlinedTextField(
                    value = sizeText,
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = {
                        Text("▾", modifier = Modifier.clickable { sizePickerExpanded.value = true })
                    },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { sizePickerExpanded.value = true }
                            .testTag("group_size_selector"),
                )
                // Offers every size from 2 to `sizeMax`, for example 2, 3, 4, 5 when `sizeMax` is
                // 5. Picking one reports it and closes the menu.
                DropdownMenu(
                    expanded = sizePickerExpanded.value,
                    onDismissRequest = { sizePickerExpanded.value = false },
                ) {
                    (2..sizeMax).forEach { n ->
                        DropdownMenuItem(
                            text = { Text(n.toString()) },
                            onClick = {
                                onSetSize(n)
                                sizePickerExpanded.value = false
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // Shows the upper bound after the floor of 2 has been applied.
            Text(
                t("create_group.size_max").replace("{n}", sizeMax.toString()),
                fontSize = SolsalixTypo.caption,
                color = SolsalixColors.textSecondary,
                modifier = Modifier.testTag("group_size_max"),
            )

            // Create error. A network error shows here only when it did not
            // come from a requested seats check (see `seatsCheckRequested`).
            val errorKey =
                when (appState.lastError) {
                    // Only one `lastError` exists in the state. It is mapped here and again in the
                    // seats block, and the two mappings never both show the same error.
                    BridgeError.PAID_CAPACITY_TAKEN -> "create_group.error.paid_taken"
                    // The seats-check flag decides which of the two places shows a network
                    // failure.
                    BridgeError.NETWORK_UNAVAILABLE ->
                        if (seatsCheckRequested.value) null else "join.error.network"
                    else -> null
                }
            // Any other error, or no error at all, leaves this slot empty.
            if (errorKey != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    t(errorKey),
                    color = SolsalixColors.danger,
                    fontSize = 14.sp,
                    modifier = Modifier.testTag("create_group_error"),
                )
            }

            // Seats code field only in create mode.
            if (!isEdit) {
                Spacer(Modifier.height(12.dp))
                // A positive seat count from the state replaces the whole code entry with a
                // summary, so the input, the check button and the seats errors are not shown.
                if (seats > 0) {
                    Text(
                        t("create_group.seats_active").replace("{n}", seats.toString()),
                        fontSize = 14.sp,
                        modifier = Modifier.testTag("seats_active"),
                    )
                } else {
                    Text(
                        t("create_group.seats_label"),
                        fontSize = SolsalixTypo.caption,
                        color = SolsalixColors.textSecondary,
                    )
                    Spacer(Modifier.height(4.dp))
                    OutlinedTextField(
                        value = seatsCodeState.value,
                        onValueChange = {
                            seatsCodeState.value = it
                            // A new typed value starts fresh instead of
                            // inheriting the previous value's request flag.
                            seatsCheckRequested.value = false
                        },
                        placeholder = { Text(t("create_group.seats_placeholder")) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("seats_code_input"),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The button is disabled for blank input. It marks the request before calling
                    // out, so that a network error reported in response is routed to
                    // `seats_error`, and it sends the trimmed code.
                    SolsalixButton(
                        text = t("create_group.seats_check"),
                        onClick = {
                            seatsCheckRequested.value = true
                            onCheckSeats(seatsCodeState.value.trim())
                        },
                        enabled = seatsCodeState.value.isNotBlank(),
                        modifier = Modifier.testTag("seats_code_check"),
                    )
                    // The seats-code errors appear only here. A network error appears here only
                    // while the check flag is set.
                    val seatsErrorKey =
                        when (appState.lastError) {
                            BridgeError.SEATS_PASSWORD_INVALID -> "create_group.error.seats_invalid"
                            BridgeError.SEATS_PASSWORD_USED -> "create_group.error.seats_used"
                            BridgeError.NETWORK_UNAVAILABLE ->
                                if (seatsCheckRequested.value) "join.error.network" else null
                            else -> null
                        }
                    if (seatsErrorKey != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            t(seatsErrorKey),
                            color = SolsalixColors.danger,
                            fontSize = 14.sp,
                            modifier = Modifier.testTag("seats_error"),
                        )
                    }
                }
            }

            // Lifetime block: CREATE → choice of 1/2/3/7/30 days + Unlimited;
            // EDIT → read-only remaining time (live countdown).
            Spacer(Modifier.height(12.dp))
            // Read before the mode branch. Only edit mode uses it, converted with `toLong` as
            // epoch seconds for the countdown.
            val expiresAt = appState.createGroupExpiresAt
            if (isEdit) {
                if (expiresAt != null) {
                    LifetimeCountdown(expiresAt.toLong(), t)
                } else {
                    // No expiry timestamp.
                    Text(
                        t("create_group.lifetime_none"),
                        fontSize = 14.sp,
                        modifier = Modifier.testTag("group_lifetime_none"),
                    )
                }
            } else {
                Text(
                    t("create_group.lifetime_label"),
                    fontSize = SolsalixTypo.caption,
                    color = SolsalixColors.textSecondary,
                )
                Spacer(Modifier.height(4.dp))
                Column(modifier = Modifier.testTag("group_lifetime_selector")) {
                    // Options are drawn in the list's order. The test tag comes from the text
                    // after the key's last underscore, so `create_group.lifetime_1d` gives
                    // `group_lifetime_option_1d` and `create_group.lifetime_unlimited` gives
                    // `group_lifetime_option_unlimited`.
                    for ((option, labelKey) in LIFETIME_OPTIONS) {
                        val optionTag =
                            "group_lifetime_option_${labelKey.substringAfterLast('_')}"
                        // The whole row is clickable, not just the radio, and both report the same
                        // option.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onSetLifetime(option) }
                                    .testTag(optionTag)
                                    .padding(vertical = 4.dp),
                        ) {
                            // Which option is selected comes from `appState.createGroupLifetime`,
                            // not from local state, so the selection changes only after the state
                            // reflects `onSetLifetime`.
                            RadioButton(
                                selected = option == createGroupLifetime,
                                onClick = { onSetLifetime(option) },
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                t(labelKey),
                                fontSize = 14.sp,
                                color = SolsalixColors.textSecondary,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // The button shows the save label in edit mode and the create label otherwise, but it
        // calls the same `onSubmit` in both modes.
        SolsalixButton(
            text = t(if (isEdit) "common.save_changes" else "create_group.submit_create"),
            onClick = {
                // A fresh submit resets the network-error routing above
                // (see `seatsCheckRequested`).
                seatsCheckRequested.value = false
                onSubmit()
            },
            modifier = Modifier.testTag("create_submit_button"),
        )
        Spacer(Modifier.height(16.dp))
    }
}
