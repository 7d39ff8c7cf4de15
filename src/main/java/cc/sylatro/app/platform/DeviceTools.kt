package cc.sylatro.app.platform

import android.Manifest
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.view.KeyEvent
import androidx.core.content.FileProvider
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.capability.Gallery
import cc.sylatro.app.capability.granted
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone readings and device actions behind the control tools: status, location, sensors,
 * on-device OCR and barcodes, notifications and their replies, dictation, and `device.action`.
 * Grants are checked by the [AgentPlatform] before these run; what has no engine on this phone
 * (camera monitoring streams, translation, camera and microphone actions) answers `not_supported`.
 */
class DeviceTools(private val runtime: AgentPlatform) {
    private val app get() = runtime.app

    /** One read tool by name. */
    suspend fun read(agent: String, name: String, args: JSONObject): JSONObject = when (name) {
        "phone.status", "phone.context", "diagnostics" -> status()
        "location.fix" -> location()
        "sensors.read" -> sensors(args)
        "images.ocr" -> ocr(agent, args)
        "images.barcode" -> barcode(agent, args)
        "notification.list" -> notifications(agent)
        else -> unsupported(name)
    }

    /** Action tools that have no engine of their own in the platform. */
    suspend fun mutate(agent: String, name: String, args: JSONObject): JSONObject = when (name) {
        "notification.reply" -> {
            args.only("id", "fingerprint", "action_index", "text")
            val bridge = NotificationBridge.instance
                ?: throw ApiError(409, "notification_access_required", "Turn on notification access for Sylatro")
            bridge.reply(agent, args.text("id", 1024), args.text("fingerprint", 64),
                args.whole("action_index", 0, 0, 20), args.text("text", 4096))
        }
        "speech.transcribe" -> transcribe(args)
        else -> unsupported(name)
    }

    private fun unsupported(name: String): Nothing =
        throw ApiError(501, "not_supported", "$name is not available on this phone")

    // ─── readings ────────────────────────────────────────────────────────────

