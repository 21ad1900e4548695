package com.solsalix.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import uniffi.solsalix_ffi.SolsalixBridge

/** Мост к ядру (UniFFI). Без провайдера чтение завершается ошибкой. */
val LocalSolsalixBridge =
    staticCompositionLocalOf<SolsalixBridge> {
        error("LocalSolsalixBridge не предоставлен. Оберни корень в CompositionLocalProvider(LocalSolsalixBridge provides bridge).")
    }

/** Текущая локаль (`en`, `ru`, …); по умолчанию `en`. */
val LocalLocale = compositionLocalOf { "en" }

/**
 * Функция перевода строки по ключу через `SolsalixBridge.i18nT`.
 * Пересоздаётся при смене локали.
 */
@Composable
fun rememberT(): (String) -> String {
    val bridge = LocalSolsalixBridge.current
    val locale = LocalLocale.current
    // Keyed on locale only: a locale change yields a new lambda so callers recompose, though i18nT
    // itself is not given the locale.
    return remember(locale) { { key: String -> bridge.i18nT(key) } }
}
