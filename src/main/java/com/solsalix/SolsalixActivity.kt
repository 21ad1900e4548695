package com.solsalix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.solsalix.ui.SolsalixApp
import com.solsalix.ui.theme.SolsalixAppearance
import com.solsalix.ui.theme.SolsalixTheme

/** The launcher activity: the whole UI is one composable over the core's state. */
class SolsalixActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SolsalixAppearance.load(this)
        setContent { SolsalixTheme { SolsalixApp() } }
    }
}
