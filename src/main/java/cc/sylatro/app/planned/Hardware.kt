/*
 * Runs device-level controls: a flashlight, a looping ringtone with vibration, and system settings
 * changed for a limited time and later undone. Public entry points synchronize on this instance;
 * torch and ring each post a main-looper timeout that calls back into light or ring to switch off.
 * Timed settings live as one JSON record per key in a SharedPreferences file: change writes the
 * record before the setting, scheduleRestore arms a handler tick and a wake-up alarm for the
 * earliest due record, and restoreDue puts back the stored "before" value. Each state-changing
 * path ends by refreshing one ongoing notification.
 */
package cc.sylatro.app.planned

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.provider.Settings
import androidx.core.app.NotificationCompat
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.core.Compat
import org.json.JSONObject

class Hardware(private val app: BridgeApp) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each entry maps a setting key to a JSON record with before, applied and until, plus
     * retry_after, restore_attempts and retry_paused after failures; a non-empty file is what the
     * notification reports as timed settings.
     */
    private val prefs = app.getSharedPreferences("control_restore", Context.MODE_PRIVATE)
    private val audio = app.getSystemService(AudioManager::class.java)
    private val cameras = app.getSystemService(CameraManager::class.java)
    /**
     * First camera whose characteristics report a flash, computed once on first use; null when
     * there is none or the lookup throws.
     */
    val torchCamera by lazy {
        runCatching { cameras.cameraIdList.firstOrNull { cameras.getCameraCharacteristics(it)[CameraCharacteristics.FLASH_INFO_AVAILABLE] == true } }
            .getOrNull()
    }
    /**
     * Id of the camera whose torch this instance turned on, null when off; while non-null,
     * app.registry.cameraLock is held by this instance.
     */
    private var torch: String? = null
    /**
     * Counts torch-off callbacks expected from this instance's own setTorchMode(false) calls so
     * they are not mistaken for an external switch-off; for example light(false) raises the count
     * from 0 to 1 and the resulting callback lowers it back to 0 without calling torchLost.
     */
    private val ownTorchOff = mutableMapOf<String, Int>()
    private var torchTimer: Runnable? = null
    private var tone: Ringtone? = null
    private var ringTimer: Runnable? = null
    private val vibrator = Compat.vibrator(app)
    private var notificationState: String? = null

    /**
     * Runs on the main looper and restores only records that are already due.
     */
    private val tick = Runnable { synchronized(this) { restoreDue(false) } }
    private val alarms = app.getSystemService(AlarmManager::class.java)
    /**
     * The same request code and intent are used every time, so alarms.cancel in scheduleRestore
     * matches the alarm set earlier.
     */
    private val restoreIntent = PendingIntent.getBroadcast(app, 706,
        Intent(app, RestoreControlsReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)

    /**
     * Skips rebuilding when the fingerprint of torch, tone and stored records is unchanged since
     * the last call.
     */
    private fun notification() {
        val manager = app.getSystemService(android.app.NotificationManager::class.java)
        // retry_after is stripped so a rescheduled retry alone does not re-post the notification;
        // values that fail to parse are reduced to "invalid".
        val state = "${torch != null}:${tone != null}:${prefs.all.toSortedMap().mapValues { runCatching {
            JSONObject(it.value as String).apply { remove("retry_after") }.toString()
        }.getOrElse { "invalid" } }}"
        if (state == notificationState) return
        notificationState = state
        // Nothing is active, so the ongoing notification is removed instead of posted.
        if (torch == null && tone == null && prefs.all.isEmpty()) {
            manager.cancel(704)
            return
        }
        val stop = PendingIntent.getBroadcast(app, 704, Intent(app, ControlsReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val open = PendingIntent.getActivity(app, 704, Intent(app, OwnerToolsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        manager.notify(704, NotificationCompat.Builder(app, "capture")
            .setSmallIcon(R.drawable.ic_nav_more).setContentTitle("Sylatro device controls active")
            .setContentText(listOf(
                "Flashlight on".takeIf { torch != null },
                "Ringing".takeIf { tone != null },
                "Timed settings active".takeIf { prefs.all.isNotEmpty() }
            ).filterNotNull().joinToString(" · "))
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .addAction(0, "Stop / undo", stop).build())
    }

    init {
        // Restores every stored record regardless of its time, so settings left changed by an
        // earlier process are undone when this instance is created.
        restoreDue(true)
        cameras.registerTorchCallback(object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                // Callbacks arrive on the main handler, so the counter is updated under the same
                // monitor used by light.
                synchronized(this@Hardware) {
                    if (!enabled) {
                        val expected = ownTorchOff[cameraId] ?: 0
                        if (expected > 0) ownTorchOff[cameraId] = expected - 1 else torchLost(cameraId)
                    }
                }
            }
            // torchLost is itself synchronized and ignores cameras this instance does not own.
            override fun onTorchModeUnavailable(cameraId: String) = torchLost(cameraId)
        }, handler)
        // Whenever the listener is disabled or a feature is switched off, that feature is stopped;
        // for controls this undoes all timed settings at once.
        app.settings.addListener { if (!app.settings.listenerEnabled || !app.settings.isOn("flashlight")) light(false, 1);
            if (!app.settings.listenerEnabled || !app.settings.isOn("ring")) ring(false, 1)
            if (!app.settings.listenerEnabled || !app.settings.isOn("controls")) restoreDue(true) }
    }

    /**
     * Clears ownership and the pending timeout, then releases the camera lock that light acquired.
     */
    @Synchronized private fun torchLost(cameraId: String) {
        if (torch != cameraId) return
        torch = null
        torchTimer?.let { handler.removeCallbacks(it) }
        torchTimer = null
        app.registry.cameraLock.unlock()
        notification()
    }

    /**
     * Any previous timeout is cancelled first, so calling with on=true while already lit just
     * restarts the timer.
     */
    @Synchronized fun light(on: Boolean, seconds: Int): JSONObject {
        torchTimer?.let { handler.removeCallbacks(it) }; torchTimer = null
        if (!on) {
            // The counter is raised before the call so the callback it triggers is recognised; it
            // is lowered again if setTorchMode throws.
            torch?.let { id -> ownTorchOff[id] = (ownTorchOff[id] ?: 0) + 1
                runCatching { cameras.setTorchMode(id, false) }.onFailure {
                    ownTorchOff[id] = (ownTorchOff[id] ?: 1) - 1
                }
                // Ownership and the lock are released even when the off call failed.
                torch = null; app.registry.cameraLock.unlock() }
        } else {
            // An already lit camera is reused, which skips taking the lock a second time.
            val selected = torch ?: torchCamera
                ?: throw ErrorCatalog.error("not_supported", "This device has no flashlight.")
            val owned = torch == null
            if (owned && !app.registry.cameraLock.tryLock())
                throw ErrorCatalog.error("sensor_busy", "Camera is in use.")
            // On failure the lock is released only if this call took it.
            try { cameras.setTorchMode(selected, true); torch = selected }
            catch (_: Exception) {
                if (owned) app.registry.cameraLock.unlock()
                throw ErrorCatalog.error("sensor_busy", "Android could not turn on the flashlight.")
            }
            val off = Runnable { light(false, 1) }
            // For seconds = 30 the timeout fires after 30000 ms; the off call ignores its seconds
            // argument.
            handler.postDelayed(off, seconds * 1000L); torchTimer = off
        }
        notification()
        return JSONObject().put("on", torch != null)
    }
    @Synchronized fun lightStatus() = JSONObject().put("on", torch != null)

    /**
     * The current tone, vibration and timer are always stopped first, so on=true restarts ringing
     * and on=false only stops it.
     */
    @Synchronized fun ring(on: Boolean, seconds: Int): JSONObject {
        ringTimer?.let { handler.removeCallbacks(it) }; ringTimer = null
        tone?.stop(); tone = null; vibrator?.cancel()
        if (on) {
            val ringtone = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                ?: throw ErrorCatalog.error("not_supported", "No ringtone is configured on this device.")
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            ringtone.isLooping = true; ringtone.play(); tone = ringtone
            // Timings alternate off and on: 0 ms off, 400 ms on, 600 ms off, repeating from index
            // 0 until cancelled.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 600), 0))
            val stop = Runnable { ring(false, 1) }
            handler.postDelayed(stop, seconds * 1000L); ringTimer = stop
        }
        notification()
        return JSONObject().put("ringing", on).put("respects_sound_settings", true)
    }

    /**
     * Keys are "dnd", "ringer", "volume:<stream>", "global:<name>" or a plain Settings.System
     * name; stream 3 is STREAM_MUSIC and goes through app.speaker when it is ready. The plain
     * System branch throws when the setting is missing, unlike the Global branch which falls back
     * to 0.
     */
    private fun read(key: String) = when (key) {
        "dnd" -> app.getSystemService(android.app.NotificationManager::class.java).currentInterruptionFilter
        "ringer" -> audio.ringerMode
        "volume:3" -> if (app.speakerReady()) app.speaker.controlVolume() else audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        else -> if (key.startsWith("volume:")) audio.getStreamVolume(key.substringAfter(':').toInt())
        else if (key.startsWith("global:")) Settings.Global.getInt(app.contentResolver, key.substringAfter(':'), 0)
        else Settings.System.getInt(app.contentResolver, key)
    }

    /**
     * Uses the same key forms as read; volume writes pass flags 0, and refused Settings writes
     * surface as SecurityException.
     */
    private fun put(key: String, value: Int) {
        when {
            key == "dnd" -> app.getSystemService(android.app.NotificationManager::class.java)
                .setInterruptionFilter(value)
            key == "ringer" -> audio.ringerMode = value
            key == "volume:3" && app.speakerReady() -> app.speaker.controlVolume(value)
            key.startsWith("volume:") -> audio.setStreamVolume(key.substringAfter(':').toInt(), value, 0)
            key.startsWith("global:") -> {
                if (!Settings.Global.putInt(app.contentResolver, key.substringAfter(':'), value))
                    throw SecurityException("Setting write refused")
            }
            !Settings.System.putInt(app.contentResolver, key, value) ->
                throw SecurityException("Setting write refused")
        }
    }

    @Synchronized fun change(changes: Map<String, Int>, duration: Int?) {
        // Current values and existing records are captured before any write, so a failure can roll
        // both back.
        val originals = changes.keys.associateWith { read(it) }
        val rememberedOriginals = changes.keys.associateWith { prefs.getString(it, null) }
        val appliedValues = mutableMapOf<String, Int>()
        try {
            for ((key, value) in changes) {
                if (duration != null) {
                    val remembered = rememberedOriginals[key]
                        ?.let { JSONObject(it) }
                    // The restore record is committed synchronously before the setting is written,
                    // so a crash right after the write still leaves something to undo.
                    val record = JSONObject()
                        .put("before", Rules.leaseBaseline(
                            originals.getValue(key), remembered?.getInt("before"),
                            remembered?.getInt("applied")
                        ))
                        .put("applied", value)
                        .put("until", System.currentTimeMillis() + duration * 60_000L)
                    if (!prefs.edit().putString(key, record.toString()).commit())
                        throw java.io.IOException("Cannot persist restoration")
                }
                put(key, value)
                // The value is read back because the platform may store something other than what
                // was requested; restoreDue compares against this read-back.
                appliedValues[key] = read(key)
                if (duration != null) {
                    val record = JSONObject(prefs.getString(key, null)!!)
                        .put("applied", read(key))
                    if (!prefs.edit().putString(key, record.toString()).commit())
                        throw java.io.IOException("Cannot persist read-back")
                }
                // A change without duration drops any earlier record, making the new value
                // permanent.
                if (duration == null) prefs.edit().remove(key).commit()
            }
        } catch (failure: Exception) {
            val recoveredWithoutIntegrityRisk = mutableSetOf<String>()
            // Undoes applied keys in reverse order, and only where the value still equals what was
            // applied.
            for ((key, applied) in appliedValues.entries.reversed()) {
                val rollback = runCatching {
                    if (read(key) == applied) put(key, originals.getValue(key))
                }
                // When the rollback itself fails, a due record with a retry one minute later is
                // stored so restoreDue keeps trying.
                if (rollback.isFailure) {
                    recoveredWithoutIntegrityRisk += key
                    val remembered = rememberedOriginals[key]?.let(::JSONObject)
                    prefs.edit().putString(key, JSONObject()
                        .put("before", Rules.leaseBaseline(
                            originals.getValue(key), remembered?.getInt("before"),
                            remembered?.getInt("applied")
                        ))
                        .put("applied", applied)
                        .put("until", System.currentTimeMillis())
                        .put("retry_after", System.currentTimeMillis() + 60_000)
                        .toString()).commit()
                }
            }
            // Every other key gets back the record it had before this call, or none.
            for ((key, remembered) in rememberedOriginals) if (key !in recoveredWithoutIntegrityRisk) {
                (if (remembered == null) prefs.edit().remove(key)
                else prefs.edit().putString(key, remembered)).commit()
            }
            throw ErrorCatalog.error(
                "permission_denied",
                "Android refused this setting. Earlier writes were rolled back where possible; any pending restoration remains visible in Device tools. Check special access on the phone."
            )
        } finally {
            // Runs on success and on failure, so the schedule and notification always reflect the
            // stored records.
            scheduleRestore()
            notification()
        }
    }

    /**
     * Picks the earliest time among records that are not paused, never sooner than one second
     * ahead; a record with until in the past and no retry_after is scheduled at now + 1000.
     */
    private fun scheduleRestore() {
        handler.removeCallbacks(tick)
        alarms.cancel(restoreIntent)
        val now = System.currentTimeMillis()
        val next = prefs.all.values.mapNotNull { runCatching {
            JSONObject(it as String)
        }.getOrNull() }.filterNot { it.optBoolean("retry_paused") }.map {
            maxOf(it.optLong("until"), it.optLong("retry_after"), now + 1000)
        }.minOrNull()
        if (next == null) return
        handler.postDelayed(tick, next - now)
        // The alarm targets RestoreControlsReceiver while idle; the handler tick covers the case
        // where the process stays alive.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, restoreIntent)
    }

    @Synchronized fun restoreDue(all: Boolean): JSONObject {
        var restored = 0
        for (key in prefs.all.keys) {
            val record = runCatching { JSONObject(prefs.getString(key, "{}")!!) }
                .getOrNull()
            // Records that cannot be parsed are dropped without touching the setting.
            if (record == null) { prefs.edit().remove(key).commit(); continue }
            // With all = true, timing and the paused flag are ignored and every record is
            // processed.
            if (!all && (record.optBoolean("retry_paused") ||
                    record.optLong("until") > System.currentTimeMillis() ||
                    record.optLong("retry_after") > System.currentTimeMillis())) continue
            // A value that changed since it was applied is left as it is.
            if (runCatching { read(key) }.getOrNull()?.let {
                    it != record.getInt("applied") } == true) {
                prefs.edit().remove(key).commit(); continue
            }
            // Also reached when read failed, since a failed read is not treated as a change.
            if (runCatching { put(key, record.getInt("before")) }.isSuccess) {
                prefs.edit().remove(key).commit()
                restored++
            } else {
                // After 12 failed restores the record is paused, and only a call with all = true
                // processes it again.
                val attempts = record.optInt("restore_attempts") + 1
                prefs.edit().putString(key, record.put("restore_attempts", attempts)
                    .put("retry_paused", attempts >= 12)
                    .put("retry_after", System.currentTimeMillis() + 60_000).toString())
                    .commit()
            }
        }
        notification()
        scheduleRestore()
        return JSONObject().put("restored", restored)
    }

    /**
     * The owner flag only chooses the audit message.
     */
    fun stop(owner: Boolean = false) {
        light(false, 1)
        ring(false, 1)
        restoreDue(true)
        app.log.system(
            "audit", "setting",
            if (owner) "Owner stopped device controls and undid timed settings"
            else "Device controls stopped with the listener"
        )
    }
}
