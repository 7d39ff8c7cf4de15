package cc.sylatro.app.watch

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import cc.sylatro.app.AppStart
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment
import cc.sylatro.app.R
import cc.sylatro.app.ui.tour.TourFragment
import com.google.android.material.chip.Chip
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Watches and tours from the running program: their HTTP routes, their samples and their events. */
@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
    /** The events of [types] the agent has, oldest first. */
    private fun AppStart.events(types: String): List<JSONObject> {
        val a = json("GET", "/v1/events?types=$types").getJSONArray("events")
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test
    fun aPictureWatchSamplesPausesAndEnds() {
        AppStart.start().use { run ->
            shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA)
            run.app.settings.setOn("watches", true)
            run.app.settings.setOn("camera", true)
            val created = run.json("POST", "/v1/watches", """{"data":["camera"],"model":"none","interval_s":30}""")
            val id = created.getString("watch_id")
            assertEquals("Picture changes", created.getString("label"))
            assertTrue(run.call("POST", "/v1/watches", """{"data":["camera"],"camera":"lan:x","model":"none"}""").second.contains("Reading camera needs"))
            assertEquals(id, run.json("GET", "/v1/watches").getJSONArray("watches").getJSONObject(0).getString("watch_id"))
            // The first sample is taken at once: the host camera's photo becomes the reference later ones are compared with.
            run.waitFor { run.json("GET", "/v1/watches/$id").getJSONArray("recent_checks").length() > 0 }
            val check = run.json("GET", "/v1/watches/$id").getJSONArray("recent_checks").getJSONObject(0)
            assertTrue(check.toString(), check.optString("answered_locally").startsWith("first photo"))
            assertTrue(run.json("POST", "/v1/watches/$id/pause", """{"paused":true}""").getBoolean("user_paused"))
            assertEquals(200, run.call("GET", "/v1/watches/$id/tally").first)
            assertEquals(id, run.json("DELETE", "/v1/watches/$id").getString("deleted"))
            assertEquals(404, run.call("GET", "/v1/watches/$id").first)
            assertEquals(id, run.events("watch.paused").last().getJSONObject("data").getString("watch_id"))
            val ended = run.events("watch.ended").last().getJSONObject("data")
            assertEquals("deleted", ended.getString("reason"))
        }
    }

    @Test
    fun aJevWatchReadsTheLightMatchesAndCallsBack() {
        AppStart.start().use { run ->
            for (s in listOf("watches", "sensors")) run.app.settings.setOn(s, true)
            val sensors = run.app.getSystemService(SensorManager::class.java)
            val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
            shadowOf(sensors).addSensor(light)
            // The agent's callback receiver, on the tailnet address the listener binds.
            val hits = LinkedBlockingQueue<Pair<String, String?>>()
            val hook = HttpServer.create(InetSocketAddress(URI(run.baseUrl).host, 0), 0)
            hook.createContext("/hook") { ex ->
                hits.add(ex.requestBody.readBytes().decodeToString() to ex.requestHeaders.getFirst("X-Sylatro-Signature"))
                ex.sendResponseHeaders(204, -1); ex.close()
            }
            hook.start()
            try {
                val body = JSONObject().put("question", "Is the room lit?").put("data", JSONArray().put("light"))
                    .put("model", "jev").put("interval_s", 120).put("window", 1).put("min_readings", 1)
                    .put("min_probability", 0).put("callback_url", "http://${URI(run.baseUrl).host}:${hook.address.port}/hook")
                val created = run.json("POST", "/v1/watches", body.toString())
                assertTrue(created.getString("callback_secret").isNotEmpty())
                run.waitFor(40_000) {
                    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(320f)).build())
                    run.events("watch.matched").isNotEmpty()
                }
                val matched = run.events("watch.matched").last().getJSONObject("data")
                assertEquals(created.getString("watch_id"), matched.getString("watch_id"))
                assertTrue(matched.toString(), matched.getJSONObject("answers").has("match"))
                val stateText = matched.getJSONObject("state").toString()
                assertTrue(stateText, stateText.contains("320"))
                // the callbacks of this watch's events, in the order they are delivered: the match among them
                val (posted, signature) = run.offMain {
                    generateSequence { hits.poll(20, TimeUnit.SECONDS) }
                        .first { JSONObject(it.first).getJSONObject("event").getString("type") == "watch.matched" }
                }
                assertTrue(signature!!.startsWith("sha256="))
            } finally {
                hook.stop(0)
            }
        }
    }

    @Test
    fun aTourTicksWithItsLocationAndEndsFromTheNotification() {
        AppStart.start().use { run ->
            shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            for (s in listOf("tour", "interactions", "location", "speaker")) run.app.settings.setOn(s, true)
            val lm = shadowOf(run.app.getSystemService(LocationManager::class.java))
            lm.setLocationEnabled(true)
            fun fix() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { p ->
                lm.setProviderEnabled(p, true)
                lm.simulateLocation(Location(p).apply {
                    latitude = 48.2082; longitude = 16.3738; accuracy = 20f; time = System.currentTimeMillis()
                })
            }
            fix()
            // The owner picks a kind on the tour screen and taps Start (the only agent is picked already).
            val main = run.activity.get()
            main.nav.navigate(R.id.tour)
            run.pump(300)
            val screen = (main.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
                .childFragmentManager.primaryNavigationFragment as TourFragment
            find(screen.requireView()) { it is Chip && it.text == "History" }.performClick()
            val start = screen.requireView().findViewById<View>(R.id.start)
            run.waitFor { start.isEnabled }
            start.performClick()
            run.waitFor { run.app.tours.current() != null }
            val tour = run.app.tours.current()!!
            run.waitFor { fix(); run.events("tour.tick").isNotEmpty() }
            val tick = run.events("tour.tick").first().getJSONObject("data")
            assertEquals(tour.id, tick.getString("tour_id"))
            assertEquals(48.2082, tick.getJSONObject("location").getDouble("latitude"), 1e-4)
            assertEquals(tour.id, run.json("GET", "/v1/tour").getJSONObject("tour").getString("tour_id"))

            // The owner taps End on the tour's notification.
            val nm = shadowOf(run.app.getSystemService(NotificationManager::class.java))
            run.waitFor { nm.allNotifications.any { it.actions?.any { a -> a.title == "End" } == true } }
            nm.allNotifications.first { it.actions?.any { a -> a.title == "End" } == true }
                .actions.first { it.title == "End" }.actionIntent.send()
            run.waitFor { run.app.tours.current() == null }
            assertTrue(run.json("GET", "/v1/tour").isNull("tour"))
            val ended = run.events("tour.ended").last().getJSONObject("data")
            assertEquals(tour.id, ended.getString("tour_id"))
            assertTrue(ended.getInt("ticks") >= 1)
        }
    }

    private fun find(v: View, match: (View) -> Boolean): View {
        if (match(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) runCatching { return find(v.getChildAt(i), match) }
        error("no such view")
    }
}
