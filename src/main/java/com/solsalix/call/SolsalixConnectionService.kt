/*
 * Telecom connection service that forwards connection creation, creation failures and focus
 * changes to CallTelecomRuntime, passing itself and whether the request is incoming.
 */
package com.solsalix.call

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle

class SolsalixConnectionService : ConnectionService() {
    override fun onConnectionServiceFocusGained() {
        super.onConnectionServiceFocusGained()
        CallTelecomRuntime.onAudioFocusGained()
    }

    override fun onConnectionServiceFocusLost() {
        // When the runtime returns true, focus is released to Telecom before the superclass
        // handler runs.
        if (CallTelecomRuntime.onAudioFocusLost()) {
            connectionServiceFocusReleased()
        }
        super.onConnectionServiceFocusLost()
    }

    override fun onDestroy() {
        // Destruction is handled like a focus loss, but the result is ignored and focus is not
        // released here.
        CallTelecomRuntime.onAudioFocusLost()
        super.onDestroy()
    }

    override fun onCreateIncomingConnection(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest): Connection? =
        CallTelecomRuntime.createConnection(this, request, incoming = true)

    override fun onCreateOutgoingConnection(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest): Connection? =
        CallTelecomRuntime.createConnection(this, request, incoming = false)

    override fun onCreateIncomingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest) {
        CallTelecomRuntime.creationFailed(this, request, incoming = true)
    }

    override fun onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount: PhoneAccountHandle?, request: ConnectionRequest) {
        CallTelecomRuntime.creationFailed(this, request, incoming = false)
    }
}

/**
 * Each byte becomes two lowercase hex digits with no separator, so bytes 0x0A and -1 give "0aff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
