package cc.sylatro.app.weather

import cc.sylatro.app.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The weather from the running program, fetched from MET Norway's stand-in (stubs/testnet/metno.py). */
@RunWith(RobolectricTestRunner::class)
class WeatherJobsTest {
    @Test
    fun theWeatherAtAPlaceComesFromMetNorway() {
        AppStart.start().use { run ->
            run.app.settings.setOn("weather", true)
            val weather = run.json("GET", "/v1/weather?lat=59.91&lon=10.75&hours=3")
            assertEquals("request", weather.getJSONObject("location").getString("from"))
            assertTrue(weather.getJSONObject("now").has("temperature_c"))
            assertEquals(3, weather.getJSONArray("next_hours").length())
        }
    }
}
