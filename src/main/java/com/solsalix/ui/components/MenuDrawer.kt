/*
 * Builds the slide-out navigation drawer as one fixed-width column: a header with the brand logo
 * and a close button, a utility row of icon buttons and a language chip, an optional locale list,
 * the safe button and text rows, a conditional section of counted and key rows, and a version
 * footer at the bottom. Every action goes out through callbacks supplied by the caller. The only
 * state the drawer keeps is whether the locale list is open. MenuRow draws the plain and counted
 * rows, and KeyRow draws rows whose label and help badge fire separate callbacks.
 */
package com.solsalix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.Brand
import com.solsalix.BuildConfig
import com.solsalix.ui.i18n.LocalSolsalixBridge
import com.solsalix.ui.i18n.LocalLocale
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixAppearance
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import java.util.Locale

// Appends the count in parentheses only when there is more than one entry.
private fun labelWithCount(label: String, n: Int): String = if (n > 1) "$label ($n)" else label

/**
 * Slide-out menu.
 *
 * Pure-Compose drawer content. Brand wordmark + close button live in the same
 * header row. Icon-based rows for Home (house) and Settings (gear).
 *
 * Inline language chooser: a disclosure row opens a list of the supported
 * locales. Tapping a locale passes its tag to [onSetLocale] and closes the list.
 *
 * Key section, shown when any count is positive or any key flag is set:
 *   - **Groups**, **Membership** and **Channels** rows, each shown while its count is
 *     positive, with the count appended when above one.
 *   - **Delete key** — shown when `hasDeleteKey`; the `?` badge opens its explainer.
 *   - **Delete safe key** — shown when `hasDeleteSafeKey`; separate explainer.
 *
 * **My purchases** follows Legal while [onPurchases] is given.
 */
