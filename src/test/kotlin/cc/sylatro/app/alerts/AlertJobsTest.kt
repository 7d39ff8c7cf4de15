package cc.sylatro.app.alerts

import cc.sylatro.app.AppStart
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Email alerts from the running program, against the mail-relay stand-in (stubs/testnet/mailrelay.py). */
@RunWith(RobolectricTestRunner::class)
class AlertJobsTest {
    /** What the mail relay holds for [to]: the mails it sent there (the test reads them as the owner would). */
    private fun mailbox(to: String): List<JSONObject> =
        JSONObject(fetch("GET", "https://mailrelay.example/mailbox?to=$to")).getJSONArray("mails")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun fetch(method: String, url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (method == "POST") { c.doOutput = true; c.outputStream.close() }
        check(c.responseCode == 200) { "$method $url: ${c.responseCode}" }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    @Test
    fun theGateRefusesUntilTheOwnerConfirmsThenAnAgentRequestBecomesAMail() {
        AppStart.start().use { run ->
            val owner = "owner${System.currentTimeMillis()}@example.com" // the relay stand-in outlives the test
            // The first agent call was over a day ago and no address is known: the gate is closed.
            run.app.settings.emailGraceStartedAt = System.currentTimeMillis() - 25 * 3_600_000L
            val (refused, why) = run.call("GET", "/v1/events")
            assertTrue(why, refused == 403 && why.contains("email_required"))
            assertEquals(200, run.call("GET", "/v1/health").first)

            val set = run.json("POST", "/v1/owner/email", """{"email":"$owner"}""")
            assertEquals("pending", set.getString("state"))
            assertEquals(403, run.call("GET", "/v1/events").first)
            // The owner opens the relay's mail and presses Confirm; the agent sends the address again.
            fetch("POST", mailbox(owner).single().getString("confirm"))
            assertEquals("verified", run.json("POST", "/v1/owner/email", """{"email":"$owner"}""").getString("status"))
            assertEquals(200, run.call("GET", "/v1/events").first)

            // The owner wants a mail for every action; the agent's next request reaches the relay as one.
            run.app.settings.alertFrequency = AlertFrequency.EVERY_ACTION.id
            run.app.alerts.poke()
            run.json("GET", "/v1/health")
            run.waitFor(40_000) { AppStart.networkUp(run.app); mailbox(owner).any { it.getString("subject").contains("Tester") } }
        }
    }
}
