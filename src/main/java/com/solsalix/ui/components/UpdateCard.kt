package com.solsalix.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ReadyUpdate
import com.solsalix.UpdateSlot
import com.solsalix.ui.i18n.LocalLocale
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

/**
 * The "update ready" card: a dismiss strip, a title with the new version,
 * a collapsible "What's new" toggle that reveals a scroll-bounded bulleted
 * list of the release notes followed by a link to the full release page,
 * and the apply button, which is disabled while the update is applying.
 */
@Composable
fun UpdateCard(
    update: ReadyUpdate,
    applying: Boolean,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = rememberT()
    val context = LocalContext.current
    val locale = LocalLocale.current
    // Plain remember, not rememberSaveable, so the list collapses again when the composition is
    // recreated, for example on rotation.
    var expanded by remember { mutableStateOf(false) }
    // Notes are split on newlines, trimmed and stripped of blank lines, so "a\n\n  b \n" gives
    // ["a", "b"]; trim also drops a trailing "\r". Empty or whitespace-only notes give an empty
    // list, which hides the toggle below.
    val changes =
        update.notes
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .border(
                    1.dp,
                    SolsalixColors.border,
                    RoundedCornerShape(8.dp),
                ).padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 12.dp)
                .testTag("update_card"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Dismiss header — a full-width tappable strip (tap anywhere along it
        // to close the card) with its items aligned to the end.
        // Reads "Dismiss →" followed by the ✕.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 24.dp)
                    .clickable { onDismiss() }
                    .testTag("update_card_dismiss"),
        ) {
            Text(t("update.dismiss"), color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption)
            Text("→", color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption)
            Text("✕", color = SolsalixColors.textPrimary, fontSize = 16.sp)
        }

        // If a translation has no "{version}" placeholder, the title shows without the version.
        Text(
            text = t("update.ready_title").replace("{version}", update.version),
            modifier = Modifier.testTag("update_card_title"),
            color = SolsalixColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )

        // Collapsed by default: a lightweight toggle, not a bordered button.
        // Show only when there is something to expand.
        if (changes.isNotEmpty()) {
            Text(
                text = (if (expanded) "▾ " else "▸ ") + t("update.whats_new"),
                color = SolsalixColors.textPrimary,
                modifier =
                    Modifier
                        .clickable { expanded = !expanded }
                        .testTag("update_card_notes_toggle"),
            )
        }

        // Revealed only when expanded. Every change is shown; the list is
        // height-bounded so a long one scrolls instead of growing the card.
        if (expanded) {
            // heightIn comes before verticalScroll so the scroll viewport is capped at 220dp; in
            // the other order the content would not be bounded.
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier =
                    Modifier
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState())
                        .testTag("update_card_notes"),
            ) {
                changes.forEach { c ->
                    Text(
                        "•  $c",
                        color = SolsalixColors.textPrimary,
                        fontSize = SolsalixTypo.caption,
                    )
                }
                // The link sits inside the scrolled column, so it comes after the last change and
                // scrolls with the list.
                val tapAll = t("update.all_changes")
                Text(
                    text = "$tapAll →",
                    color = SolsalixColors.textPrimary,
                    fontSize = SolsalixTypo.caption,
                    textDecoration = TextDecoration.Underline,
                    modifier =
                        Modifier
                            .padding(top = 6.dp)
                            .clickable {
                                // Full release page in the user's app language:
                                // /<lang>/releases/[#<version>].
                                val lang = UpdateSlot.plainLang(locale)
                                // The version anchor is added only when versionIsPlain accepts the
                                // version; otherwise the link stops at /releases/ and opens the
                                // page without jumping to an entry.
                                val vPart = if (UpdateSlot.versionIsPlain(update.version)) "#${update.version}" else ""
                                // Only ActivityNotFoundException is caught here; any other
                                // exception from startActivity propagates.
                                try {
                                    context.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://app-site.example/$lang/releases/$vPart"),
                                        ),
                                    )
                                } catch (_: ActivityNotFoundException) {
                                    // no browser installed — nothing to do
                                }
                            }.testTag("update_card_all_changes"),
                )
            }
        }

        // onClick checks applying again, on top of enabled, so onApply never runs while an apply
        // is in progress.
        SolsalixButton(
            text = t(if (applying) "update.applying" else "update.apply"),
            onClick = { if (!applying) onApply() },
            modifier = Modifier.testTag("update_card_apply"),
            enabled = !applying,
        )
    }
}
