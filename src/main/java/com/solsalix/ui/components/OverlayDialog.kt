/*
 * Draws a modal overlay whose card content depends on OverlayType, plus underlined links that open
 * a localized website page or a third-party licenses text file in an external app. OverlayDialog
 * dims the whole screen, closes on a tap outside its card or on the cross, and fills the card by
 * switching on the type. Each SiteLink reads the current locale from LocalLocale and passes it
 * with a section key to otkrytRazdelSayta, which builds the page address. LicensesLink opens a
 * fixed address instead. A link tap on a device with no app for the address is silently ignored.
 */
package com.solsalix.ui.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.BuildConfig
import com.solsalix.ui.i18n.LocalLocale
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo

/**
 * Opened as-is by LicensesLink, regardless of the current locale.
 */
private const val THIRD_PARTY_LICENSES_URL =
    "https://mapsite.example/releases/licenses/third-party-4ze5gws0s2hp.txt"

// Локали, для которых есть страницы на сайте. Любой другой locale-тег (ru-RU,
// pt-BR и т.п.) маппится на «en».
private val SITE_LANGS = setOf("be", "en", "es", "ja", "pl", "ru")

// Открывает раздел сайта <lang>/<path> в браузере.
internal fun otkrytRazdelSayta(context: Context, locale: String, section: String) {
    // Only an exact match with one of the six tags keeps that language: "pl" stays "pl", while
    // "de" becomes "en".
    val lang = if (locale in SITE_LANGS) locale else "en"
    // Unknown section keys, including "home" as passed by the About and Legal dialogs, fall to the
    // else branch and yield no path, so the link opens that language's root page.
    val path = when (section) {
        "transparency" -> "transparency/"
        "servis" -> "servis/"
        "privacy" -> "privacy/"
        "contact" -> "contact/"
        else -> ""
    }
    // The exception is dropped without any message, so the user gets no feedback when nothing can
    // handle ACTION_VIEW for the address.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://mapsite.example/$lang/$path")))
    } catch (_: ActivityNotFoundException) {
        // нет приложения для открытия ссылки
    }
}

// Ссылка на лицензии открытого ПО ведёт прямо на текстовый файл, а не на страницу сайта.
@Composable
private fun LicensesLink(text: String) {
    // The context is captured during composition because the click lambda runs outside
    // composition, where LocalContext can't be read.
    val context = LocalContext.current
    Text(
        text = text,
        color = SolsalixColors.textPrimary,
        textDecoration = TextDecoration.Underline,
        fontSize = SolsalixTypo.caption,
        modifier = Modifier
            .clickable {
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(THIRD_PARTY_LICENSES_URL))
                    )
                } catch (_: ActivityNotFoundException) {
                    // нет приложения для открытия ссылки
                }
            }
            .testTag("about_open_source_licenses"),
    )
}

// Кликабельная ссылка-подчёркнутый текст на страницу сайта для текущего языка.
@Composable
internal fun SiteLink(text: String, section: String, tag: String) {
    // Both values are read during composition and captured by the click lambda, so a click uses
    // the locale from the most recent recomposition.
    val context = LocalContext.current
    val locale = LocalLocale.current
    Text(
        text = text,
        color = SolsalixColors.textPrimary,
        textDecoration = TextDecoration.Underline,
        fontSize = SolsalixTypo.caption,
        modifier = Modifier
            .clickable { otkrytRazdelSayta(context, locale, section) }
            .testTag(tag),
    )
}

/**
 * Full-screen scrim that calls onClose on a tap outside the card or on the cross; the dialog keeps
 * no visibility state of its own, so the caller must stop showing it when onClose fires.
 */
@Composable
internal fun OverlayDialog(type: OverlayType, onClose: () -> Unit) {
    val t = rememberT()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.36f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters: the outer 24dp padding leaves scrim visible around the card, the
        // background then draws the rounded card, the tap consumer covers only the card area, and
        // the inner 16dp padding insets the content.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .background(SolsalixColors.background, RoundedCornerShape(10.dp))
                // Поглощает тапы, чтобы клик внутри диалога не закрывал его.
                .pointerInput(Unit) { detectTapGestures(onTap = {}) }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Крестик справа закрывает диалог.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The weighted Spacer takes all remaining width, pushing the cross to the right
                // edge even though the row uses Arrangement.Start.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "✕",
                    color = SolsalixColors.textSecondary,
                    fontSize = 16.sp,
                    modifier = Modifier.clickable(onClick = onClose),
                )
            }
            // Each branch draws a heading and then its own content; link test tags differ per
            // branch, e.g. about_official_website and legal_official_website, although both open
            // the same root page.
            when (type) {
                OverlayType.About -> {
                    Text(t("about.title"), fontSize = SolsalixTypo.heading, fontWeight = FontWeight.Bold)
                    // The version is fixed at build time, e.g. a VERSION_NAME of 1.2 shows as
                    // v1.2.
                    Text(
                        "v" + BuildConfig.VERSION_NAME,
                        color = SolsalixColors.textSecondary,
                        fontSize = SolsalixTypo.caption,
                    )
                    Text(
                        t("about.description"),
                        color = SolsalixColors.textSecondary,
                        fontSize = SolsalixTypo.caption,
                    )
                    SiteLink(t("about.official_website"), "home", "about_official_website")
                    LicensesLink(t("about.open_source_licenses"))
                }
                OverlayType.Legal -> {
                    Text(t("menu.legal"), fontSize = SolsalixTypo.heading, fontWeight = FontWeight.Bold)
                    // With locale ja this opens the ja/privacy/ page of the site.
                    SiteLink(t("legal.privacy_policy"), "privacy", "legal_privacy_policy")
                    SiteLink(t("legal.transparency"), "transparency", "legal_transparency")
                    SiteLink(t("legal.contacts"), "contact", "legal_contacts")
                    SiteLink(t("legal.official_website"), "home", "legal_official_website")
                }
                OverlayType.ConsentInfo -> {
                    Text(
                        t("main_screen.consent_info_title"),
                        fontSize = SolsalixTypo.heading,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        t("main_screen.consent_info_body"),
                        color = SolsalixColors.textSecondary,
                        fontSize = SolsalixTypo.caption,
                    )
                    // Uses the privacy section, so it opens the same page as the Legal dialog's
                    // privacy policy link.
                    SiteLink(
                        t("main_screen.consent_info_link"),
                        "privacy",
                        "consent_info_link",
                    )
                }
            }
        }
    }
}
