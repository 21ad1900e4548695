package com.solsalix.call

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.solsalix.SolsalixApplication

/**
 * The self-managed Telecom connection of one call attempt, made by SolsalixConnectionService for
 * the attempt's [token]. Telecom's requests (show the incoming UI, answer, reject, disconnect,
 * silence) go to the call owner; the audio state it reports gives the routes and the system mute.
 */
@Suppress("DEPRECATION") // CallAudioState: the route API every supported level has
class SolsalixManagedConnection(
    private val context: Context,
    private val token: String,
    val peerName: String,
    val isIncoming: Boolean,
) : Connection() {
    @Volatile private var uiRequested = false
    @Volatile private var uiShown = false
    @Volatile private var alertStopped = false
    @Volatile private var systemMuted = false

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_MUTE
        audioModeIsVoip = true
        setCallerDisplayName(peerName, TelecomManager.PRESENTATION_ALLOWED)
        if (isIncoming) setRinging() else setDialing()
    }

    fun context(): Context = context

    private fun owner() = (context.applicationContext as? SolsalixApplication)?.callOwner

    override fun onShowIncomingCallUi() {
        uiRequested = true
        showIncomingUi()
    }

    /**
     * A repeated presentation of this incoming call: the card goes up now if Telecom asked for it
     * while no call service was running yet.
     */
    fun confirmIncomingPresentation() {
        if (uiRequested && !uiShown) showIncomingUi()
    }

    private fun showIncomingUi() {
        // Null while the foreground service has not started; it posts the card itself on start.
        CallForegroundService.showIncoming(context, token, peerName)
    }

    fun incomingUiIsRequested(): Boolean = uiRequested

    fun incomingUiIsShown(): Boolean = uiShown

    fun markIncomingUiShown() {
        uiShown = true
    }

    fun incomingAlertIsStopped(): Boolean = alertStopped

    fun stopIncomingAlert() {
        alertStopped = true
    }

    /** The conversation runs: there is no ringing left to stop or show. */
    fun talkingStarted() {
        alertStopped = true
    }

    override fun onAnswer() = CallTelecomRuntime.launchAnswer(context, token)

    override fun onAnswer(videoState: Int) = onAnswer()

    override fun onReject() = CallTelecomRuntime.routeAction(context, token, CallOwnerAction.DECLINE_INCOMING)

    override fun onDisconnect() = CallTelecomRuntime.routeAction(context, token, CallOwnerAction.END_CURRENT)

    override fun onAbort() = onDisconnect()

    override fun onSilence() {
        CallForegroundService.stopIncomingAlert(context, ByteArray(CallIdToken.BYTE_COUNT) {
            token.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        })
    }

    override fun onCallAudioStateChanged(state: CallAudioState) {
        val owner = owner() ?: return
        if (state.isMuted != systemMuted) {
            systemMuted = state.isMuted
            owner.onSystemMuteChanged(token, state.isMuted)
        }
        owner.onAudioRoutesChanged(token)
    }

    fun audioRoutes(): List<CallAudioRoute> {
        val state = callAudioState ?: return emptyList()
        val routes = ROUTES.filter { state.supportedRouteMask and it != 0 }.flatMap { route ->
            if (route == CallAudioState.ROUTE_BLUETOOTH && state.supportedBluetoothDevices.isNotEmpty()) {
                state.supportedBluetoothDevices.map { device ->
                    CallAudioRoute(
                        key = bluetoothKey(device),
                        label = runCatching { device.name }.getOrNull() ?: CallAudioState.audioRouteToString(route),
                        selected = state.route == route && state.activeBluetoothDevice == device,
                        speaker = false,
                        earpiece = false,
                    )
                }
            } else {
                listOf(
                    CallAudioRoute(
                        key = KEYS.getValue(route),
                        label = if (route == CallAudioState.ROUTE_SPEAKER) CallStrings.t(context, "call.speakerphone")
                        else CallAudioState.audioRouteToString(route).lowercase().replaceFirstChar { it.uppercase() },
                        selected = state.route == route,
                        speaker = route == CallAudioState.ROUTE_SPEAKER,
                        earpiece = route == CallAudioState.ROUTE_EARPIECE,
                    ),
                )
            }
        }
        return routes
    }

    fun requestAudioRoute(key: String): Boolean {
        val state = callAudioState ?: return false
        if (key.startsWith("bluetooth:")) {
            val device = state.supportedBluetoothDevices.firstOrNull { bluetoothKey(it) == key } ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) requestBluetoothAudio(device)
            else setAudioRoute(CallAudioState.ROUTE_BLUETOOTH)
            return true
        }
        val route = KEYS.entries.firstOrNull { it.value == key }?.key ?: return false
        if (state.supportedRouteMask and route == 0) return false
        setAudioRoute(route)
        return true
    }

    /** The device's address names it; without the Bluetooth permission its hash does. */
    private fun bluetoothKey(device: BluetoothDevice) =
        "bluetooth:" + (runCatching { device.address }.getOrNull() ?: device.hashCode().toString())

    fun disconnectAndDestroy(cause: Int) {
        setDisconnected(DisconnectCause(cause))
        destroy()
    }

    private companion object {
        val ROUTES = listOf(
            CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_SPEAKER,
            CallAudioState.ROUTE_WIRED_HEADSET,
            CallAudioState.ROUTE_BLUETOOTH,
        )
        val KEYS = mapOf(
            CallAudioState.ROUTE_EARPIECE to "earpiece",
            CallAudioState.ROUTE_SPEAKER to "speaker",
            CallAudioState.ROUTE_WIRED_HEADSET to "wired",
            CallAudioState.ROUTE_BLUETOOTH to "bluetooth",
        )
    }
}
