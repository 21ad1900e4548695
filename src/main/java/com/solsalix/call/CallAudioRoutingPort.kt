package com.solsalix.call

/**
 * In-call audio-route management.
 */
internal interface CallAudioRoutingPort {
    /**
     * Currently available output routes for the call; empty by default.
     */
    fun audioRoutes(callId: ByteArray): List<CallAudioRoute> = emptyList()

    /**
     * Routes the call audio to the route identified by [routeKey] and returns
     * whether the request succeeded.
     */
    fun requestAudioRoute(callId: ByteArray, routeKey: String): Boolean

    /**
     * Shows a route picker that reports the chosen route key to [onChoice].
     * Returns whether a picker could be shown.
     */
    fun showAudioRouteChoice(callId: ByteArray, onChoice: (routeKey: String) -> Unit): Boolean
}
