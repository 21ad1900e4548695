/*
 * Renders the app's main hub and keeps no state of its own beyond the translator; every value it
 * shows comes in as a parameter, and every tap goes back out through a callback, so the caller
 * owns consent, signal and button-enable state. The full-screen column runs top to bottom: a
 * header with the menu glyph and notification signals, the brand logo, a beta notice with a
 * consent row, a flexible slot for optional content, and three action buttons. The consent flag
 * drives several parts at once. It unlocks the logo's gestures, locks the checkbox once set, and,
 * for an est brand, hides the notice and consent row.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsalix.Brand
import com.solsalix.ui.components.BrandLogo
import com.solsalix.ui.components.BrandPlace
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

/**
 * Main screen — primary hub with consent checkbox and action buttons.
 */
@Composable
fun MainScreen(
    isConsentGiven: Boolean,
    onToggleConsent: () -> Unit,
    onConsentInfo: () -> Unit,
    isCreateGroupEnabled: Boolean,
    isJoinGroupEnabled: Boolean,
    isChannelPlusOneEnabled: Boolean,
    onCreateGroup: () -> Unit,
    onJoinGroup: () -> Unit,
    onChannelPlusOne: () -> Unit,
    onMenuOpen: () -> Unit,
    hasNewSignal: Boolean = false,
    hasUrgentSignal: Boolean = false,
    extraContent: (@Composable () -> Unit)? = null,
    brand: Brand = Brand(null, null),
    onBrandClick: () -> Unit = {},
    showBrandBadge: Boolean = false,
) {
    // Maps a key such as "main_screen.create_group" to display text; every label on this screen
    // except the glyphs goes through it.
    val t = rememberT()

    // The weighted Box further down takes all height this column has left over, which is what pins
    // the action buttons near the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(SolsalixSpacing.screenPadding)
            .testTag("main_screen"),
    ) {
        // Header row
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph is clickable with no size modifier, so its tap area is only as large as
            // the rendered character.
            Text(
                text = "☰",
                fontSize = SolsalixTypo.heading,
                modifier = Modifier
                    .clickable { onMenuOpen() }
                    .testTag("main_menu_button"),
            )
            // Takes all remaining width in the row, pushing the signals to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            // The two flags are passed independently, so both can be shown at once.
            NotificationSignals(
                regular = hasNewSignal,
                priority = hasUrgentSignal,
                testTag = "header_notification",
            )
        }

        // Main content
        Spacer(modifier = Modifier.height(24.dp))
        // The logo takes its gestures (double tap opens the brand overlay) only once consent is
        // given.
        BrandLogo(
            brand = brand,
            place = BrandPlace.MAIN,
            onOpen = onBrandClick,
            tappable = isConsentGiven,
        )
        // The block below shows unless brand.est and consent are both true: with est false it
        // always shows, and with est true it shows only until consent is given. When it is hidden,
        // the weighted slot below grows by the freed height.
        Spacer(modifier = Modifier.height(16.dp))

        // Hide the beta notice + consent box for the EST brand once the user
        // has given consent.
        if (!brand.est || !isConsentGiven) {
            // Beta notice, inset on both sides.
            Text(
                text = t("main_screen.beta_text"),
                fontSize = SolsalixTypo.caption,
                color = SolsalixColors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Top alignment keeps the checkbox level with the first line of the consent text when
            // that text wraps.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // The new checked value is ignored and onToggleConsent is called instead, so the
                // box changes only when the caller flips isConsentGiven.
                Checkbox(
                    checked = isConsentGiven,
                    onCheckedChange = { onToggleConsent() },
                    // Once given, the checkbox can't be un-given — disabled (still lit).
                    enabled = !isConsentGiven,
                    modifier = Modifier.testTag("consent_checkbox"),
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Weight makes the text fill the width between the checkbox and the help button,
                // wrapping instead of pushing the button out of the row.
                Text(
                    text = t("main_screen.consent_checkbox"),
                    fontSize = 14.sp,
                    color = SolsalixColors.textSecondary,
                    modifier = Modifier.weight(1f),
                )
                // Help button — a bold red "?" in a ring, larger than its clickable slot.
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clickable { onConsentInfo() }
                        .testTag("consent_info_button"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Unbounded wrapping lets this 28dp circle exceed its 18dp parent, overflowing
                    // 5dp on each side while centered. Layout and the click area still use only
                    // the parent's 18dp.
                    Box(
                        modifier = Modifier
                            .wrapContentSize(unbounded = true)
                            .requiredSize(28.dp)
                            .background(SolsalixColors.background, CircleShape)
                            .border(2.5.dp, SolsalixColors.danger, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "?",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = SolsalixColors.danger,
                        )
                    }
                }
            }
        }

        // Optional content between consent and buttons
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
            // When no content is given, the Box still takes its weighted space, so the buttons
            // stay in place either way.
            if (extraContent != null) {
                extraContent()
            }
        }

        // Action buttons keep their natural size and sit left.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each button's enabled flag comes straight from the caller; nothing here ties the
            // buttons to consent.
            SolsalixButton(
                text = t("main_screen.create_group"),
                onClick = onCreateGroup,
                modifier = Modifier.testTag("create_group_button"),
                enabled = isCreateGroupEnabled,
            )
            SolsalixButton(
                text = t("main_screen.join_group"),
                onClick = onJoinGroup,
                modifier = Modifier.testTag("join_group_button"),
                enabled = isJoinGroupEnabled,
            )
            SolsalixButton(
                text = t("main_screen.channel_plus_one"),
                onClick = onChannelPlusOne,
                modifier = Modifier.testTag("channel_plus_one_button"),
                enabled = isChannelPlusOneEnabled,
            )
        }

        // Adds 16dp below the last button, on top of the screen padding.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
