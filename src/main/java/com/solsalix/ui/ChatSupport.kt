package com.solsalix.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import com.solsalix.ui.i18n.LocalLocale

// Pieces the chat's screens share: the type an attachment is handed on with, the locales its
// text is shaped in, and the attach menu's items. (documentMime and messageTextLocales stood in
// SolsalixAppContentLambdas.kt.)

/** MIME для документов, пришедших как application/zip: OOXML и ODF восстанавливаются по расширению. */
fun documentMime(filename: String, mime: String): String {
    // Only application/zip is rewritten; every other MIME passes through unchanged.
    if (mime != "application/zip") return mime
    // A name without a dot yields "" and falls to else. lowercase() makes "Report.DOCX" match
    // "docx", whereas "archive.zip" keeps application/zip.
    return when (filename.substringAfterLast('.', "").lowercase()) {
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        "odt" -> "application/vnd.oasis.opendocument.text"
        "ods" -> "application/vnd.oasis.opendocument.spreadsheet"
        "odp" -> "application/vnd.oasis.opendocument.presentation"
        else -> mime
    }
}

/** Preferred-locale list for message text: the app locale first, then ja as the CJK fallback,
 *  then the system locales, without duplicates. */
@Composable
fun messageTextLocales(): LocaleList {
    val appLocale = LocalLocale.current
    // distinct() keeps the first occurrence, so an app locale of ja, or a system locale equal to
    // an earlier entry, appears once and the priority order holds.
    return LocaleList(
        (listOf(Locale(appLocale), Locale("ja")) + LocaleList.current.localeList).distinct()
    )
}

/** The attach menu's item for a file of this device (the priority panel, the chat's clip). */
internal fun deviceItemLabel(t: (String) -> String): String = t("settings.storage_device")

/** The attach menu's item for a file from the document safe. */
internal fun safeItemLabel(t: (String) -> String): String = t("safe.title")
