package com.solsalix.call

import android.content.Context
import com.solsalix.SolsalixApplication

/**
 * Перевод строки по ключу; без приложения или при ошибке возвращает сам ключ.
 */
object CallStrings {
    fun t(context: Context, key: String): String {
        val application = context.applicationContext as? SolsalixApplication ?: return key
        // runCatching catches any Throwable, so a failing bridge never escapes here.
        return runCatching { application.bridge.i18nT(key) }.getOrDefault(key)
    }
}
