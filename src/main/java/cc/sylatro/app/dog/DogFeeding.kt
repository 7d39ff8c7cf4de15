package cc.sylatro.app.dog

import android.content.Context
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.lancamera.CameraMotion
import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The feeding aim: a LAN camera's saved food view, which the camera turns to when its own
 * microphone hears eating or drinking ([FeedingRules]).
 */
class DogFeeding(val app: BridgeApp) {
    private val prefs = app.getSharedPreferences("dog_feeding", Context.MODE_PRIVATE)
    private val epoch = FeedingEpoch()
    @Volatile private var holding: String? = null
    @Volatile private var lastAimAt = 0L

    /** The feeding aim's last word, for the monitor screen. */
    @Volatile var message: String = if (prefs.getBoolean("enabled", false)) "Feeding view on" else "Feeding view off"
        private set

    /** The food view's camera id, or "" when none is saved. */
    val camera: String get() = prefs.getString("camera", null).orEmpty()

    private val enabled: Boolean get() = prefs.getBoolean("enabled", false) && camera.isNotEmpty()

    fun setEnabled(on: Boolean) {
        epoch.invalidate()
        prefs.edit().putBoolean("enabled", on).apply()
        message = if (on) "Feeding view on" else "Feeding view off"
    }

    /** Saves [camera]'s current view as the food view. */
    suspend fun setView(camera: LanCamera) = save(camera.id)

    /** Saves the current view of the camera [cameraId] as the food view. */
    suspend fun save(cameraId: String) {
        epoch.invalidate()
        val enrolled = app.lanCameras.get(cameraId)
        val view = withContext(Dispatchers.IO) {
            val client = Onvif(enrolled, app)
            val profile = client.info().profile
            val position = client.feedingPosition(profile)
            JSONObject().put("profile", profile).put("x", position.x).put("y", position.y)
        }
        check(prefs.edit().putString("camera", cameraId).putString("view", view.toString()).commit()) {
            "Could not save this camera view."
        }
        message = "Food view saved"
    }

    /** The camera the aim is turning right now, if any. */
    fun holdingCamera(): String? = holding

    fun status(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("camera", camera.ifEmpty { null } ?: JSONObject.NULL)
        .put("view_saved", prefs.contains("view"))
        .put("aiming", holding != null)
        .put("last_aim_at", lastAimAt)
        .put("message", message)

    /** Turns the food-view camera to its saved view when [sound] from its microphone calls for it. */
    suspend fun heard(sound: DogAudioReading) {
        val now = System.currentTimeMillis()
        if (!enabled || holding != null || !FeedingRules.trigger(sound, camera, now, lastAimAt)) return
        lastAimAt = now
        aim(camera)
    }

    private suspend fun aim(cameraId: String) {
        val view = JSONObject(prefs.getString("view", null) ?: return)
        val profile = view.getString("profile")
        val expected = epoch.current
        val enrolled = app.lanCameras.get(cameraId)
        val token = "feeding-" + UUID.randomUUID()
        if (!CameraMotion.acquire(listOf(cameraId), token)) {
            message = "Camera busy; food view skipped"
            return
        }
        holding = cameraId
        try {
            val client = Onvif(enrolled, app, token)
            val reached = FeedingAim.run(object : FeedingAim.Driver {
                override suspend fun authorize() {
                    if (!epoch.isCurrent(expected) || !enabled || !app.settings.isOn("lan_camera") ||
                        !app.appDevices.allows("dog_monitor", cameraId)
                    ) throw IllegalStateException("Feeding view access changed")
                }
                override suspend fun move() = withContext(Dispatchers.IO) { feedingMove(client, profile, view) }
                override suspend fun settle() = delay(1_000L)
                override suspend fun stop(): Boolean =
                    withContext(Dispatchers.IO) { feedingStop(enrolled, this@DogFeeding, token, profile) }
                override suspend fun arrived(): Boolean =
                    withContext(Dispatchers.IO) { feedingArrived(client, profile, view) }
            })
            message = if (reached) "Turned to the food view" else "Could not reach the food view"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message = "Food view failed: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            CameraMotion.release(token)
            holding = null
        }
    }
}
