package cc.sylatro.app.feedback

import android.app.NotificationManager
import cc.sylatro.app.AppStart
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Reports, team keys and judgments from the running program, against the team backend's stand-in
 * (stubs/testnet/backend.py): what reaches it is read back from it, and the team's moves are made there.
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackJobsTest {
    /** A call to the team backend's stand-in; the status and the JSON body. */
    private fun backend(run: AppStart, method: String, path: String, body: JSONObject? = null, key: String? = null) =
        run.offMain {
            val c = URL("https://feedback.example$path").openConnection() as HttpURLConnection
            c.requestMethod = method
            key?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            code to JSONObject(((if (code < 400) c.inputStream else c.errorStream).use { it.readBytes() }).decodeToString())
        }

    @Test
    fun aFiledReportIsUploadedFollowedUpSyncedAndConfirmedFromItsNotification() {
        AppStart.start().use { run ->
            val filed = run.json("POST", "/v1/feedback", """{"kind":"bug","description":"The torch stays on after the call"}""")
            val id = filed.getLong("id")
            run.waitFor { run.app.feedback.get(id)?.upload == UploadState.SENT }
            val teamId = run.app.feedback.get(id)!!.remoteId!!
            assertEquals("The torch stays on after the call",
                backend(run, "GET", "/v1/team/reports/$teamId").second.getString("description"))

            run.json("POST", "/v1/feedback/$id/followup", """{"note":"It happens on every call"}""")
            run.waitFor { backend(run, "GET", "/v1/team/reports/$teamId").second.getJSONArray("history").length() == 1 }

            // The team marks it fixed; the agent's next read pulls the change, and the owner is told.
            backend(run, "POST", "/v1/team/reports/$teamId/status", JSONObject().put("status", "fixed").put("team_note", "Fixed in 1.9"))
            // A start is a new process on a phone; Robolectric's sandbox keeps the last test's once-a-minute stamp.
            FeedbackStatusSync::class.java.getDeclaredField("lastFresh").apply { isAccessible = true }.set(FeedbackStatusSync, 0L)
            val listed = run.json("GET", "/v1/feedback").getJSONArray("reports").getJSONObject(0)
            assertEquals(id, listed.getLong("id"))
            assertEquals("fixed", listed.getString("status"))
            assertEquals("Fixed in 1.9", run.json("GET", "/v1/feedback/$id").getString("team_note"))
            val shown = shadowOf(run.app.getSystemService(NotificationManager::class.java)).getNotification(5000 + id.toInt())
            assertTrue(shown.extras.getCharSequence("android.title").toString().endsWith("is fixed"))

            shown.actions[0].actionIntent.send()
            run.waitFor { run.app.feedback.get(id)?.status == ReportStatus.CONFIRMED }
            run.waitFor { backend(run, "GET", "/v1/team/reports/$teamId").second.getString("status") == "confirmed" }
        }
    }

    @Test
    fun aTeamKeyIsMintedRotatedAndRevokedWhenTheAgentGoes() {
        AppStart.start().use { run ->
            val first = run.json("GET", "/v1/feedback/team-key").getString("key")
            assertEquals("Tester", backend(run, "GET", "/v1/agent", key = first).second.getString("name"))
            assertEquals(first, run.json("GET", "/v1/feedback/team-key").getString("key"))
            val second = run.json("GET", "/v1/feedback/team-key?rotate=true").getString("key")
            assertNotEquals(first, second)
            assertEquals(401, backend(run, "GET", "/v1/agent", key = first).first)

            run.app.policy.remove(run.agent.id)
            run.waitFor { backend(run, "GET", "/v1/agent", key = second).first == 401 }
        }
    }

    @Test
    fun aJudgmentReturnsTheModelsVerdictAndRunsItsActions() {
        AppStart.start().use { run ->
            run.app.settings.setOn("interactions", true)
            val reply = run.json("POST", "/v1/judgment", """{"state":"Battery 12%, not charging; a long call starts soon: plug in first",
                "questions":{"charge":{"type":"choice","instructions":"Should the owner plug in before the call?",
                    "criteria":{"yes":"Plug in first","no":"Fine as it is"}}},
                "actions":[{"id":"plug_in","when":{"answer":"charge","choice":"yes","min_confidence":0.8},
                        "do":{"type":"notice","title":"Plug in before your call"}},
                    {"id":"quiet","when":{"answer":"charge","choice":"no"},"do":{"type":"log","message":"No need to charge."}}]}""")
            assertEquals("yes", reply.getJSONObject("answers").getJSONObject("charge").getString("choice"))
            val ran = reply.getJSONArray("actions")
            assertEquals(1, ran.length())
            assertEquals("plug_in", ran.getJSONObject(0).getString("id"))
            assertTrue(ran.getJSONObject(0).toString(), ran.getJSONObject(0).getBoolean("ran"))
            assertEquals("quiet", reply.getJSONArray("skipped").getJSONObject(0).getString("id"))
            assertTrue(run.app.interactions.listAll().any { it.title == "Plug in before your call" })
        }
    }
}
