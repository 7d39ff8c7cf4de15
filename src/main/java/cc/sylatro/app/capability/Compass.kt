package cc.sylatro.app.capability

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

import org.json.JSONObject

/**
 * Compass — a snapshot of the device orientation from the rotation-vector / geomagnetic
 * rotation-vector sensor.
 *
 * One-shot only (a short-lived listener, unregistered as soon as the first event arrives, hard
 * timeout): no continuous/streaming reading.
 */
object Compass {
    /**
     * Reads one orientation snapshot, or null if no rotation-vector sensor exists on this device or
     * no reading arrives before the timeout.
     *
     * Registers the listener on the main thread.
     */
    suspend fun read(ctx: Context, timeoutMs: Long = 1500): Reading? = withContext(Dispatchers.Main) {
        val sm = ctx.getSystemService(SensorManager::class.java)
        // Prefers the rotation vector and falls back to the geomagnetic one; with neither, read
        // returns null at once.
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
            ?: return@withContext null                                            // no sensor at all
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Reading> { cont ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(e: SensorEvent) {
                        // r is a 3x3 rotation matrix; o receives azimuth, pitch and roll in
                        // radians.
                        val r = FloatArray(9); val o = FloatArray(3)
                        SensorManager.getRotationMatrixFromVector(r, e.values)
                        SensorManager.getOrientation(r, o)
                        // Unregistered on the first event, so a reading is one-shot.
                        sm.unregisterListener(this)
                        // A queued event, or one after the timeout has cancelled, must not resume
                        // the continuation a second time.
                        if (cont.isActive) cont.resume(
                            Reading(
                                azimuthDeg = normalise(Math.toDegrees(o[0].toDouble())),
                                pitchDeg = Math.toDegrees(o[1].toDouble()),
                                rollDeg = Math.toDegrees(o[2].toDouble()),
                                accuracy = e.accuracy,
                            )
                        )
                    }
                    override fun onAccuracyChanged(s: Sensor, a: Int) {}
                }
                sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
                // Makes sure the listener is removed when the timeout fires before any event
                // arrives.
                cont.invokeOnCancellation { sm.unregisterListener(listener) }
            }
        }
    }

    /** Degrees → the nearest 8-point compass label ("N", "NE", ...). */
    fun cardinal(deg: Double): String {
        val points = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Expects 0..360, as normalise gives; a value below -22.5 makes the index negative.
        // Example: 337 gives 359.5 / 45 = 7, so "NW", and 350 gives 12.5 / 45 = 0, so "N".
        return points[(((deg + 22.5) % 360) / 45).toInt()]
    }

    /** JSON-serialisable snapshot, rounded to one decimal. */
    fun json(r: Reading): JSONObject = JSONObject()
        .put("azimuth_deg", Math.round(r.azimuthDeg * 10) / 10.0)
        .put("direction", cardinal(r.azimuthDeg))
        .put("pitch_deg", Math.round(r.pitchDeg * 10) / 10.0)
        .put("roll_deg", Math.round(r.rollDeg * 10) / 10.0)
        .put("accuracy", r.accuracy)

    /** Normalises an angle to 0..360 (SensorManager azimuth is -180..180). */
    fun normalise(deg: Double): Double = ((deg % 360) + 360) % 360

    data class Reading(val azimuthDeg: Double, val pitchDeg: Double, val rollDeg: Double, val accuracy: Int)
}
