package cc.sylatro.app.interact

import android.app.NotificationManager
import android.util.Base64
import cc.sylatro.app.AppStart
import cc.sylatro.app.capture.CaptureRules
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Interactions and captures from the running program: HTTP, the notification and its action, the capture store. */
@RunWith(RobolectricTestRunner::class)
class InteractionJobsTest {
    @Test
    fun aQuestionIsShownAsANotificationAndItsButtonAnswersTheWaitingCall() {
        AppStart.start().use { run ->
            // The owner has switched interactions on.
            run.app.settings.setOn("interactions", true)
            val (status, text) = run.call("POST", "/v1/interactions", JSONObject()
                .put("kind", "question").put("title", "Lunch at noon?")
                .put("controls", org.json.JSONArray()
                    .put(JSONObject().put("id", "yes").put("type", "button").put("label", "Yes"))
                    .put(JSONObject().put("id", "no").put("type", "button").put("label", "No")))
                .toString())
            assertEquals(text, 201, status)
            val id = JSONObject(text).getLong("interaction_id")

            val nm = shadowOf(run.app.getSystemService(NotificationManager::class.java))
            // The service's own notification is there too: the question's is the one with its buttons.
            fun yesAction() = nm.allNotifications.flatMap { it.actions.orEmpty().toList() }.singleOrNull { it.title == "Yes" }
            run.waitFor { yesAction() != null }
            val yes = yesAction()!!

            // The agent waits on the card while the owner taps the notification's button.
            val pool = Executors.newSingleThreadExecutor()
            val waiting = pool.submit<Pair<Int, String>> { run.call("GET", "/v1/interactions/$id?wait=30") }
            Thread.sleep(500)
            yes.actionIntent.send()
            run.waitFor { waiting.isDone }
            val (got, body) = waiting.get(1, TimeUnit.SECONDS)
            pool.shutdown()
            assertEquals(body, 200, got)
            val answered = JSONObject(body)
            assertEquals("answered", answered.getString("status"))
            assertTrue(answered.getJSONObject("answer").toString(), answered.getJSONObject("answer").toString().contains("yes"))
            run.waitFor { yesAction() == null }
        }
    }

    @Test
    fun aKeptCameraCaptureIsListedFetchedAndDeleted() {
        AppStart.start().use { run ->
            val app = run.app
            val agent = app.agents.byName("Tester")!!
            // As the camera job keeps a photo: the plan for this call's store choice, then keep.
            val plan = CaptureRules.plan(CaptureRules.PHOTO, app.settings.capturePolicy(), app.captures.prefs(agent.id),
                setOf(CaptureRules.MEMORY))
            val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
            val kept = app.captures.keep(agent.id, CaptureRules.PHOTO, photo, "image/jpeg", System.currentTimeMillis(), plan,
                JSONObject().put("camera", "rear"))!!
            val captureId = kept.getString("capture_id")

            val list = run.json("GET", "/v1/captures?kind=camera").getJSONArray("captures")
            assertEquals(1, list.length())
            assertEquals(captureId, list.getJSONObject(0).getString("id"))

            val got = run.json("GET", "/v1/captures/$captureId")
            assertEquals("image/jpeg", got.getString("mime"))
            assertArrayEquals(photo, Base64.decode(got.getString("data_base64"), Base64.DEFAULT))

            run.json("DELETE", "/v1/captures/$captureId")
            assertEquals(404, run.call("GET", "/v1/captures/$captureId").first)
        }
    }
}
