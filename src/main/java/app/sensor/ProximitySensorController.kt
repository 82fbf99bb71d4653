/*
 * Tracks whether something is near the proximity sensor and reports each change to a single
 * callback. start registers the listener once. Both registering and any accuracy change mute
 * events for 120 ms through suppressed and resumeRunnable. FullDuplexAudioManager uses registered
 * and sensorManager directly to unregister.
 */
package app.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler

class ProximitySensorController(context: Context) {
    val sensorManager: SensorManager
    val proximityonly: Sensor?
    val handler = Handler()
    var sensorListener: SensorEventListener
    var resumeRunnable: Runnable
    val maxRange: Float

    var callback: ProximityListener? = null
    var registered = false
    var suppressed = false
    var near = false

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximityonly = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // Zero when the device has no proximity sensor, in which case start does nothing.
        maxRange = proximityonly?.maximumRange ?: 0.0f

        sensorListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Events are ignored until the delay after registering or an accuracy change has passed.
                if (suppressed) {
                    return
                }
                // Near means a reading below the maximum range: with maxRange 5.0, a reading of
                // 0.0 is near and 5.0 is far.
                near = event.values[0] < maxRange
                callback!!.onProximityChanged()
            }

            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
                suppressed = true
                // Removing first restarts the 120 ms window, so repeated accuracy changes keep
                // events muted until 120 ms after the last one.
                handler.removeCallbacks(resumeRunnable)
                handler.postDelayed(resumeRunnable, 120L)
            }
        }
        resumeRunnable = Runnable { suppressed = false }
    }

    fun start() {
        proximityonly?.let {
            if (!registered) {
                registered = true
                suppressed = true
                sensorManager.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_UI)
                // Stop ignoring events after a short delay.
                handler.postDelayed(resumeRunnable, 120L)
            }
        }
    }

    interface ProximityListener {
        fun onProximityChanged()
    }
}
