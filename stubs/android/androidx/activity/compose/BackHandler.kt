// Stand-in for androidx.activity.compose's BackHandler (AAR, not served here): a handler on the back dispatcher of the ComponentActivity in LocalContext, which Compose Dialogs and Popups share through LocalNavigationEventDispatcherOwner.
package androidx.activity.compose

import androidx.activity.componentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val activity = LocalContext.current.componentActivity()
    val handle = remember(activity) { activity.backEvents.newBackHandler(enabled) { currentOnBack() } }
    SideEffect { handle.setEnabled(enabled) }
    DisposableEffect(handle) {
        handle.add()
        onDispose { handle.remove() }
    }
}