    private fun status(): JSONObject {
        val battery = app.getSystemService(BatteryManager::class.java)
        val power = app.getSystemService(PowerManager::class.java)
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity?.getNetworkCapabilities(connectivity.activeNetwork)
        val network = when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val stat = StatFs(app.filesDir.path)
        val dnd = app.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter
        return JSONObject()
            .put("battery_percent", battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: JSONObject.NULL)
            .put("charging", battery?.isCharging == true)
            .put("screen_on", power?.isInteractive == true)
            .put("locked", keyguard?.isDeviceLocked == true)
            .put("power_save", power?.isPowerSaveMode == true)
            .put("network", network)
            .put("vpn", capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
            .put("storage_free_bytes", stat.availableBytes)
            .put("storage_total_bytes", stat.totalBytes)
            .put("dnd", dnd != null && dnd != NotificationManager.INTERRUPTION_FILTER_ALL &&
                dnd != NotificationManager.INTERRUPTION_FILTER_UNKNOWN)
            .put("android_api", Build.VERSION.SDK_INT)
            .put("model", Build.MODEL)
            .put("as_of", System.currentTimeMillis())
    }

    @SuppressLint("MissingPermission")
    private suspend fun location(): JSONObject {
        if (!app.granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw ApiError(403, "permission_required", "Allow location for Sylatro on the phone")
        }
        val manager = app.getSystemService(LocationManager::class.java)
        val provider = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
            ?: throw ApiError(409, "location_unavailable", "Turn location on")
        val fresh: Location? = if (Build.VERSION.SDK_INT >= 30) withTimeoutOrNull(20_000) {
            suspendCancellableCoroutine { cont ->
                val cancel = android.os.CancellationSignal()
                cont.invokeOnCancellation { cancel.cancel() }
                manager.getCurrentLocation(provider, cancel, app.mainExecutor) { if (cont.isActive) cont.resume(it) }
            }
        } else null
        val fix = fresh ?: manager.getLastKnownLocation(provider)
            ?: throw ApiError(504, "location_timeout", "No location fix yet")
        return JSONObject()
            .put("latitude", fix.latitude).put("longitude", fix.longitude)
            .put("accuracy_m", if (fix.hasAccuracy()) fix.accuracy.toDouble() else JSONObject.NULL)
            .put("age_ms", System.currentTimeMillis() - fix.time)
            .put("provider", fix.provider ?: provider)
    }

    private suspend fun sensors(args: JSONObject): JSONObject {
        args.only("which")
        val which = if (args.has("which")) args.strings("which", 5) else listOf("light", "pressure", "motion")
        val types = mapOf(
            "light" to Sensor.TYPE_LIGHT, "pressure" to Sensor.TYPE_PRESSURE,
            "motion" to Sensor.TYPE_ACCELEROMETER, "proximity" to Sensor.TYPE_PROXIMITY,
            "temperature" to Sensor.TYPE_AMBIENT_TEMPERATURE,
        )
        val manager = app.getSystemService(SensorManager::class.java)
        val result = JSONObject()
        for (name in which) {
            val type = types[name] ?: throw ApiError(422, "invalid_parameter", "Unknown sensor $name")
            val sensor = manager.getDefaultSensor(type)
            if (sensor == null) { result.put(name, JSONObject().put("available", false)); continue }
            // One reading, waiting at most 2 seconds for the sensor's first event.
            val values = withTimeoutOrNull(2_000) {
                suspendCancellableCoroutine<FloatArray> { cont ->
                    val listener = object : SensorEventListener {
                        override fun onSensorChanged(event: SensorEvent) {
                            manager.unregisterListener(this)
                            if (cont.isActive) cont.resume(event.values.clone())
                        }
                        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                    }
                    cont.invokeOnCancellation { manager.unregisterListener(listener) }
                    manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                }
            }
            result.put(name, JSONObject().put("available", true)
                .put("values", values?.let { JSONArray(it.map(Float::toDouble)) } ?: JSONObject.NULL))
        }
        return result.put("as_of", System.currentTimeMillis())
    }

    // ─── images ──────────────────────────────────────────────────────────────

    /** The image bytes of exactly one of file_id, gallery_id or image_base64. */
    private fun image(agent: String, args: JSONObject): ByteArray {
        args.only("file_id", "gallery_id", "image_base64")
        val given = listOf("file_id", "gallery_id", "image_base64").filter(args::has)
        if (given.size != 1) throw ApiError(422, "invalid_parameter", "Give one of file_id, gallery_id or image_base64")
        val bytes = when (given.single()) {
            "file_id" -> { runtime.authorize(agent, "files"); runtime.files.file(agent, args.text("file_id", 128)).readBytes() }
            "gallery_id" -> {
                runtime.authorize(agent, "gallery.read")
                val id = args.text("gallery_id", 32).toLongOrNull() ?: throw ApiError(422, "invalid_parameter", "Invalid gallery_id")
                Gallery(app).read(id) ?: throw ApiError(404, "resource_not_found", "No such gallery image")
            }
            else -> runCatching { Base64.decode(args.text("image_base64", 720_000), Base64.NO_WRAP) }
                .getOrElse { throw ApiError(422, "invalid_parameter", "Invalid image_base64") }
        }
        if (bytes.size > 4 * 1024 * 1024) throw ApiError(413, "payload_too_large", "Images are limited to 4 MiB")
        return bytes
    }

    /** Decodes and scales the image to at most 2,048 px on its long side. */
    private fun bitmap(bytes: ByteArray): android.graphics.Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw ApiError(422, "invalid_image", "Not a supported image")
        if (bounds.outWidth.toLong() * bounds.outHeight > 32_000_000L) throw ApiError(413, "image_too_large", "Images are limited to 32 megapixels")
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2_048) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw ApiError(422, "invalid_image", "Not a supported image")
    }

    private suspend fun ocr(agent: String, args: JSONObject): JSONObject {
        val bitmap = bitmap(image(agent, args))
        val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        try {
            val text = client.process(InputImage.fromBitmap(bitmap, 0)).await()
            return JSONObject().put("text", text.text).put("content_is_untrusted", true)
        } finally {
            client.close()
        }
    }

    private suspend fun barcode(agent: String, args: JSONObject): JSONObject = withContext(Dispatchers.Default) {
        val bitmap = bitmap(image(agent, args))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        try {
            val code = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
            JSONObject().put("found", true).put("text", code.text).put("format", code.barcodeFormat.name)
                .put("content_is_untrusted", true)
        } catch (_: NotFoundException) {
            JSONObject().put("found", false)
        }
    }

    private fun notifications(agent: String): JSONObject {
        val bridge = NotificationBridge.instance
            ?: throw ApiError(409, "notification_access_required", "Turn on notification access for Sylatro")
        return bridge.list(agent)
    }

    /**
     * One utterance with the phone's on-device recognizer (Android 12+), at most 45 seconds, while
     * Device tools is open.
     */
    private suspend fun transcribe(args: JSONObject): JSONObject {
        args.only("language")
        val language = args.text("language", 32, "")
        if (!ControlCenterActivity.foreground) throw ApiError(409, "foreground_required", "Open Device tools on the phone")
        if (Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(app)) {
            throw ApiError(409, "on_device_speech_unavailable", "This phone has no on-device speech recognizer")
        }
        // SpeechRecognizer lives on the main thread, from creation to destroy.
        return withContext(Dispatchers.Main) {
            val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(app)
            try {
                withTimeoutOrNull(45_000) {
                    suspendCancellableCoroutine<JSONObject> { cont ->
                        recognizer.setRecognitionListener(object : RecognitionListener {
                            override fun onResults(results: Bundle) {
                                val text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                                if (cont.isActive) cont.resume(JSONObject().put("text", text).put("content_is_untrusted", true))
                            }
                            override fun onError(error: Int) {
                                if (cont.isActive) cont.resumeWithException(ApiError(409, "speech_failed", "Recognition failed ($error)"))
                            }
                            override fun onReadyForSpeech(params: Bundle?) = Unit
                            override fun onBeginningOfSpeech() = Unit
                            override fun onRmsChanged(rmsdB: Float) = Unit
                            override fun onBufferReceived(buffer: ByteArray?) = Unit
                            override fun onEndOfSpeech() = Unit
                            override fun onPartialResults(partialResults: Bundle?) = Unit
                            override fun onEvent(eventType: Int, params: Bundle?) = Unit
                        })
                        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        if (language.isNotEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                        recognizer.startListening(intent)
                    }
                } ?: throw ApiError(504, "speech_timeout", "No words within 45 seconds")
            } finally {
                recognizer.destroy()
            }
        }
    }

    // ─── device.action ───────────────────────────────────────────────────────

    /** One device action; the owner has approved it when it comes through an operation. */
    suspend fun action(agent: String, args: JSONObject): JSONObject = when (val type = args.text("type", 32)) {
        "speak" -> speak(args.text("text", 4096), args.optString("language"))
        "ring" -> app.hardware.ring(true, args.whole("duration_seconds", 10, 1, 60))
        "flashlight" -> app.hardware.light(args.optBoolean("on", true), args.whole("duration_seconds", 60, 1, 3600))
        "volume" -> {
            val stream = if (args.text("stream", 16, "media") == "alarm") AudioManager.STREAM_ALARM else AudioManager.STREAM_MUSIC
            val max = app.getSystemService(AudioManager::class.java).getStreamMaxVolume(stream)
            app.hardware.change(mapOf("volume:$stream" to (args.whole("percent", 50, 0, 100) * max + 50) / 100), null)
            JSONObject().put("completed", true)
        }
        "dnd" -> {
            if (!app.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted) {
                throw ApiError(409, "dnd_access_required", "Allow Do Not Disturb access for Sylatro on the phone")
            }
            val filter = if (args.text("mode", 16, "priority") == "all") NotificationManager.INTERRUPTION_FILTER_NONE
                else NotificationManager.INTERRUPTION_FILTER_PRIORITY
            // Hardware restores timed changes by the minute.
            val minutes = if (args.has("duration_seconds")) (args.whole("duration_seconds", 60, 1, 3600) + 59) / 60 else null
            app.hardware.change(mapOf("dnd" to filter), minutes)
            JSONObject().put("completed", true).put("restore_after_minutes", minutes ?: JSONObject.NULL)
        }
        "brightness" -> {
            if (!Settings.System.canWrite(app)) throw ApiError(409, "write_settings_required", "Allow Modify system settings for Sylatro")
            app.hardware.change(linkedMapOf(
                Settings.System.SCREEN_BRIGHTNESS_MODE to Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.SCREEN_BRIGHTNESS to args.whole("percent", 50, 0, 100) * 255 / 100,
            ), null)
            JSONObject().put("completed", true)
        }
        "screen_timeout" -> {
            if (!Settings.System.canWrite(app)) throw ApiError(409, "write_settings_required", "Allow Modify system settings for Sylatro")
            app.hardware.change(mapOf(Settings.System.SCREEN_OFF_TIMEOUT to args.whole("seconds", 60, 1, 3600) * 1000), null)
            JSONObject().put("completed", true)
        }
        "battery_saver" -> {
            if (!app.granted("android.permission.WRITE_SECURE_SETTINGS")) {
                throw ApiError(409, "secure_settings_required", "Battery saver needs the secure settings switch (ADB setup)")
            }
            app.hardware.change(mapOf("global:low_power" to if (args.optBoolean("on", true)) 1 else 0), null)
            JSONObject().put("completed", true)
        }
        "media" -> {
            val code = when (args.text("command", 16)) {
                "play_pause" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                "next" -> KeyEvent.KEYCODE_MEDIA_NEXT
                "previous" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                else -> throw ApiError(422, "invalid_parameter", "command must be play_pause, next or previous")
            }
            val audio = app.getSystemService(AudioManager::class.java)
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            JSONObject().put("dispatched", true)
        }
        "clipboard" -> {
            val clipboard = app.getSystemService(ClipboardManager::class.java)
            withContext(Dispatchers.Main) { clipboard.setPrimaryClip(ClipData.newPlainText("Sylatro", args.text("text", 4096))) }
            JSONObject().put("completed", true)
        }
        "open_link" -> {
            val url = args.text("url", 2048)
            if (Uri.parse(url).scheme !in setOf("https", "geo", "tel", "mailto")) {
                throw ApiError(422, "invalid_parameter", "Links must be https, geo, tel or mailto")
            }
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        "open_app" -> launch(app.packageManager.getLaunchIntentForPackage(args.text("package", 256))
            ?: throw ApiError(404, "app_not_found", "No such app on the phone"))
        "dial" -> launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(args.text("number", 64)))))
        "message_draft" -> launch(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(args.text("recipient", 256))))
            .putExtra("sms_body", args.text("text", 4096)))
        "email_draft" -> launch(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(args.text("recipient", 256)))
            .putExtra(Intent.EXTRA_SUBJECT, args.text("subject", 256, ""))
            .putExtra(Intent.EXTRA_TEXT, args.text("text", 4096)))
        "calendar_draft" -> launch(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, args.text("title", 256))
            .apply {
                if (args.has("begin_ms")) putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, args.getLong("begin_ms"))
                if (args.has("end_ms")) putExtra(CalendarContract.EXTRA_EVENT_END_TIME, args.getLong("end_ms"))
            })
        "alarm" -> launch(Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, args.whole("hour", 0, 0, 23))
            .putExtra(AlarmClock.EXTRA_MINUTES, args.whole("minute", 0, 0, 59))
            .putExtra(AlarmClock.EXTRA_MESSAGE, args.text("label", 120, "")))
        "timer" -> launch(Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, args.whole("seconds", 60, 1, 86_400))
            .putExtra(AlarmClock.EXTRA_MESSAGE, args.text("label", 120, "")))
        "contact_picker" -> launch(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI))
        "open_file" -> {
            val id = args.text("file_id", 128)
            val record = runtime.store.require(id, agent, "file")
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", runtime.files.file(agent, id))
            launch(Intent(Intent.ACTION_VIEW).setDataAndType(uri, record.optString("mime"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        else -> unsupported("device.action $type")
    }

    /** Opens a screen for the owner to finish; nothing is sent or saved by Sylatro. */
    private fun launch(intent: Intent): JSONObject {
        try {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: android.content.ActivityNotFoundException) {
            throw ApiError(409, "no_app", "No app on the phone handles this")
        }
        return JSONObject().put("dispatched", true).put("completed", false)
    }

    /** Speaks the text once with the phone's text-to-speech engine and waits until it is done. */
    private suspend fun speak(text: String, language: String): JSONObject {
        val audio = app.getSystemService(AudioManager::class.java)
        val quiet = audio?.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
            app.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter
                .let { it != null && it != NotificationManager.INTERRUPTION_FILTER_ALL && it != NotificationManager.INTERRUPTION_FILTER_UNKNOWN }
        if (quiet) throw ApiError(409, "quiet_mode", "The phone is in Do Not Disturb, silent or vibrate")
        var engine: TextToSpeech? = null
        try {
            val ready = withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    engine = TextToSpeech(app) { status -> if (cont.isActive) cont.resume(status == TextToSpeech.SUCCESS) }
                }
            }
            val tts = engine?.takeIf { ready == true } ?: throw ApiError(409, "speech_unavailable", "No text-to-speech engine")
            if (language.isNotEmpty()) tts.language = Locale.forLanguageTag(language)
            val id = UUID.randomUUID().toString()
            val done = withTimeoutOrNull(120_000) {
                suspendCancellableCoroutine<Boolean> { cont ->
                    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) = Unit
                        override fun onDone(utteranceId: String?) { if (cont.isActive) cont.resume(true) }
                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) { if (cont.isActive) cont.resume(false) }
                    })
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
                }
            }
            return JSONObject().put("spoken", done == true)
        } finally {
            engine?.shutdown()
        }
    }
}
