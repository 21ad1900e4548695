/*
 * Creates a CallMediaSession for TURN credentials and a listener; the result may be null.
 */
package com.solsalix.call

interface CallMediaFactory {
    fun create(
        credentials: TurnCredentials,
        listener: CallMediaListener,
    ): CallMediaSession?
}
