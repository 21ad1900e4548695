// Stand-in for Compose Android's LocalContext, LocalConfiguration, LocalView and LocalLifecycleOwner (Android-only, absent from Compose desktop): ComponentActivity.Content() provides them.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.LifecycleOwner

val LocalConfiguration = compositionLocalOf<Configuration> { noLocalProvidedFor("LocalConfiguration") }

val LocalContext = staticCompositionLocalOf<Context> { noLocalProvidedFor("LocalContext") }

val LocalView = staticCompositionLocalOf<View> { noLocalProvidedFor("LocalView") }

/** On Android the same CompositionLocal as androidx.lifecycle.compose's. */
val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner>
    get() = androidx.lifecycle.compose.LocalLifecycleOwner

private fun noLocalProvidedFor(name: String): Nothing =
    error("CompositionLocal $name not present: render through ComponentActivity.Content()")
