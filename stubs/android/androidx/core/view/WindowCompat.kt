// Stand-in for androidx.core's WindowCompat and WindowInsetsControllerCompat (AAR, not served here): the light status/navigation bar appearance, handed to android.view.WindowInsetsController.
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController

object WindowCompat {
    @JvmStatic
    fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window, view)
}

class WindowInsetsControllerCompat(private val window: Window, @Suppress("unused") private val view: View) {

    var isAppearanceLightStatusBars: Boolean
        get() = isLight(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        set(value) = setLight(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, value)

    var isAppearanceLightNavigationBars: Boolean
        get() = isLight(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        set(value) = setLight(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, value)

    @Suppress("DEPRECATION")
    private fun isLight(appearance: Int, legacyFlag: Int): Boolean =
        if (Build.VERSION.SDK_INT >= 30) (window.insetsController?.systemBarsAppearance ?: 0) and appearance != 0
        else window.decorView.systemUiVisibility and legacyFlag != 0

    @Suppress("DEPRECATION")
    private fun setLight(appearance: Int, legacyFlag: Int, light: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.setSystemBarsAppearance(if (light) appearance else 0, appearance)
        } else {
            // When a bar turns light below API 30, androidx also clears the window's translucent
            // flag for that bar and sets FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS; here only the view
            // flag changes.
            val decor = window.decorView
            decor.systemUiVisibility = if (light) decor.systemUiVisibility or legacyFlag else decor.systemUiVisibility and legacyFlag.inv()
        }
    }
}
