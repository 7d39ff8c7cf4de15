package cc.sylatro.app.planned

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraManager
import android.os.Process
import android.provider.Settings
import android.util.Base64
import cc.sylatro.app.AppStart
import cc.sylatro.app.Owner
import cc.sylatro.app.find
import cc.sylatro.app.ui.home.UiActions
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** The phone tools of `planned/` from the running program: readings, files, timed DND, brightness, the clipboard and OCR. */
@RunWith(RobolectricTestRunner::class)
class PhoneToolsJobsTest {
    /** The owner turns the features on in Feature enablement. */
    private fun AppStart.enable(vararg ids: String) =
        ids.forEach { UiActions.setSwitch(app, app.registry.byId(it)!!, true) }

    /** An HTTP call from another thread while the main looper runs, as on a phone. */
    private fun AppStart.request(method: String, path: String, body: String? = null): Pair<Int, String> {
        var out: Result<Pair<Int, String>>? = null
        thread { out = runCatching { call(method, path, body) } }
        waitFor(30_000) { out != null }
        return out!!.getOrThrow()
    }

    private fun AppStart.ok(method: String, path: String, body: String? = null): JSONObject {
        val (status, text) = request(method, path, body)
        assertTrue("$method $path: $status $text", status in 200..299)
        return JSONObject(text)
    }

    @Test
    fun statusSensorsUsageAndNotificationsAnswer() {
        AppStart.start().use { run ->
            val app = run.app
            run.enable("phone", "sensors", "usage", "notifications")
            // The owner gives usage and notification access in Android's settings; another app posts a notification.
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            val owner = Owner(run)
            owner.run(listOf("grant", "notification_listener"))
            owner.run(listOf("notify", "com.example.chat", "Ana", "Lunch at one?"))

            val status = run.ok("GET", "/v1/phone/status")
            assertTrue(status.has("battery") && status.getJSONObject("network").getBoolean("wifi"))
            assertEquals(testhost.HostPhone.BATTERY_LEVEL, run.ok("GET", "/v1/phone/battery").getInt("percent"))
            assertEquals(320.0, run.ok("GET", "/v1/sensors?which=light").getJSONObject("light").getJSONArray("values").getDouble(0), 0.0)
            assertTrue(run.ok("GET", "/v1/usage").has("items"))
            val item = run.ok("GET", "/v1/notifications").getJSONArray("items").getJSONObject(0)
            assertEquals("com.example.chat", item.getString("package"))
            assertEquals("Lunch at one?", item.getString("text"))
        }
    }

