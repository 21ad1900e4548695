package com.solsalix

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.solsalix.call.CallIntent
import com.solsalix.call.CallOwnerAction
import com.solsalix.ui.SolsalixApp
import com.solsalix.ui.theme.SolsalixAppearance
import com.solsalix.ui.theme.SolsalixTheme

/** The launcher activity: the whole UI is one composable over the core's state. */
class SolsalixActivity : ComponentActivity() {
    private val app get() = application as SolsalixApplication

    // The call owner's microphone request, asked of the system while this activity is in front.
    private var microphoneResult: ((Boolean) -> Unit)? = null
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        microphoneResult?.invoke(granted)
        microphoneResult = null
    }
    private val microphoneRequester: ((Boolean) -> Unit) -> Unit = { result ->
        runOnUiThread {
            microphoneResult = result
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SolsalixAppearance.load(this)
        setContent { SolsalixTheme { SolsalixApp() } }
        onCallIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        onCallIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        app.microphoneRequester = microphoneRequester
    }

    override fun onPause() {
        if (app.microphoneRequester === microphoneRequester) app.microphoneRequester = null
        super.onPause()
    }

    /** The incoming call's Answer answers it; Show only brings the app (and its call overlay) forward. */
    private fun onCallIntent(intent: Intent?) {
        if (intent?.action == CallIntent.ACTION_ANSWER) {
            app.callOwner?.onAttemptAction(CallOwnerAction.ANSWER_INCOMING, intent.getStringExtra(CallIntent.ACTION_CALL_ID))
        }
    }
}
