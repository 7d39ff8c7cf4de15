package cc.sylatro.app.log

import cc.sylatro.app.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The log from the running program: the calls an agent makes come back as audit entries. */
@RunWith(RobolectricTestRunner::class)
class LogJobsTest {
    @Test
    fun theLogReturnsTheAuditEntriesOfTheCallsJustMade() {
        AppStart.start().use { run ->
            run.json("GET", "/v1/health")
            assertEquals(404, run.call("GET", "/v1/no-such-thing").first)
            // The request log is written on its own thread after the reply: read until both are in.
            var audit = emptyList<org.json.JSONObject>()
            run.waitFor {
                val entries = run.json("GET", "/v1/log?channel=audit&order=asc&limit=500").getJSONArray("entries")
                audit = (0 until entries.length()).map { entries.getJSONObject(it) }
                audit.any { it.optString("endpoint").endsWith("/no-such-thing") }
            }
            val health = audit.first { it.optString("endpoint").endsWith("/health") }
            assertEquals("Tester", health.getString("agent"))
            assertEquals("GET", health.getString("method"))
            assertEquals(200, health.getInt("http"))
            assertTrue(audit.first { it.optString("endpoint").endsWith("/no-such-thing") }.getInt("http") == 404)
        }
    }
}