    @Test
    fun theFlashlightGoesOnAndOff() {
        AppStart.start().use { run ->
            shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA)
            run.enable("flashlight")
            for (on in listOf(true, false)) {
                run.ok("POST", "/v1/flashlight", JSONObject().put("on", on).toString())
                assertEquals(on, run.ok("GET", "/v1/flashlight").getBoolean("on"))
                assertEquals(on, shadowOf(run.app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
            }
        }
    }

    @Test
    fun stepsAndSleepAreReadFromHealthConnect() {
        AppStart.start().use { run ->
            shadowOf(run.app).grantPermissions("android.permission.health.READ_STEPS", "android.permission.health.READ_SLEEP")
            run.enable("health_connect")
            val steps = run.ok("GET", "/v1/health/records?type=steps").getJSONArray("records")
            assertEquals(listOf(2140, 3615, 1057), (0 until steps.length()).map { steps.getJSONObject(it).getInt("count") })
            val night = run.ok("GET", "/v1/health/records?type=sleep").getJSONArray("records").getJSONObject(0)
            assertEquals(4, night.getJSONArray("stages").length())
        }
    }

    @Test
    fun anUploadedFileListsAndDownloads() {
        AppStart.start().use { run ->
            run.enable("files")
            val data = Base64.encodeToString("shopping list".toByteArray(), Base64.NO_WRAP)
            val created = run.ok("POST", "/v1/files",
                JSONObject().put("name", "list.txt").put("mime", "text/plain").put("data_base64", data).toString())
            val id = created.getString("id")
            val items = run.ok("GET", "/v1/files").getJSONArray("items")
            assertTrue((0 until items.length()).any { items.getJSONObject(it).getString("id") == id })
            assertEquals(200 to "shopping list", run.request("GET", "/v1/files/$id"))
        }
    }

    @Test
    fun aTimedDndChangeIsRestoredByTheReceiverAtItsTime() {
        AppStart.start().use { run ->
            val app = run.app
            run.enable("controls")
            val notifications = app.getSystemService(NotificationManager::class.java)
            shadowOf(notifications).setNotificationPolicyAccessGranted(true)
            val before = notifications.currentInterruptionFilter
            run.ok("POST", "/v1/phone/dnd", JSONObject().put("mode", "none").put("duration_minutes", 1).toString())
            assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)

            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
            assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 50_000..61_000)
            val intent = shadowOf(alarm.operation).savedIntent
            val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
            // Before its time the receiver leaves the change in place.
            receiver.onReceive(app, intent)
            assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, notifications.currentInterruptionFilter)
            Thread.sleep((alarm.triggerAtTime - System.currentTimeMillis()).coerceAtLeast(0) + 100)
            receiver.onReceive(app, intent)
            assertEquals(before, notifications.currentInterruptionFilter)
        }
    }

    @Test
    fun brightnessIsSetForAWhileAndUndoRestoresIt() {
        AppStart.start().use { run ->
            val app = run.app
            run.enable("controls")
            // The owner lets Sylatro modify system settings.
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            fun brightness() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            val before = brightness()
            run.ok("POST", "/v1/phone/brightness", JSONObject().put("level", 0.8).put("duration_minutes", 30).toString())
            assertEquals(204, brightness())
            run.ok("POST", "/v1/phone/undo", "{}")
            assertEquals(before, brightness())
        }
    }

    @Test
    fun thePhoneRingsItsDefaultRingtoneAndStops() {
        AppStart.start().use { run ->
            run.enable("ring")
            val notifications = run.app.getSystemService(NotificationManager::class.java)
            fun ringing() = notifications.activeNotifications
                .any { it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Ringing" }
            assertTrue(run.ok("POST", "/v1/phone/ring", JSONObject().put("duration_seconds", 1).toString()).getBoolean("ringing"))
            assertTrue(ringing())
            run.waitFor(5_000) { !ringing() }
        }
    }

    @Test
    fun theOwnerApprovesAClipboardRequestInDeviceTools() {
        AppStart.start().use { run ->
            val app = run.app
            run.enable("clipboard")
            val (status, reply) = run.request("POST", "/v1/clipboard", JSONObject().put("text", "Gate code 4711").toString())
            assertEquals(202, status)
            val id = JSONObject(reply).getString("id")

            // The owner taps the notification, which opens Device tools, and copies the text.
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .first { it.extras.getString(Notification.EXTRA_TITLE) == "Tester asks to copy text" }
            val screen = Robolectric.buildActivity(OwnerToolsActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
            screen.window.decorView.find("Copy this text")!!.performClick()

            assertEquals("copied", run.ok("GET", "/v1/clipboard/$id").getString("status"))
            assertEquals("Gate code 4711",
                app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        }
    }

    @Test
    fun theOwnerApprovesAScreenShareGrantInDeviceTools() {
        AppStart.start().use { run ->
            val app = run.app
            run.enable("screen_share")
            val (status, reply) = run.request("POST", "/v1/screen/grant", JSONObject().put("duration_seconds", 0).toString())
            assertEquals(reply, 202, status)
            val id = JSONObject(reply).getString("id")

            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .first { it.extras.getString(Notification.EXTRA_TITLE) == "Tester requests screen access" }
            val controller = Robolectric.buildActivity(OwnerToolsActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup()
            val screen = controller.get()
            screen.window.decorView.find("Review")!!.performClick()
            // The owner allows Android's screen-share consent; the approval reaches ProjectionService.
            val prompt = shadowOf(screen).nextStartedActivityForResult
            shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, testhost.HostScreen.consent())
            run.runServices()
            val decided = run.ok("GET", "/v1/screen/grants").getJSONArray("requests").getJSONObject(0)
            assertEquals(id, decided.getString("id"))
            assertEquals(decided.toString(), "granted", decided.getString("status"))
            val (shot, jpeg) = run.request("POST", "/v1/screen/share/capture", "{}")
            assertEquals(200, shot)
            assertTrue(jpeg.contains("JFIF"))
        }
    }

    @Test
    fun theOwnerGrantsAccessibilityAndTheScreenIsCaptured() {
        AppStart.start().use { run ->
            run.enable("screen")
            Owner(run).run(listOf("grant", "accessibility"))
            val shot = run.ok("POST", "/v1/screen/capture", "{}")
            assertEquals("image/jpeg", shot.getString("mime"))
            val jpeg = Base64.decode(shot.getString("data_base64"), Base64.DEFAULT)
            val bitmap = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            assertEquals(run.activity.get().window.decorView.width, bitmap.width)
        }
    }

    @Test
    fun theOwnerSharesTextAndAFileToAnAgentAndPicksAFileForDeviceTools() {
        AppStart.start().use { run ->
            run.enable("shares", "downloads")
            val owner = Owner(run)
            fun does(vararg words: String) = owner.run(words.toList())
            if (run.pumpUntil(5_000) { "[Not now]" in does("show") }) does("tap", "Not now") // the start's update offer
            val file = File.createTempFile("note", ".txt").apply { deleteOnExit(); writeText("The torch stays on") }
            // The share sheet lists the app's two share targets; the owner sends to ShareActivity's.
            val target = Regex("(\\d)\\. \\S+ \\(ShareActivity\\)").find(does("share", "milk, eggs"))!!.groupValues[1]
            for (what in listOf("milk, eggs", file.path)) {
                does("share", what, target)
                run.waitFor { "[Choose agent]" in does("show") }
                does("tap", "Choose agent"); does("tap", "Tester")
            }
            run.waitFor { run.ok("GET", "/v1/shares").getJSONArray("items").length() == 2 }
            val items = run.ok("GET", "/v1/shares").getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            assertEquals(setOf("milk, eggs", "The torch stays on"), items.map { run.request("GET", "/v1/shares/${it.getString("id")}").second }.toSet())
            // Device tools: the owner chooses a file in Android's document picker for the agent.
            does("open", "features"); does("tap", "Device tools, files and special access")
            does("tap", "Choose a file from Downloads"); does("pick", file.path); does("tap", "Tester")
            run.waitFor { run.ok("GET", "/v1/downloads").getJSONArray("items").length() == 1 }
            assertEquals(file.name, run.ok("GET", "/v1/downloads").getJSONArray("items").getJSONObject(0).getString("name"))
        }
    }

    @Test
    fun ocrReadsTheTextOfAnImage() {
        AppStart.start().use { run ->
            run.enable("ocr")
            // Bytes that are no image are refused.
            val (status, refused) = run.request("POST", "/v1/ocr",
                JSONObject().put("data_base64", Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP)).toString())
            assertEquals(refused, 422, status)
            assertEquals("invalid_parameter", JSONObject(refused).getString("error"))
            // The words drawn with Android's graphics, sent as a PNG.
            val image = Bitmap.createBitmap(640, 140, Bitmap.Config.ARGB_8888)
            Canvas(image).apply {
                drawColor(Color.WHITE)
                drawText("Water the plants", 30f, 90f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 48f })
            }
            val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val reply = run.ok("POST", "/v1/ocr", JSONObject().put("data_base64", Base64.encodeToString(png, Base64.NO_WRAP)).toString())
            assertEquals("Water the plants", reply.getString("text").trim())
        }
    }
}
