/*
 * Stand-in for the LiveKit Android client's AudioSwitchHandler: hands device listing and
 * selection on to a real com.twilio.audioswitch.AudioSwitch, started while the Room is connected.
 */
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import java.util.concurrent.CopyOnWriteArrayList

class AudioSwitchHandler internal constructor(private val context: Context) {
    private val listeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    private var audioSwitch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices ?: emptyList()
    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners.add(listener)
    }

    fun selectDevice(device: AudioDevice?) {
        audioSwitch?.selectDevice(device)
    }

    /** Main thread only, as AudioSwitch asks. */
    internal fun start() {
        if (audioSwitch != null) return
        audioSwitch = AudioSwitch(context).also { switch ->
            switch.start { devices, selected -> listeners.forEach { it(devices, selected) } }
            switch.activate()
        }
    }

    internal fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }
}
