/*
 * Builds the settings screen in Compose: a scrollable list of rows and toggles, a storage overlay
 * that replaces the whole list while open, and a notice for call-ringing prerequisites the device
 * still lacks. Most toggles are hoisted, with the caller passing the checked value and a callback.
 * The safe key wipe switch is the exception: it reads and writes SafeKeyWipe itself.
 * callPresentationRequirement checks the device, and CallPresentationNotice runs that check again
 * on every resume, so the notice updates after the user comes back from system settings. Private
 * row composables give each entry the same padding, click area and test tag.
 */
package com.solsalix.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.solsalix.call.CallNotification
import com.solsalix.safe.SafeKeyWipe
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

@Composable
fun SettingsScreen(
    showPurchases: Boolean = false,
    onShowPurchases: () -> Unit = {},
    onBack: () -> Unit, onAboutClick: () -> Unit,
    deleteKeyEnabled: Boolean, onToggleDeleteKey: () -> Unit,
    screenProtectionEnabled: Boolean, onToggleScreenProtection: () -> Unit,
    // notification signals, shown in the header
    signalSound: Boolean = false, signalVibration: Boolean = false,
    onCallNoticeSettings: () -> Unit = {},
) {
    val t = rememberT()
    // The storage place list lives behind a storage row that opens the
    // overlay
    var storageOverlay by remember { mutableStateOf(false) }
    // While the flag is set, only the overlay is composed and the function returns early, so the
    // list and its remembered state leave the composition. Scroll position therefore resets, and
    // safeKeyShown is read again from SafeKeyWipe when the list comes back. The flag uses plain
    // remember, so it does not survive the activity being recreated.
    if (storageOverlay) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(SolsalixSpacing.screenPadding)
                .testTag("storage_overlay"),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Closing only clears the local flag; onBack is not called, so the caller stays on
                // this screen.
                BackArrow(onClick = { storageOverlay = false }, testTag = "storage_overlay_close")
                Spacer(Modifier.width(8.dp))
                Text(t("settings.storage"), fontSize = SolsalixTypo.body, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            Text(t("settings.storage_overlay_title"), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // only the on-device place is active
            StoragePlaceRow(t("settings.storage_device"), t("settings.storage_device_note"), true, "storage_place_device")
            // The other two places get active=false, so StoragePlaceRow dims them and draws no
            // check mark.
            StoragePlaceRow(t("settings.storage_provider"), t("settings.storage_in_development"), false, "storage_place_provider")
            StoragePlaceRow(t("settings.storage_private"), t("settings.storage_in_development"), false, "storage_place_private")
        }
        return
    }
    // verticalScroll comes before padding, so the screen padding sits inside the scrolling area
    // and scrolls with the content.
    Column(Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(SolsalixSpacing.screenPadding)
        .testTag("settings_screen")) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackArrow(onClick = onBack, testTag = "settings_back")
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title all the remaining width, which pushes the signal
            // indicators to the end of the row.
            Text(t("settings.title"), fontSize = SolsalixTypo.body, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            // Both flags come straight from the parameters and default to false when the caller
            // omits them.
            NotificationSignals(signalSound, signalVibration, "header_notification")
        }
        // The notice below gets no explicit requirement, so it decides from the device state
        // itself and takes no space when nothing is missing.
        Spacer(Modifier.height(16.dp))
        // shows which call presentation setting is still missing
        CallPresentationNotice(onSettingsOpened = onCallNoticeSettings)
        SettingsRow(t("settings.about"), onAboutClick, "settings_row_about")
        SettingsCheckboxRow(t("settings.disable_screen_protection"),
            screenProtectionEnabled, onToggleScreenProtection, "settings_row_disable_screen_protection")
        // storage is its own row that opens the place list
        SettingsRow(t("settings.storage"), { storageOverlay = true }, "settings_row_storage")
        // The checkbox shows deleteKeyEnabled as passed in, so its mark changes only after the
        // caller updates that value in response to onToggleDeleteKey.
        SettingsCheckboxRow(t("settings.enable_delete_key"),
            deleteKeyEnabled, onToggleDeleteKey, "settings_row_enable_delete_key")
        // The three warning lines are composed only while the option is on and disappear as soon
        // as the caller turns it off.
        if (deleteKeyEnabled) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 4.dp, vertical = 10.dp)
                    .testTag("settings_delete_key_warning"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    t("settings.delete_key_warning_menu"),
                    color = SolsalixColors.textSecondary,
                    fontSize = SolsalixTypo.caption,
                )
                Text(
                    t("settings.delete_key_warning_data"),
                    color = SolsalixColors.textSecondary,
                    fontSize = SolsalixTypo.caption,
                )
                Text(
                    t("settings.delete_key_warning_recovery"),
                    color = SolsalixColors.textSecondary,
                    fontSize = SolsalixTypo.caption,
                )
            }
        }
        // the safe key wipe switch, stored via SafeKeyWipe
        val scContext = LocalContext.current
        // The stored value is read once, when this state enters the composition. remember has no
        // key, so later changes made elsewhere are not picked up while the list stays composed.
        var safeKeyShown by remember { mutableStateOf(SafeKeyWipe.shown(scContext)) }
        SettingsCheckboxRow(t("settings.enable_delete_safe_key"),
            safeKeyShown, {
                // The local state flips first, then the new value is written, so the checkbox and
                // the stored flag agree after each tap.
                safeKeyShown = !safeKeyShown
                SafeKeyWipe.setShown(scContext, safeKeyShown)
            }, "settings_row_enable_delete_safe_key")
        if (safeKeyShown) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 4.dp, vertical = 10.dp)
                    .testTag("settings_delete_safe_key_warning"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    t("settings.delete_safe_key_warning_menu"),
                    color = SolsalixColors.textSecondary,
                    fontSize = SolsalixTypo.caption,
                )
                Text(
                    t("settings.delete_safe_key_warning_data"),
                    color = SolsalixColors.textSecondary,
                    fontSize = SolsalixTypo.caption,
                )
                Text(
                    t("settings.delete_safe_key_warning_recovery"),
                    color = SolsalixColors.textSecondary,
                    fontSize = SolsalixTypo.caption,
                )
            }
        }
        // show "My purchases" in the menu. Off by default.
        SettingsCheckboxRow(t("purchases.show"),
            showPurchases, onShowPurchases, "settings_row_show_purchases")
        // re-entry protection setup
        ReentrySetupBlock()
    }
}

