package cc.sylatro.app.listen

import android.Manifest
import android.view.View
import android.widget.EditText
import cc.sylatro.app.AppStart
import cc.sylatro.app.Owner
import cc.sylatro.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sound alerts from the running program: the host's microphone hears the room, where the owner claps. */
@RunWith(RobolectricTestRunner::class)
class ListenJobsTest {
    @Test
    fun theOwnerSwitchesSoundsOnAndALoudSoundReachesTheAgentWithItsClip() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AppStart.start().use { run ->
            // The owner opens Wake words and taps the sounds row: sounds go on, to the one agent.
            val screen = Robolectric.buildActivity(WakeWordsActivity::class.java).setup().get()
            screen.findViewById<View>(R.id.soundRow).performClick()
            assertEquals(run.agent.id, run.app.wake.soundConfig()?.agentId)
            assertEquals(screen.getString(R.string.sounds_agent_hint), screen.findViewById<EditText>(R.id.soundAgent).hint?.toString())
            run.waitFor { run.json("GET", "/v1/sounds").getString("state") == "listening" }
            run.pump(500)
            Owner(run).run(listOf("sound")) // the owner claps

            var heard: JSONObject? = null
            run.waitFor(30_000) {
                val events = run.json("GET", "/v1/events?types=sound.heard").getJSONArray("events")
                heard = (0 until events.length()).map { events.getJSONObject(it) }.firstOrNull()
                heard != null
            }
            val data = heard!!.getJSONObject("data")
            assertTrue(data.toString(), data.getDouble("duration_seconds") >= 0.9)
            assertEquals("listening", run.json("GET", "/v1/sounds").getString("state"))
            val clip = run.json("GET", "/v1/sounds/clip/${data.getString("clip_id")}")
            assertEquals("wav", clip.getString("format"))
            assertTrue(clip.getInt("size_bytes") > 44)
            assertEquals("not_downloaded", run.json("GET", "/v1/listen").getString("model"))
            // The owner mutes the phone's listening for a while.
            run.app.wake.mute()
            run.waitFor { run.json("GET", "/v1/sounds").optString("reason") == "muted" }
            run.app.settings.setOn("sounds", false)
        }
    }
}
