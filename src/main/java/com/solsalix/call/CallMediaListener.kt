/*
 * Callbacks for local ICE candidates, gathering completion, connection changes and failures.
 */
package com.solsalix.call

interface CallMediaListener {
    fun onLocalIce(candidate: CallIceCandidate)

    fun onIceComplete()

    fun onConnected()

    fun onDisconnected(permanent: Boolean)

    fun onFailure(reason: String)
}
