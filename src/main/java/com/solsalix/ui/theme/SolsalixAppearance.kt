package com.solsalix.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** App-wide night mode. By default it follows the system setting; [toggle]
 * flips it manually (persisted), overriding the system. */
object SolsalixAppearance {
    /**
     * Compose state, so composables that read it recompose on toggle. Stays false until load runs.
     */
    var dark by mutableStateOf(false)
        private set

    fun load(context: Context) {
        val prefs = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
        // Infix and binds tighter than ==, so the masked bits are compared.
        val systemNight = context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // The system setting is only a fallback; once toggle saves night, the stored value wins.
        dark = prefs.getBoolean("night", systemNight)
    }

    fun toggle(context: Context) {
        dark = !dark
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .edit().putBoolean("night", dark).apply()
    }
}
