// Glue to androidx.navigationevent and Compose desktop's BackEventHandler (served, but on the run-time class path only, as runtime dependencies of Compose desktop): ComponentActivity's back dispatcher, its LocalNavigationEventDispatcherOwner value and BackHandler's handlers, reached by reflection.
package androidx.activity

import androidx.compose.runtime.ProvidedValue
import java.lang.reflect.Proxy

internal class NavigationEventBridge(onBackFallback: () -> Unit) {
    private val loader = NavigationEventBridge::class.java.classLoader
    private val ownerType = type("NavigationEventDispatcherOwner")
    private val handlerType = type("NavigationEventHandler")
    private val fallbackType = type("OnBackCompletedFallback")

    // NavigationEventDispatcher(OnBackCompletedFallback { onBackFallback() }) with a
    // DirectNavigationEventInput added to it.
    private val dispatcher: Any = type("NavigationEventDispatcher").getConstructor(fallbackType)
        .newInstance(implement(fallbackType) { onBackFallback() })
    private val input: Any = type("DirectNavigationEventInput").getConstructor().newInstance()
    private val owner: Any = implement(ownerType) { dispatcher }
    private var nextHandlerKey = 0L

    init {
        dispatcher.javaClass.getMethod("addInput", type("NavigationEventInput")).invoke(dispatcher, input)
    }

    /** Back to the newest enabled handler (BackHandler, Compose Dialog/Popup), else the fallback. */
    fun backCompleted() {
        input.javaClass.getMethod("backCompleted").invoke(input)
    }

    /** `LocalNavigationEventDispatcherOwner provides owner`, for CompositionLocalProvider. */
    fun provideOwner(): ProvidedValue<*> {
        val local = Class.forName("androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner", true, loader)
        return local.getMethod("provides", ownerType).invoke(local.getField("INSTANCE").get(null), owner) as ProvidedValue<*>
    }

    fun newBackHandler(enabled: Boolean, onBack: () -> Unit) = BackHandle(
        Class.forName("androidx.compose.ui.backhandler.BackEventHandler", true, loader)
            .getConstructor(Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Function0::class.java)
            .newInstance(nextHandlerKey++, enabled, onBack),
    )

    inner class BackHandle(private val handler: Any) {
        fun setEnabled(enabled: Boolean) {
            handlerType.getMethod("setBackEnabled", Boolean::class.javaPrimitiveType).invoke(handler, enabled)
        }
        fun add() {
            dispatcher.javaClass.getMethod("addHandler", handlerType).invoke(dispatcher, handler)
        }
        fun remove() {
            handlerType.getMethod("remove").invoke(handler)
        }
    }

    private fun type(name: String): Class<*> = Class.forName("androidx.navigationevent.$name", true, loader)

    /**
     * Every interface method other than equals, hashCode and toString returns answer() and ignores
     * its arguments, so the fallback proxy runs onBackFallback on any call and the owner proxy
     * returns the dispatcher from any method.
     */
    private fun implement(type: Class<*>, answer: () -> Any?): Any =
        Proxy.newProxyInstance(loader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "equals" -> self === args?.get(0)
                "hashCode" -> System.identityHashCode(self)
                "toString" -> type.simpleName
                else -> answer()
            }
        }
}
