// Stand-in for Compose Android's DialogWindowProvider, SecureFlagPolicy and the DialogProperties parameters securePolicy/decorFitsSystemWindows (Android-only): mapped onto Compose desktop's DialogProperties.
package androidx.compose.ui.window

import android.view.Window

/** Implemented on Android by the view that hosts a Dialog's content; no view here does. */
interface DialogWindowProvider {
    val window: Window
}

enum class SecureFlagPolicy { Inherit, SecureOn, SecureOff }

// A desktop dialog is a layer of the scene, not a window: there is no secure flag to set, and
// decorFitsSystemWindows = false means the content takes the insets itself (usePlatformInsets = false).
fun DialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    @Suppress("UNUSED_PARAMETER") securePolicy: SecureFlagPolicy,
    usePlatformDefaultWidth: Boolean = true,
    decorFitsSystemWindows: Boolean = true,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = decorFitsSystemWindows,
)

fun DialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    usePlatformDefaultWidth: Boolean = true,
    decorFitsSystemWindows: Boolean,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    usePlatformInsets = decorFitsSystemWindows,
)
