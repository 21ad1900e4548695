// Stand-in for androidx.activity.compose's rememberLauncherForActivityResult and ManagedActivityResultLauncher (AAR, not served here): launch() starts the contract's Intent with startActivityForResult on the ComponentActivity, whose onActivityResult hands the result back.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.componentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current.componentActivity()
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(activity) { ManagedActivityResultLauncher(activity, currentContract, currentOnResult) }
    DisposableEffect(launcher) { onDispose { launcher.unregister() } }
    return launcher
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: State<ActivityResultContract<I, O>>,
    onResult: State<(O) -> Unit>,
) : ActivityResultLauncher<I>() {
    private val requestCode = activity.registerForResult { resultCode, data ->
        onResult.value(contract.value.parseResult(resultCode, data))
    }

    @Suppress("DEPRECATION")
    override fun launch(input: I) =
        activity.startActivityForResult(contract.value.createIntent(activity, input), requestCode)

    /**
     * This releases the request code held by the activity, whereas androidx's
     * ManagedActivityResultLauncher throws UnsupportedOperationException from unregister because
     * rememberLauncherForActivityResult handles registration.
     */
    override fun unregister() = activity.unregisterForResult(requestCode)
}
