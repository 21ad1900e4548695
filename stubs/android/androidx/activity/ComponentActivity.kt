// Stand-in for androidx.activity's ComponentActivity (AAR, not served here): an android.app.Activity that is a LifecycleOwner, owns the back dispatcher and the activity-result callbacks, and hosts the setContent composition for an offscreen Compose desktop scene.
package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AndroidClipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {

    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    // Back goes to the newest enabled BackHandler or Compose Dialog/Popup of the composition; with
    // none, the activity finishes.
    internal val backEvents = NavigationEventBridge(onBackFallback = ::finish)
    val onBackPressedDispatcher = OnBackPressedDispatcher(backEvents)

    private var composeContent by mutableStateOf<(@Composable () -> Unit)?>(null)
    private var configuration by mutableStateOf(Configuration())
    private val clipboard = AndroidClipboard(this)

    /** The content view that setContent attached; it is LocalView and the parent of AndroidViews. */
    var composeHost: FrameLayout? = null
        private set

    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 0x10000

    init {
        // The lifecycle events follow the activity callbacks the way androidx's ReportFragment does
        // on API 29+: up-events after the activity's own method, down-events before it.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(a: Activity, b: Bundle?) = on(Lifecycle.Event.ON_CREATE)
            override fun onActivityPostStarted(a: Activity) = on(Lifecycle.Event.ON_START)
            override fun onActivityPostResumed(a: Activity) = on(Lifecycle.Event.ON_RESUME)
            override fun onActivityPrePaused(a: Activity) = on(Lifecycle.Event.ON_PAUSE)
            override fun onActivityPreStopped(a: Activity) = on(Lifecycle.Event.ON_STOP)
            override fun onActivityPreDestroyed(a: Activity) = on(Lifecycle.Event.ON_DESTROY)
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
            private fun on(event: Lifecycle.Event) = lifecycleRegistry.handleLifecycleEvent(event)
        })
    }

    internal fun setComposeContent(content: @Composable () -> Unit) {
        if (composeHost == null) {
            composeHost = FrameLayout(this).also {
                setContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        configuration = Configuration(resources.configuration)
        composeContent = content
    }

    /**
     * The content given to setContent, with the values an Android ComposeView would provide. A host
     * renders it offscreen: `ImageComposeScene(w, h) { activity.Content() }` or
     * `runComposeUiTest { setContent { activity.Content() } }`.
     */
    @Composable
    fun Content() {
        val content = composeContent ?: return
        CompositionLocalProvider(
            LocalContext provides this,
            LocalConfiguration provides configuration,
            LocalView provides composeHost!!,
            LocalLifecycleOwner provides this,
            LocalClipboard provides clipboard,
            backEvents.provideOwner(),
        ) { content() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configuration = Configuration(newConfig)
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = backEvents.backCompleted()

    internal fun registerForResult(callback: (Int, Intent?) -> Unit): Int =
        nextRequestCode++.also { resultCallbacks[it] = callback }

    internal fun unregisterForResult(requestCode: Int) {
        resultCallbacks.remove(requestCode)
    }

    /** androidx's launcher: starts the contract's Intent for a result and hands the parsed result to [callback]. */
    fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> {
        val requestCode = registerForResult { code, data -> callback.onActivityResult(contract.parseResult(code, data)) }
        return object : ActivityResultLauncher<I>() {
            @Suppress("DEPRECATION")
            override fun launch(input: I) = startActivityForResult(contract.createIntent(this@ComponentActivity, input), requestCode)
            override fun unregister() = unregisterForResult(requestCode)
        }
    }

    // Robolectric's ShadowActivity.receiveResult(intent, resultCode, data) arrives here.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = resultCallbacks[requestCode]
        if (callback != null) callback(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }
}

/** The part of androidx's OnBackPressedDispatcher a host needs: press back. */
class OnBackPressedDispatcher internal constructor(private val events: NavigationEventBridge) {
    fun onBackPressed() = events.backCompleted()
}

internal tailrec fun Context.componentActivity(): ComponentActivity = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.componentActivity()
    else -> error("Needs a ComponentActivity as LocalContext")
}
