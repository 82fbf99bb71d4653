/*
 * Puts audio into communication mode with the loudspeaker steered by a proximity sensor, and takes
 * it back to normal mode. enterDuplexMode starts the sensor and sets the speaker, and the listener
 * set in init keeps the speaker in step after that. retryRunnable runs enterDuplexMode again every
 * 200 ms until duplex mode is on. disable ends the session and cancels any pending retries.
 */
package app.audio

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.util.Log
import app.sensor.ProximitySensorController

class FullDuplexAudioManager(context: Context) {
    val audioManager = try {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    } catch (e: RuntimeException) {
        null
    }
    val proximitySensor: ProximitySensorController = ProximitySensorController(context)
    val handler: Handler = Handler()
    /**
     * Returns without rescheduling when Bluetooth SCO is on or duplex mode is already on, so
     * polling stops in both cases until enterDuplexMode posts it again.
     */
    val retryRunnable: Runnable = Runnable {
        if (audioSessionActive) {
            if (audioManager?.isBluetoothScoOn == true) {
                return@Runnable
            }
            if (!isInDuplexMode) {
                enterDuplexMode()
            }
        }
    }

    var audioSessionActive: Boolean = false
    var isInDuplexMode: Boolean = false

    init {
        proximitySensor.callback = object : ProximitySensorController.ProximityListener {
            override fun onProximityChanged() {
                // The speaker is on when nothing is near and off when something is, but only while
                // in duplex mode.
                if (isInDuplexMode) {
                    audioManager?.isSpeakerphoneOn = !proximitySensor.near
                }
            }
        }
    }

    fun disable() {
        if (!audioSessionActive) {
            return
        }
        // Cleared before leaving so that retryRunnable and enterDuplexMode both return early from
        // now on.
        audioSessionActive = false
        leaveDuplexMode()
        handler.removeCallbacksAndMessages(null)
    }

    fun leaveDuplexMode() {
        if (!isInDuplexMode) {
            return
        }
        isInDuplexMode = false
        Log.i("FullDuplexAudioManager", "leaving internal full duplex audio mode")
        audioManager?.let { manager ->
            manager.isSpeakerphoneOn = false
            manager.setMode(AudioManager.MODE_NORMAL)
        }
        // Stop listening to the proximity sensor.
        if (proximitySensor.proximityonly != null && proximitySensor.registered) {
            // Resetting registered lets a later start register the listener again.
            proximitySensor.registered = false
            proximitySensor.sensorManager.unregisterListener(proximitySensor.sensorListener)
        }
    }

    fun enterDuplexMode() {
        if (!audioSessionActive) {
            return
        }
        // A wired headset or Bluetooth route forces duplex mode off; otherwise the mode is entered
        // once, and later calls only reschedule the check.
        audioManager!!.let { manager ->
            if (
                manager.isBluetoothA2dpOn || manager.isBluetoothScoOn ||
                manager.isWiredHeadsetOn
            ) {
                // Bluetooth/headset connected; leave full duplex mode.
                leaveDuplexMode()
            } else if (!isInDuplexMode) {
                isInDuplexMode = true
                Log.i("FullDuplexAudioManager", "entering internal full duplex audio mode")
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                proximitySensor.start()
                // Enable speaker if that's allowed.
                if (isInDuplexMode) {
                    manager.isSpeakerphoneOn = !proximitySensor.near
                }
            }
        }
        // Check again after a short delay.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(retryRunnable, 200L)
    }
}
