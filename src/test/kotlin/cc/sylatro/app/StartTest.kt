package cc.sylatro.app

import cc.sylatro.app.core.Net
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theListenerAnswersHealthOnTheTailnetAddress() {
        AppStart.start().use { run ->
            val state = run.app.listener.value
            assertTrue(state.running)
            assertTrue(Net.isTailnet(state.boundTo.first()))
            val health = run.json("GET", "/v1/health")
            assertEquals("ok", health.getString("status"))
            assertEquals("Tester", health.getString("agent"))
        }
    }
}
