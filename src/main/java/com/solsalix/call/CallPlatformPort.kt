/*
 * Groups the Android services a call needs: microphone permission, audio focus, foreground
 * service, placing and presenting calls, alerts and progress tones. Most members are keyed by the
 * call id bytes and return whether the platform accepted the request. The last three members have
 * default implementations.
 */
package com.solsalix.call

/**
 * Служебный порт платформы Android.
 */
interface CallPlatformPort {
    fun hasMicrophonePermission(): Boolean

    /**
     * The permission result comes back through the callback, not as a return value.
     */
    fun requestMicrophonePermission(result: (granted: Boolean) -> Unit)

    fun requestAudioFocus(
        callId: ByteArray,
        onGranted: () -> Unit,
        onLost: () -> Boolean,
    ): Boolean

    fun abandonAudioFocus(callId: ByteArray)

    fun startCallForeground(
        withMicrophone: Boolean,
        callId: ByteArray,
    ): Boolean

    fun startIncomingCallForeground(
        callId: ByteArray,
        peerName: String,
    ): Boolean

    fun updateCallConnected(
        callId: ByteArray,
    ): Boolean

    fun placeOutgoingCall(
        callId: ByteArray,
        peerName: String,
    ): Boolean

    fun presentIncomingCall(
        callId: ByteArray,
        peerName: String,
    ): Boolean

    fun releaseCall(
        callId: ByteArray,
    )

    fun stopCallForeground(
        callId: ByteArray,
    )

    fun stopIncomingAlert(
        callId: ByteArray,
    ): Boolean = true

    /**
     * Состояние глушения микрофона. Реализация по умолчанию возвращает false.
     */
    fun isMicrophoneMuted(): Boolean = false

    /**
     * Unlike the other members, this one takes the call id as a String, and the tone may be null.
     */
    fun setProgressTone(
        callId: String,
        tone: CallProgressTone?,
    ) = Unit
}
