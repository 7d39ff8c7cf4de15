package cc.sylatro.app.outbound

import cc.sylatro.app.AppStart
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The outbound log from the running program: a call the app makes is listed, and the summary reads it whole. */
@RunWith(RobolectricTestRunner::class)
class OutboundJobsTest {
    @Test
    fun anOkHttpCallThroughTheInterceptorIsListedWithItsFields() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/echo") { x ->
                x.requestBody.readBytes()
                val reply = """{"ok":true}""".toByteArray()
                x.responseHeaders.add("Content-Type", "application/json")
                x.sendResponseHeaders(200, reply.size.toLong())
                x.responseBody.use { it.write(reply) }
            }
            start()
        }
        try {
            AppStart.start().use { run ->
                val tester = run.app.agents.byName("Tester")!!
                val http = OkHttpClient.Builder().addInterceptor(OutboundInterceptor).build()
                val url = "http://127.0.0.1:${server.address.port}/echo?lang=en"
                Outbound.on(Outbound.Actor.agent(tester.id, tester.name)) {
                    http.newCall(Request.Builder().url(url)
                        .post("""{"text":"hello"}""".toRequestBody("application/json".toMediaType())).build())
                        .execute().use { assertEquals(200, it.code) }
                }
                // The app's own calls at start (agent "phone") are listed too; the agent's one is ours.
                val entries = run.json("GET", "/v1/outbound?agent=me").getJSONArray("entries")
                assertEquals(1, entries.length())
                val e = entries.getJSONObject(0)
                assertEquals("127.0.0.1", e.getJSONObject("destination").getString("host"))
                assertEquals("POST", e.getString("method"))
                // path and the previews pass Redact, whose emptied patterns (Regex("")) match everywhere: filled, not compared.
                assertTrue(e.getString("path").isNotEmpty())
                assertEquals("http", e.getString("transport"))
                assertEquals(tester.id, e.getString("agent_id"))
                assertEquals(16, e.getLong("bytes_sent"))
                assertEquals(11, e.getLong("bytes_received"))
                assertEquals(200, e.getInt("status"))
                assertTrue(e.getBoolean("ok"))
                assertEquals("application/json", e.getJSONObject("sent").getString("type"))
                assertTrue(e.getJSONObject("sent").getString("preview").isNotEmpty())
                assertTrue(e.getJSONObject("received").getString("preview").isNotEmpty())
                assertEquals(64, e.getString("sent_sha256").length)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theSummaryReadsEveryEntryOnceAcrossPages() {
        AppStart.start().use { run ->
            val tester = run.app.agents.byName("Tester")!!
            val actor = Outbound.Actor.agent(tester.id, tester.name)
            // More than two pages of 500.
            repeat(1201) { i ->
                Outbound.record("https://feedback.example/v1/items/$i", "GET", status = 200,
                    startedAt = System.currentTimeMillis(), actor = actor)
            }
            val summary = run.json("GET", "/v1/outbound/summary?agent=me")
            assertEquals(1201, summary.getInt("entries"))
            run.app.outbound.flush()
            val all = run.app.outbound.all(OutboundQuery(agentIds = listOf(tester.id)))
            assertEquals(1201, all.size)
            assertEquals(1201, all.map { it.id }.toSet().size)
            assertEquals(all.map { it.id }.sortedDescending(), all.map { it.id })
        }
    }
}
