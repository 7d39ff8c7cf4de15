package cc.sylatro.app.core

import cc.sylatro.app.AppStart
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The usage tallies leave the running program for the usage endpoint's stand-in (stubs/testnet/usage.py). */
@RunWith(RobolectricTestRunner::class)
class UsageJobsTest {
    private fun received() = JSONObject(URL("https://sylatro.cc/api/usage").readText())

    @Test
    fun theListenersMaintenanceSendsTheTallies() {
        AppStart.start().use { run ->
            val before = run.offMain { received().getInt("batches") }
            run.app.settings.setOn("weather", true) // counted as switch:weather:on
            run.waitFor(40_000) { run.offMain { received().getInt("batches") } > before }
            assertTrue(run.offMain { received() }.getJSONObject("totals").has("switch:weather:on"))
        }
    }
}
