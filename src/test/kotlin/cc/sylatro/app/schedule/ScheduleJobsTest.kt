package cc.sylatro.app.schedule

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import cc.sylatro.app.AppStart
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Schedules from the running program: submitted over HTTP, approved on the phone, run when its alarm goes off; a polled URL. */
@RunWith(RobolectricTestRunner::class)
class ScheduleJobsTest {
    @Test
    fun anApprovedEntryRunsWhenItsAlarmFires() {
        AppStart.start().use { run ->
            run.app.settings.setOn("schedule", true)
            val at = Instant.ofEpochMilli(System.currentTimeMillis() + 8_000).toString()
            val manifest = JSONObject().put("actions", JSONArray().put(JSONObject().put("id", "check")
                .put("when", JSONObject().put("at", at)).put("do", JSONObject().put("call", "GET /v1/health")).put("save_as", "health")))
            val sent = run.json("POST", "/v1/schedule", JSONObject().put("manifest", manifest).toString())
            assertEquals("awaiting_owner", sent.getString("status"))

            // The owner approves in the scheduling screen.
            val screen = Robolectric.buildActivity(ScheduleActivity::class.java,
                Intent(run.app, ScheduleActivity::class.java)).setup().get()
            button(screen.window.decorView, "Approve").performClick()
            assertEquals("active", run.json("GET", "/v1/schedule").getString("status"))

            // At the slot's time its alarm goes off, and the receiver's tick runs the entry.
            run.waitFor { run.json("GET", "/v1/schedule").getJSONObject("active").getJSONArray("actions").getJSONObject(0).getInt("runs") == 1 }
            val action = run.json("GET", "/v1/schedule").getJSONObject("active").getJSONArray("actions").getJSONObject(0)
            assertEquals(action.toString(), "ok", action.getString("last_status"))
            val events = run.json("GET", "/v1/events?types=schedule.ran").getJSONArray("events")
            val ran = events.getJSONObject(events.length() - 1).getJSONObject("data")
            assertEquals("check", ran.getString("id"))
            assertEquals(200, ran.getInt("http"))

            // Run now, the kept result, pause, remove.
            assertEquals("ok", run.json("POST", "/v1/schedule/run/check").getString("status"))
            assertEquals("health", run.json("GET", "/v1/schedule/assets").getJSONArray("assets").getJSONObject(0).getString("name"))
            assertTrue(JSONObject(run.call("GET", "/v1/schedule/assets/health").second).has("status"))
            assertTrue(run.json("DELETE", "/v1/schedule/assets/health").getBoolean("deleted"))
            assertEquals(404, run.call("GET", "/v1/schedule/assets/health").first)
            run.json("POST", "/v1/schedule/pause", """{"paused":true}""")
            assertEquals("paused", run.json("GET", "/v1/schedule").getString("status"))
            run.json("DELETE", "/v1/schedule")
            assertEquals("none", run.json("GET", "/v1/schedule").getString("status"))
        }
    }

    @Test
    fun timesCountFromApprovalAndAnotherActionsTickRunsNothingEarly() {
        AppStart.start().use { run ->
            run.app.settings.setOn("schedule", true)
            val start = System.currentTimeMillis() + 8_000
            fun entry(id: String, w: JSONObject) = JSONObject().put("id", id).put("when", w).put("do", JSONObject().put("call", "GET /v1/health"))
            val manifest = JSONObject().put("actions", JSONArray().put(entry("hourly", JSONObject().put("every_minutes", 60)))
                .put(entry("later", JSONObject().put("every_minutes", 30).put("start", Instant.ofEpochMilli(start).toString()))))
            run.json("POST", "/v1/schedule", JSONObject().put("manifest", manifest).toString())
            val screen = Robolectric.buildActivity(ScheduleActivity::class.java,
                Intent(run.app, ScheduleActivity::class.java)).setup().get()
            button(screen.window.decorView, "Approve").performClick()
            fun active() = run.json("GET", "/v1/schedule").getJSONObject("active")
            fun action(i: Int) = active().getJSONArray("actions").getJSONObject(i)
            fun ms(iso: String) = OffsetDateTime.parse(iso).toInstant().toEpochMilli()
            // "hourly" starts at the approval and runs then; its next slot is an hour later, also after "later"'s tick.
            run.waitFor { action(0).getInt("runs") == 1 }
            val approved = ms(active().getString("approved_at"))
            assertEquals(approved + 3_600_000, ms(action(0).getString("next_at")))
            run.waitFor { action(1).getInt("runs") == 1 }
            assertEquals(start + 1_800_000, ms(action(1).getString("next_at")))
            assertEquals(1, action(0).getInt("runs"))
            assertEquals(approved + 3_600_000, ms(action(0).getString("next_at")))
        }
    }

    @Test
    fun aPolledManifestUrlIsFetchedAgainOnlyWhenItsETagChanges() {
        AppStart.start().use { run ->
            run.app.settings.setOn("schedule", true)
            val url = "https://files.loopback.example/${run.agent.id}/manifest.json"
            fun publish(at: String) = put(url, JSONObject().put("actions", JSONArray().put(JSONObject().put("id", "later")
                .put("when", JSONObject().put("at", at)).put("do", JSONObject().put("call", "GET /v1/health")))).toString())
            publish("2099-01-01T08:00:00Z")
            val body = JSONObject().put("url", url).put("poll_minutes", 15).toString()
            val first = run.json("POST", "/v1/schedule", body)
            assertEquals("awaiting_owner", first.getString("status"))
            assertEquals("unchanged", run.json("POST", "/v1/schedule", body).getString("status"))
            assertTrue(run.json("GET", "/v1/schedule").getJSONObject("source").isNull("last_error"))
            publish("2099-01-02T08:00:00Z")
            val second = run.json("POST", "/v1/schedule", body)
            assertEquals("awaiting_owner", second.getString("status"))
            assertTrue(first.getString("digest") != second.getString("digest"))
            val source = run.json("GET", "/v1/schedule").getJSONObject("source")
            assertEquals(url, source.getString("url"))
            assertEquals(15, source.getInt("poll_minutes"))
            val stats = JSONObject(URL(url.replace(".example/", ".example/_stats/")).readText())
            assertEquals(2, stats.getInt("200"))
            assertEquals(1, stats.getInt("304"))
        }
    }

    /** The agent publishes its manifest on its own host. */
    private fun put(url: String, text: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(text.toByteArray()) }
        check(c.responseCode == 201) { "PUT $url: ${c.responseCode}" }
    }

    private fun button(view: View, label: String): Button {
        if (view is Button && view.text.toString() == label) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) runCatching { return button(view.getChildAt(i), label) }
        error("no $label button")
    }
}
