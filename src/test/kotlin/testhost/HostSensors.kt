/*
 * The phone's sensors, which the Robolectric host's SensorManager lacks (it lists none and sends no events): light,
 * pressure, proximity, ambient temperature, accelerometer, step counter and rotation vector, each giving a steady
 * reading of a phone lying face up on a table indoors. As on a phone, a registered listener hears the sensor's
 * reading at once and then every 200 ms on the main thread until it is unregistered. AppStart adds the sensors; the
 * events come from this shadow (robolectric.properties).
 */
package testhost

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

@Implements(SensorManager::class)
class HostSensors : ShadowSensorManager() {
    @Implementation
    override fun registerListener(listener: SensorEventListener, sensor: Sensor, rate: Int): Boolean {
        if (!super.registerListener(listener, sensor, rate)) return false
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                if (!hasListener(listener, sensor)) return
                listener.onSensorChanged(SensorEvent(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
                    SystemClock.elapsedRealtimeNanos(), READINGS.getValue(sensor.type).clone()))
                main.postDelayed(this, 200)
            }
        })
        return true
    }

    companion object {
        /** Each sensor's reading: lux, hPa, cm (far), °C, m/s² (face up), steps since boot, rotation (north). */
        val READINGS = mapOf(
            Sensor.TYPE_LIGHT to floatArrayOf(320f),
            Sensor.TYPE_PRESSURE to floatArrayOf(1013.2f),
            Sensor.TYPE_PROXIMITY to floatArrayOf(5f),
            Sensor.TYPE_AMBIENT_TEMPERATURE to floatArrayOf(21.5f),
            Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, SensorManager.GRAVITY_EARTH),
            Sensor.TYPE_STEP_COUNTER to floatArrayOf(4_812f),
            Sensor.TYPE_ROTATION_VECTOR to floatArrayOf(0f, 0f, 0f, 1f),
        )

        /** Adds the sensors to the host's SensorManager (once per app). */
        fun install(context: Context) {
            val manager = context.getSystemService(SensorManager::class.java)
            if (manager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) return
            for (type in READINGS.keys) shadowOf(manager).addSensor(ShadowSensor.newInstance(type).also {
                shadowOf(it).setName("Host sensor $type")
                if (type == Sensor.TYPE_PROXIMITY) shadowOf(it).setMaximumRange(5f)
            })
        }
    }
}
