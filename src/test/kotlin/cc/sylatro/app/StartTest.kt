package cc.sylatro.app

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the application, MainActivity, BridgeService, and the listener answering on the tailnet address. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var start: AppStart? = null

    @After
    fun stop() {
        start?.stop()
    }

    @Test
    fun theListenerAnswersHealthOnTheTailnetAddress() {
        val start = AppStart.launch("Tester").also { start = it }
        val state = start.app.listener.value
        assertTrue("listener not listening: $state", state.running && state.listening)
        assertTrue(BridgeService.running === start.service)
        val address = state.boundTo.first { !it.contains(':') }
        assertTrue("$address is not a tailnet address", cc.sylatro.app.core.Net.isTailnet(address))

        val reply = start.call("GET", "/v1/health")
        assertEquals(reply.body, 200, reply.code)
        val health = JSONObject(reply.body)
        assertEquals("ok", health.getString("status"))
        assertEquals("Tester", health.getString("agent"))
        assertEquals(start.agent.id, health.getString("agent_id"))
        assertEquals(address, health.getString("bind_address"))
        assertEquals(state.port, health.getInt("port"))
    }
}
