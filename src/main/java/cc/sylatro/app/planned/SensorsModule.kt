/*
 * Serves one endpoint that reads device sensors on demand: the route handler checks the requested
 * names against a fixed vocabulary, checks the activity recognition permission when steps are
 * asked for, then samples each distinct sensor and gathers the results into one JSON object keyed
 * by name. Sampling runs on the main dispatcher and turns the listener callback into a suspending
 * call that resumes with the first event. A timeout cancels that call, and cancellation removes
 * the listener.
 */
package cc.sylatro.app.planned

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.granted
import cc.sylatro.app.capability.isoAt

import io.ktor.server.routing.Route

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sensors. GET /v1/sensors?which=light,pressure.
 *
 * Each requested sensor does a one-shot registerListener, waits up to 1.1 s for the next event, unregisters,
 * and reports the reading; if none arrives in time it's reported as not fresh with a reason. A sensor the
 * phone doesn't have is reported as unavailable.
 */
class SensorsModule(app: BridgeApp) : Capability(app) {
    override val id = "sensors"
    override val titleRes = R.string.cap_sensors
    override val descriptionRes = R.string.cap_sensors_desc
    override val group = "context"
    override val switchKey = "sensors"
    override val endpoints = listOf(PlannedEndpoints.SENSORS)

    override fun Route.install(api: ApiServer) {
        api.endpoint(this, PlannedEndpoints.SENSORS) { req ->
            requireUsable()
            // Name vocabulary → Sensor type.
            val types = mapOf(
                "light" to Sensor.TYPE_LIGHT,
                "pressure" to Sensor.TYPE_PRESSURE,
                "proximity" to Sensor.TYPE_PROXIMITY,
                "steps" to Sensor.TYPE_STEP_COUNTER,
                "orientation" to Sensor.TYPE_ROTATION_VECTOR,
                "motion" to Sensor.TYPE_ACCELEROMETER,
            )
            // Names are not trimmed, so "light, pressure" fails on " pressure", and an empty value
            // splits to [""], which is also rejected.
            val which = (req.query("which") ?: "light,pressure,proximity").split(',')
            if (which.isEmpty() || which.any { it !in types })
                throw ErrorCatalog.error(
                    "invalid_parameter",
                    "which must contain light,pressure,proximity,steps,orientation,motion.",
                )
            // The step counter needs the activity recognition permission.
            if ("steps" in which && !granted(api.app, Manifest.permission.ACTIVITY_RECOGNITION))
                throw ErrorCatalog.error("permission_denied", "Grant Physical activity access on the phone.")
            val out = JSONObject()
            // distinct() makes "light,light" sample once; sensors are sampled one after another,
            // so six names can take up to about 6.6 seconds.
            which.distinct().forEach { name -> out.put(name, sample(types.getValue(name))) }
            Reply.Json(out)
        }
    }

    /**
     * The result takes one of three shapes: available false when the device has no sensor, a
     * reading, or available true with fresh false after a timeout.
     */
    private suspend fun sample(type: Int): JSONObject = withContext(Dispatchers.Main) {
        val sm = app.getSystemService(SensorManager::class.java)
        val sensor = sm.getDefaultSensor(type)
            ?: return@withContext JSONObject().put("available", false)  // sensor not present
        // A null from the timeout falls through to the not fresh object below.
        withTimeoutOrNull(1_100) {
            suspendCancellableCoroutine<JSONObject> { cont ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(e: SensorEvent) {
                        // Unregistering on the first event keeps it a one-shot read; the isActive
                        // check stops a queued second event from resuming twice.
                        sm.unregisterListener(this)
                        // Worked age example: elapsed 5,000,000,000 ns minus timestamp
                        // 4,750,000,000 ns gives age_s 0.25, and coercion keeps it from going
                        // negative.
                        if (cont.isActive) cont.resume(JSONObject()
                            .put("available", true)
                            .put("values", JSONArray(e.values.map { it.toDouble() }))
                            .put("accuracy", e.accuracy)
                            .put("as_of", isoAt(System.currentTimeMillis()))
                            // Age in seconds vs the phone's clock (event time is nanoseconds since boot).
                            .put("age_s", (SystemClock.elapsedRealtimeNanos() - e.timestamp).coerceAtLeast(0) / 1e9))
                    }
                    override fun onAccuracyChanged(s: Sensor, a: Int) = Unit
                }
                sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                // Runs when the timeout cancels the wait, so the listener is not left registered.
                cont.invokeOnCancellation { sm.unregisterListener(listener) }
            }
        }
            ?: JSONObject().put("available", true).put("fresh", false)
                .put("reason", "No sensor event within 1.1 seconds")
    }
}
