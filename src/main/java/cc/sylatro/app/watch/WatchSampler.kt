package cc.sylatro.app.watch

import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.capability.ImageUtil
import cc.sylatro.app.capability.LocationReader
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.lancamera.RtspFrame
import java.util.concurrent.CancellationException
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Takes one watch reading: the elements of [WatchRules.ELEMENTS] the watch asked for, read from
 * the phone's location, sensors, battery and device state, and a photo from the phone's or a LAN
 * camera.
 */
class WatchSampler(private val app: BridgeApp) {

    /** One reading, the step counter's total (for the next reading's difference) and the photo taken. */
    class Sample(val reading: JSONObject, val steps: Float?, val photo: ByteArray?)

    private val sensors get() = app.getSystemService(SensorManager::class.java)

    suspend fun read(data: List<String>, lastSteps: Float?, camera: String?, purpose: String, agentId: String): Sample {
        val reading = JSONObject().put("at_ms", System.currentTimeMillis())
        var steps: Float? = null
        var photo: ByteArray? = null
        if ("location" in data) reading.put("location", location() ?: JSONObject.NULL)
        if ("motion" in data) reading.put("motion", motion() ?: JSONObject.NULL)
        if ("steps" in data) {
            steps = first(Sensor.TYPE_STEP_COUNTER)?.get(0)
            reading.put("steps", steps?.let { total ->
                JSONObject().put("since_boot", total.toLong())
                    .put("since_last", lastSteps?.let { (total - it).coerceAtLeast(0f).toLong() } ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
        }
        if ("light" in data) reading.put("light",
            first(Sensor.TYPE_LIGHT)?.let { JSONObject().put("lux", it[0].toDouble()) } ?: JSONObject.NULL)
        if ("pressure" in data) reading.put("pressure",
            first(Sensor.TYPE_PRESSURE)?.let { JSONObject().put("hpa", it[0].toDouble()) } ?: JSONObject.NULL)
        if ("proximity" in data) reading.put("proximity", proximity() ?: JSONObject.NULL)
        if ("battery" in data) reading.put("battery", battery())
        if ("device" in data) reading.put("device", device())
        if (camera != null) {
            val result = try {
                val bytes = photo(camera, purpose, agentId)
                photo = bytes
                JSONObject().put("taken", true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                JSONObject().put("taken", false).put("reason", e.message ?: e.javaClass.simpleName)
            }
            reading.put("camera", result.put("source", camera))
        }
        return Sample(reading, steps, photo)
    }

    private suspend fun location(): JSONObject? {
        val reader = LocationReader(app)
        val loc = reader.fix() ?: return null
        return LocationReader.json(loc, reader.precision() ?: "none", ::isoAt)
            .put("fix_age_s", ((System.currentTimeMillis() - loc.time) / 1000).coerceAtLeast(0))
    }

    /** A [WatchRules.MOTION_SECONDS] burst of linear acceleration (gravity removed). */
    private suspend fun motion(): JSONObject? {
        val linear = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null
        val type = if (linear) Sensor.TYPE_LINEAR_ACCELERATION else Sensor.TYPE_ACCELEROMETER
        val values = burst(type, (WatchRules.MOTION_SECONDS * 1000).toLong()) ?: return null
        val magnitudes = values.map { v ->
            val m = sqrt((v[0] * v[0] + v[1] * v[1] + v[2] * v[2]).toDouble())
            if (linear) m else kotlin.math.abs(m - SensorManager.GRAVITY_EARTH)
        }
        return WatchRules.motionStats(magnitudes, WatchRules.MOTION_SECONDS)
    }

    private suspend fun proximity(): JSONObject? {
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return null
        val v = first(Sensor.TYPE_PROXIMITY) ?: return null
        return JSONObject().put("cm", v[0].toDouble()).put("near", v[0] < sensor.maximumRange)
    }

    private fun battery(): JSONObject {
        val i: Intent? = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        return JSONObject()
            .put("percent", if (level >= 0 && scale > 0) level * 100 / scale else JSONObject.NULL)
            .put("charging", (i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
    }

    private fun device(): JSONObject {
        val power = app.getSystemService(PowerManager::class.java)
        return JSONObject()
            .put("screen_on", power?.isInteractive ?: JSONObject.NULL)
            .put("power_save", power?.isPowerSaveMode ?: JSONObject.NULL)
            .put("model", Build.MODEL)
    }

    /** A photo from the phone's "front"/"rear" camera or a "lan:" camera, 640 px on the long edge. */
    private suspend fun photo(camera: String, purpose: String, agentId: String): ByteArray {
        val raw = if (camera.startsWith("lan:")) {
            RtspFrame.snapshot(app, app.lanCameras.get(camera))
        } else {
            val service = BridgeService.running ?: error("Sylatro's listener isn't running")
            app.registry.cameraLock.withLock {
                val who = app.agents.get(agentId)?.name
                val capture = service.captureStarted(if (who != null) "$purpose ($who)" else purpose)
                try {
                    val warm = service.camera.warmUp(camera != "front", true)
                    try { service.camera.take(warm, false, null) } finally { service.camera.release(warm) }
                } finally {
                    service.captureEnded(capture)
                }
            }
        }
        return ImageUtil.prepare(raw, "image/jpeg", PHOTO).bytes
    }

    /** The first value of sensor [type], or null without the sensor or an event within 2 s. */
    private suspend fun first(type: Int): FloatArray? =
        burst(type, FIRST_TIMEOUT_MS, once = true)?.firstOrNull()

    /** Every value of sensor [type] over [ms]; null without the sensor. */
    private suspend fun burst(type: Int, ms: Long, once: Boolean = false): List<FloatArray>? {
        val sm = sensors ?: return null
        val sensor = sm.getDefaultSensor(type) ?: return null
        val values = ArrayList<FloatArray>()
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) { synchronized(values) { values.add(e.values.clone()) } }
            override fun onAccuracyChanged(s: Sensor, a: Int) {}
        }
        // Events arrive on the main looper whichever thread registers.
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        try {
            if (once) withTimeoutOrNull(ms) { while (synchronized(values) { values.isEmpty() }) delay(20) }
            else delay(ms)
        } finally {
            sm.unregisterListener(listener)
        }
        return synchronized(values) { values.toList() }
    }

    companion object {
        private const val FIRST_TIMEOUT_MS = 2_000L
        val PHOTO = Sizing.Spec(640, null, 80)
    }
}
