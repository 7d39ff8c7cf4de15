package cc.sylatro.app

import cc.sylatro.app.core.Net
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the application, MainActivity, BridgeService, and the listener answering on the tailnet address. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theListenerAnswersHealthOnTheTailnetAddress() {
        AppStart.start().use { run ->
            val state = run.app.listener.value
            assertTrue("listener not listening: $state", state.running && state.listening)
            assertTrue(BridgeService.running === run.service)
            val address = state.boundTo.first { !Net.isIpv6(it) }
            assertTrue("$address is not a tailnet address", Net.isTailnet(address))

            val health = run.json("GET", "/v1/health")
            assertEquals("ok", health.getString("status"))
            assertEquals("Tester", health.getString("agent"))
            assertEquals(run.agent.id, health.getString("agent_id"))
            assertEquals(address, health.getString("bind_address"))
            assertEquals(state.port, health.getInt("port"))
        }
    }
}
