/*
 * Provides the Compose root, which takes the bridge from the application object, keeps the
 * bridge's current locale in state and passes the bridge, the locale tag and a text style to all
 * content below. The text style's locale list puts that tag ahead of the system locales. Content
 * changes language through a callback that sets the locale on the bridge and then rereads it. Also
 * holds shared constants and the mapping from bridge errors to translation keys.
 */
package com.solsalix.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.dp
import com.solsalix.SolsalixApplication
import com.solsalix.ui.i18n.LocalSolsalixBridge
import com.solsalix.ui.i18n.LocalLocale
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeError

internal const val OKNO_LENTY = 50

internal val PERESYLKA_VYSOTA = 64.dp

/** BridgeAction'ы, означающие выход. */
internal val EXIT_ACTIONS = setOf(
    BridgeAction.NavigateBack::class,
    BridgeAction.MenuHome::class,
    BridgeAction.CloseOverlay::class,
    BridgeAction.ToggleMenu::class,
)

/** Расширения исполняемых файлов. */
internal val ZAPUSKAEMYE = setOf(
    "exe", "bat", "cmd", "com", "scr", "pif",
    "msi", "msp", "vbs", "vbe", "js", "jse", "wsf", "wsh", "ps1", "psm1", "lnk", "reg", "hta", "cpl", "jar",
    "sh", "bash", "run", "appimage", "desktop", "apk",
)

@Composable
fun SolsalixApp() {
    val context = LocalContext.current
    // Throws ClassCastException if the application class is not SolsalixApplication.
    val bridge = (context.applicationContext as SolsalixApplication).bridge
    // Read once on first composition; later changes arrive only through setLocale below.
    val locale = remember { mutableStateOf(bridge.i18nCurrentLocale()) }
    // Because locale.value is read here, changing it recomposes this provider and updates both the
    // locale and the text style for all content.
    CompositionLocalProvider(
        LocalSolsalixBridge provides bridge,
        LocalLocale provides locale.value,
        LocalTextStyle provides LocalTextStyle.current.copy(
            localeList = LocaleList(
                listOf(androidx.compose.ui.text.intl.Locale(locale.value)) +
                    LocaleList.current.localeList,
            ),
        ),
    ) {
        // Keyed on bridge, so the same lambda is kept across recompositions unless the bridge
        // changes.
        val setLocale = remember(bridge) {
            { tag: String ->
                bridge.i18nSetLocale(tag)
                // Rereads the bridge instead of assigning tag, so the state holds whatever locale
                // the bridge ends up with.
                locale.value = bridge.i18nCurrentLocale()
            }
        }
        SolsalixAppContent(setLocale)
    }
}

/** Ключ перевода для ошибки моста; null — ошибки нет. */
internal fun errorKey(e: BridgeError?): String? = when (e) {
    null -> null
    BridgeError.INVALID_NICKNAME        -> "profile.nickname_invalid"
    BridgeError.INVALID_INVITE_CODE     -> "join.error.invalid_code"
    BridgeError.INVITE_NOT_FOUND        -> "join.error.not_found"
    BridgeError.PAID_CAPACITY_TAKEN     -> "create_group.error.paid_taken"
    BridgeError.INVITE_NOT_CONFIRMED    -> "join.error.not_confirmed"
    BridgeError.NETWORK_UNAVAILABLE     -> "join.error.network"
    BridgeError.SEATS_PASSWORD_INVALID  -> "create_group.error.seats_invalid"
    BridgeError.SEATS_PASSWORD_USED     -> "create_group.error.seats_used"
    // These four errors share one generic key; for example, STORAGE_UNAVAILABLE yields
    // join.error.internal.
    BridgeError.INTERNAL,
    BridgeError.STORAGE_UNAVAILABLE,
    BridgeError.ATTACHMENT_UNREADABLE,
    BridgeError.SEATS_CAPACITY_TOO_LARGE -> "join.error.internal"
}