@Composable
fun MenuDrawer(
    onClose: () -> Unit,
    brand: Brand = Brand(null, null),
    onBrandClick: () -> Unit = {},
    brandBadge: Boolean = false,
    brandAlert: Boolean = false,
    onSafe: () -> Unit,
    safeEnabled: Boolean,
    onHome: () -> Unit,
    onLegal: () -> Unit,
    onSettings: () -> Unit,
    onPurchases: (() -> Unit)? = null,
    onSetLocale: (String) -> Unit,
    onGroupsClick: () -> Unit,
    onMembershipClick: () -> Unit,
    onChannelsClick: () -> Unit,
    onDeleteKeyClick: () -> Unit,
    onDeleteSafeKeyClick: () -> Unit,
    onKeyInfoClick: () -> Unit,
    onSafeKeyInfoClick: () -> Unit,
    hasDeleteSafeKey: Boolean,
    groupsCount: Int,
    membershipCount: Int,
    channelsCount: Int,
    hasSafeKey: Boolean,
    hasDeleteKey: Boolean,
    groupsHighlight: Boolean = false,
    groupsUrgent: Boolean = false,
    membershipHighlight: Boolean = false,
    membershipUrgent: Boolean = false,
    channelsHighlight: Boolean = false,
    channelsUrgent: Boolean = false,
) {
    // t maps translation keys such as "menu.home" to the text shown in the rows and content
    // descriptions below.
    val t = rememberT()
    // The bridge supplies the locale list that is iterated when the language chooser is open.
    val bridge = LocalSolsalixBridge.current
    // locale is the current locale tag. It is uppercased for the chip and compared with each
    // listed info.tag to pick the bold, checked entry.
    val locale = LocalLocale.current
    // This state survives recomposition of the drawer but starts closed again whenever the drawer
    // leaves and re-enters composition. The chip toggles it, and picking a locale clears it.
    var languageOpen by remember { mutableStateOf(false) }
    // Read here because SolsalixAppearance.toggle needs a Context, and composition locals can only
    // be read during composition, not inside the click lambda.
    val context = LocalContext.current
    // The column fills the full height at a fixed 280dp width, so the weighted Spacer near the end
    // can push the version footer to the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(280.dp)
            .background(SolsalixColors.background)
            .padding(SolsalixSpacing.screenPadding)
            .testTag("menu_drawer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Wordmark occupies the row's weight slot, then the close X pinned
            // to the right.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // tappable = true routes taps on the logo to onBrandClick, and BrandPlace.MENU
                // tells BrandLogo which slot it is drawn in.
                BrandLogo(brand, BrandPlace.MENU, onBrandClick, tappable = true)
            }
            // The 48dp square keeps the close target at touch size even though the glyph inside is
            // small.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(onClick = onClose)
                    .testTag("menu_close"),
                contentAlignment = Alignment.Center,
            ) {
                // The close glyph is plain text rather than an Icon, so unlike Home and Settings
                // it carries no contentDescription.
                Text(
                    text = "✕",
                    color = SolsalixColors.textSecondary,
                    fontSize = 18.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Compact utility row — Home, Settings, the day/night theme toggle
        // and the language chooser all sit on one line.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Home and Settings are icon-only boxes, so their translated contentDescription is the
            // only label accessibility services get.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(onClick = onHome)
                    .testTag("menu_row_home"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Home,
                    contentDescription = t("menu.home"),
                    modifier = Modifier.size(24.dp),
                    tint = SolsalixColors.textPrimary,
                )
            }
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(onClick = onSettings)
                    .testTag("menu_row_settings"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = t("settings.title"),
                    modifier = Modifier.size(24.dp),
                    tint = SolsalixColors.textPrimary,
                )
            }
            // The current SolsalixAppearance.dark value is passed as selected, and the click
            // toggles the theme using the context captured above.
            CompactIconButton(
                name = "contrast",
                contentDescription = t("appearance.day") + " / " + t("appearance.night"),
                onClick = { SolsalixAppearance.toggle(context) },
                modifier = Modifier.testTag("menu_theme"),
                selected = SolsalixAppearance.dark,
            )
            // Compact language chooser — current locale code (e.g. "EN") + a disclosure
            // caret. Tapping it toggles the locale list below this row.
            Row(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .widthIn(min = 48.dp)
                    .clickable { languageOpen = !languageOpen }
                    .testTag("menu_row_language"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    // Uppercase the current code ("de" → "DE") so the chip
                    // reads as a label.
                    text = locale.uppercase(Locale.ROOT),
                    color = SolsalixColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The caret points down while the list is open and right while it is closed.
                Text(
                    text = if (languageOpen) " ▾" else " ▸",
                    color = SolsalixColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        // The list is laid out in the column flow, so opening it pushes the safe button and the
        // rows below it further down instead of overlaying them.
        if (languageOpen) {
            // Plain (non-lazy) column of locales; the current one is bold and checked.
            Column(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .testTag("menu_lang_grid"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // One row is drawn per supported locale, in the order the bridge returns them. An
                // empty list leaves only the indented, empty column.
                for (info in bridge.i18nSupportedLocales()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clickable {
                                // Only the tag is reported. The drawer does not switch locale
                                // itself, so the bold entry and check mark move only once the
                                // caller updates LocalLocale.
                                onSetLocale(info.tag)
                                languageOpen = false
                            }
                            .padding(vertical = 6.dp)
                            .testTag("menu_lang_${info.tag}"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = info.name,
                            modifier = Modifier.weight(1f),
                            fontWeight = if (info.tag == locale) FontWeight.Bold else FontWeight.Normal,
                        )
                        // Only an exact tag match is marked. If the current locale equals no
                        // listed tag, no row is bold or checked.
                        if (info.tag == locale) {
                            Text(text = "✓", color = SolsalixColors.textSecondary)
                        }
                    }
                }
            }
        }
        // safeEnabled only sets the button's enabled flag. The button is composed whatever its
        // value.
        SolsalixButton(
            text = t("safe.title"),
            onClick = onSafe,
            modifier = Modifier.testTag("menu_row_safe"),
            enabled = safeEnabled,
        )
        MenuRow(label = t("menu.legal"), onClick = onLegal, tag = "menu_row_legal")
        // "My purchases" is offered only while Settings has it switched on (the host passes null
        // otherwise).
        if (onPurchases != null) {
            MenuRow(label = t("purchases.title"), onClick = onPurchases, tag = "menu_row_purchases")
        }
        // The spacer and every row below appear only when at least one condition holds, so with
        // nothing to show there is no extra gap above the footer.
        if (groupsCount > 0 || membershipCount > 0 || channelsCount > 0 || hasSafeKey || hasDeleteKey || hasDeleteSafeKey) {
            Spacer(Modifier.height(8.dp))
            // For example, groupsCount 1 gives the bare translated label, 3 gives the label
            // followed by " (3)", and 0 or below hides the row. The highlight and urgent flags go
            // on to the row's notification signals.
            if (groupsCount > 0) {
                MenuRow(
                    label = labelWithCount(t("menu.groups"), groupsCount),
                    onClick = onGroupsClick,
                    tag = "menu_row_groups",
                    highlight = groupsHighlight,
                    urgent = groupsUrgent,
                    notificationTag = "menu_groups_notification",
                )
            }
            // Same rule as for groups: the row is hidden at zero or below, and the count is
            // appended only above one.
            if (membershipCount > 0) {
                MenuRow(
                    label = labelWithCount(t("menu.membership"), membershipCount),
                    onClick = onMembershipClick,
                    tag = "menu_row_membership",
                    highlight = membershipHighlight,
                    urgent = membershipUrgent,
                    notificationTag = "menu_membership_notification",
                )
            }
            // Each counted row passes its own notificationTag, so every row composes its
            // NotificationSignals under a distinct test tag.
            if (channelsCount > 0) {
                MenuRow(
                    label = labelWithCount(t("menu.channels"), channelsCount),
                    onClick = onChannelsClick,
                    tag = "menu_row_channels",
                    highlight = channelsHighlight,
                    urgent = channelsUrgent,
                    notificationTag = "menu_channels_notification",
                )
            }
            // Both key rows pass a translation key rather than a translated label, because KeyRow
            // resolves it with its own t.
            if (hasDeleteKey) {
                KeyRow(
                    labelKey = "menu.delete_key",
                    tag = "menu_row_delete_key",
                    onClick = onDeleteKeyClick,
                    onInfoClick = onKeyInfoClick,
                )
            }
            // The safe-key row has its own delete and explainer callbacks, so both key rows can be
            // shown together and act independently.
            if (hasDeleteSafeKey) {
                KeyRow(
                    labelKey = "menu.delete_safe_key",
                    tag = "menu_row_delete_safe_key",
                    onClick = onDeleteSafeKeyClick,
                    onInfoClick = onSafeKeyInfoClick,
                )
            }
        }
        // The weighted spacer takes all the height left in the column, pinning the footer to the
        // bottom. When the content already fills the height, it gets zero.
        Spacer(Modifier.weight(1f))
        // Subtle version footer at the bottom of the drawer.
        Text(
            text = "v" + BuildConfig.VERSION_NAME,
            modifier = Modifier.fillMaxWidth(),
            color = SolsalixColors.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Full-width text row with a 48dp minimum height in which the whole row is the click target. The
 * test tag is applied only when tag is non-null. NotificationSignals is composed only when
 * notificationTag is given, so highlight and urgent have no effect without it. Optional trailing
 * text sits at the far right, after the signals.
 */
@Composable
private fun MenuRow(
    label: String,
    onClick: () -> Unit,
    tag: String? = null,
    trailing: String? = null,
    highlight: Boolean = false,
    urgent: Boolean = false,
    notificationTag: String? = null,
) {
    // clickable comes before padding in the chain, so the hit area and ripple cover the 10dp
    // vertical padding too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp)
            .let { if (tag != null) it.testTag(tag) else it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the free width, pushing the signals and trailing text to
        // the right edge.
        Text(text = label, modifier = Modifier.weight(1f), fontSize = 15.sp)
        if (notificationTag != null) {
            NotificationSignals(
                regular = highlight,
                priority = urgent,
                testTag = notificationTag,
            )
        }
        if (trailing != null) {
            Text(text = trailing, color = SolsalixColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Delete-key row: tapping the label runs [onClick], while a circled `?` badge
 * on the right opens the matching explainer via [onInfoClick].
 */
@Composable
private fun KeyRow(
    labelKey: String,
    tag: String,
    onClick: () -> Unit,
    onInfoClick: () -> Unit,
) {
    // KeyRow translates its own label, so callers pass a key and not display text.
    val t = rememberT()
    // Unlike MenuRow, the row itself has no click handler. Only the label and the badge box
    // respond, and the row's vertical padding lies outside both.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // pointerInput is keyed on onClick so the tap detector restarts when a new callback
        // arrives. Without the key it would keep calling the lambda captured first.
        // detectTapGestures draws no ripple, unlike clickable.
        Text(
            text = t(labelKey),
            modifier = Modifier
                .weight(1f)
                .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
                .testTag(tag),
            fontSize = 15.sp,
        )
        // This 48dp box is the touch target for onInfoClick. Its test tag appends "_info" to the
        // row tag, giving for example "menu_row_delete_key_info".
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(onClick = onInfoClick)
                .testTag("${tag}_info"),
            contentAlignment = Alignment.Center,
        ) {
            // Circled danger-coloured `?` badge inside the 48dp hit box.
            Box(
                modifier = Modifier
                    .wrapContentSize(unbounded = true)
                    .requiredSize(28.dp)
                    .background(SolsalixColors.background, CircleShape)
                    .border(2.5.dp, SolsalixColors.danger, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The enclosing circle applies requiredSize after unbounded wrapContentSize, so it
                // stays 28dp whatever constraints arrive and remains centred in the 48dp box.
                Text(
                    text = "?",
                    color = SolsalixColors.danger,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
