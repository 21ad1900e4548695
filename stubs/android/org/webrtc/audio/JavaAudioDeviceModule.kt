// Stand-in for libwebrtc's Android audio devices (org.webrtc.audio, native code, not loadable here): the device module with the microphone and speaker mutes the call session sets.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun setMicrophoneMute(mute: Boolean)
    fun setSpeakerMute(mute: Boolean)
    fun release()
}

class JavaAudioDeviceModule private constructor(val context: Context) : AudioDeviceModule {
    @Volatile var microphoneMuted = false
        private set
    @Volatile var speakerMuted = false
        private set
    @Volatile var released = false
        private set

    override fun setMicrophoneMute(mute: Boolean) {
        microphoneMuted = mute
    }

    override fun setSpeakerMute(mute: Boolean) {
        speakerMuted = mute
    }

    override fun release() {
        released = true
    }

    class Builder internal constructor(private val context: Context) {
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(context)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder(context)
    }
}