/** The core call-ringing requirement currently missing from the device. */
fun callPresentationRequirement(context: Context): CallPresentationRequirement? {
    // Notifications turned off for the whole app take priority: NOTIFICATIONS is returned without
    // asking CallNotification, because no channel or full-screen setting matters then.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
        return CallPresentationRequirement.NOTIFICATIONS
    }
    // A null result means nothing is missing, so null is returned and the notice draws nothing.
    // Each non-null setting maps one-to-one to a requirement value.
    return when (CallNotification.presentationSetting(context)) {
        null -> null
        CallNotification.PresentationSetting.CHANNEL -> CallPresentationRequirement.CHANNEL
        CallNotification.PresentationSetting.FULL_SCREEN ->
            CallPresentationRequirement.FULL_SCREEN
    }
}

/** A compact, visible prerequisite check for a listening guardian device. */
@Composable
fun CallPresentationNotice(
    requirement: CallPresentationRequirement? = null,
    onSettingsOpened: () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val t = rememberT()
    // The state is keyed on context, so a new context starts from a fresh check instead of keeping
    // the old result.
    var state by remember(context) { mutableStateOf(callPresentationRequirement(context)) }
    // Each ON_RESUME recomputes the requirement. For example, after the user enables notifications
    // in system settings and returns, the next check finds nothing missing and the notice
    // disappears. onDispose removes the observer when the keys change or the notice leaves the
    // composition.
    DisposableEffect(context, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state = callPresentationRequirement(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // An explicit requirement overrides the live state. If both are null, the function returns
    // before laying anything out, so no empty column or padding is left behind.
    val current = requirement ?: state ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .testTag("call_presentation_notice"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Each requirement selects its own message key, and the button below opens the matching
        // system page.
        val s = when (current) {
            CallPresentationRequirement.NOTIFICATIONS ->
                "notifications.permission_denied_hint"
            CallPresentationRequirement.CHANNEL ->
                "call.presentation_channel_needed"
            CallPresentationRequirement.FULL_SCREEN ->
                "call.presentation_full_screen_needed"
        }
        Text(t(s), fontSize = SolsalixTypo.caption)
        TextButton(
            onClick = {
                val intent = when (current) {
                    CallPresentationRequirement.NOTIFICATIONS ->
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    CallPresentationRequirement.CHANNEL ->
                        CallNotification.presentationSettingsIntent(
                            context, CallNotification.PresentationSetting.CHANNEL,
                        )
                    CallPresentationRequirement.FULL_SCREEN ->
                        CallNotification.presentationSettingsIntent(
                            context, CallNotification.PresentationSetting.FULL_SCREEN,
                        )
                }!!
                onSettingsOpened()
                try {
                    // onSettingsOpened has already run by this point, so it fires even if this
                    // launch throws.
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // If no activity handles the specific intent, the app's general notification
                    // settings page opens instead.
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                }
            },
            modifier = Modifier.testTag("call_presentation_settings"),
        ) {
            Text(t("call.presentation_open_settings"))
        }
    }
}

/**
 * Stacks title and note in a weighted column and draws inactive places at 0.55 alpha. The check
 * mark is tagged from the row tag, for example storage_place_device becomes
 * storage_place_device_active.
 */
@Composable
private fun StoragePlaceRow(title: String, note: String, active: Boolean, tag: String) {
    // the active place gets a mark, the rest are dimmed
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .alpha(if (active) 1f else 0.55f)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp)
            Text(note, fontSize = SolsalixTypo.caption,
                color = SolsalixColors.textSecondary)
        }
        if (active) Text("\u2713", fontSize = 15.sp, modifier = Modifier.testTag("${tag}_active"))
    }
}

/**
 * clickable comes before padding, so the padded area is part of the touch target. The trailing
 * small arrow is decoration only.
 */
@Composable
private fun SettingsRow(title: String, onClick: () -> Unit, tag: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("\u25b8", fontSize = 12.sp, color = SolsalixColors.textSecondary)
        }
    }
}

/**
 * A tap on the row and a tap on the checkbox both call onToggle. The new value the checkbox passes
 * is ignored, so the caller must flip its own state, and checked reflects only what the caller
 * sends back.
 */
@Composable
private fun SettingsCheckboxRow(title: String, checked: Boolean, onToggle: () -> Unit, tag: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 12.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Checkbox(checked = checked, onCheckedChange = { onToggle() })
    }
}
