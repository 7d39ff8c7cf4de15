package cc.sylatro.app.lancamera

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import cc.sylatro.app.AppStart
import cc.sylatro.app.R
import cc.sylatro.app.ui.home.UiActions
import java.net.InetAddress
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The LAN camera jobs over HTTP from the running program, against the Tapo/ONVIF camera stand-in on the test
 * network (stubs/testnet/camera.py, camera.lan).
 */
@RunWith(RobolectricTestRunner::class)
class LanCameraJobsTest {
    /**
     * The owner turns the camera features on and enrols the stand-in camera with its Camera Account, as the Cameras
     * tab stores a camera that passed its test.
     */
    private fun AppStart.enrol(vararg features: String): LanCamera {
        (listOf("lan_camera") + features).forEach { UiActions.setSwitch(app, app.registry.byId(it)!!, true) }
        val host = InetAddress.getByName("camera.lan").hostAddress!!
        return LanCamera("lan:porch", "Porch", host, "tapocam", "camera-pass").also(app.lanCameras::save)
    }

    /** The stand-in's own state: its pan/tilt and what it was asked. */
    private fun standIn() = JSONObject(URL("http://camera.lan/standin/state").readText())

    @Test
    fun anEnrolledCameraIsListedProbedMovedAndAskedForAFrame() {
        AppStart.start().use { run ->
            val camera = run.enrol()
            val list = run.json("GET", "/v1/lan-cameras").getJSONArray("cameras")
            assertEquals(camera.id, list.getJSONObject(0).getString("id"))
            assertFalse(list.toString().contains("camera-pass"))

            val probed = run.json("POST", "/v1/lan-cameras/probe", """{"camera":"${camera.id}"}""")
            assertEquals("C210", probed.getString("model"))
            assertEquals(true, probed.get("relative_ptz"))
            assertTrue(probed.getJSONObject("capabilities").getJSONObject("pan_tilt").getBoolean("implemented"))
            assertEquals("C210", run.app.lanCameras.all().single().model)

            val controls = run.json("GET", "/v1/lan-cameras/${camera.id}/controls")
            assertTrue(controls.getJSONObject("relative_pan_tilt").getBoolean("implemented"))

            val before = standIn()
            val pan = if (before.getDouble("pan") > 0) -0.05 else 0.05
            assertEquals("moved", run.json("POST", "/v1/lan-cameras/move", """{"camera":"${camera.id}","pan":$pan}""").getString("status"))
            assertEquals(before.getDouble("pan") + pan, standIn().getDouble("pan"), 1e-9)
            assertEquals("stopped", run.json("POST", "/v1/lan-cameras/move", """{"camera":"${camera.id}","stop":true}""").getString("status"))
            assertEquals(before.getInt("stops") + 1, standIn().getInt("stops"))
            val (tooFar, _) = run.call("POST", "/v1/lan-cameras/move", """{"camera":"${camera.id}","pan":0.2}""")
            assertEquals(422, tooFar)

            // The snapshot opens the camera's stream (an authenticated DESCRIBE), but this host has no video decoder
            // for the player to hand a frame to, so it ends as upstream_failed.
            val (status, text) = run.call("POST", "/v1/lan-cameras/snapshot", """{"camera":"${camera.id}"}""")
            assertEquals(text, 502, status)
            assertTrue(standIn().getInt("describes") > before.getInt("describes"))
        }
    }

    @Test
    fun framingDefaultsChangeOnlyInFixerMode() {
        AppStart.start().use { run ->
            run.enrol()
            assertEquals(6, run.json("GET", "/v1/lan-cameras/framing/config").getInt("max_moves"))
            assertEquals(403, run.call("POST", "/v1/lan-cameras/framing/config", """{"max_moves":4}""").first)
            run.app.agents.update(run.agent.id) { it.copy(fixer = true) }
            assertEquals(4, run.json("POST", "/v1/lan-cameras/framing/config", """{"max_moves":4}""").getInt("max_moves"))
            assertEquals(422, run.call("POST", "/v1/lan-cameras/framing/config", """{"max_moves":25}""").first)
            assertEquals(4, run.json("GET", "/v1/lan-cameras/framing/config").getInt("max_moves"))
        }
    }

    @Test
    fun theCamerasTabMovesALiveCameraAndTestsANewOneBeforeSavingIt() {
        AppStart.start().use { run ->
            run.enrol()
            val activity = run.activity.get()
            activity.nav.navigate(R.id.cameras)
            run.pump(300)
            val tab = (activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
                .childFragmentManager.primaryNavigationFragment as LanCamerasFragment
            fun button(root: View, text: String) = views(root).first { it is Button && it.text == text }

            // Live view: the pan / tilt arrows come on once ONVIF reports PTZ, and → pans the camera.
            button(tab.requireView(), activity.getString(R.string.lan_live)).performClick()
            val live = ShadowDialog.getLatestDialog()
            val right = button(live.window!!.decorView, "→")
            run.waitFor { right.isEnabled }
            val pan = standIn().getDouble("pan")
            right.performClick()
            run.waitFor { standIn().getDouble("pan") != pan }
            assertEquals(minOf(1.0, pan + 0.03), standIn().getDouble("pan"), 1e-9)
            live.dismiss()

            // Adding: "Test and save" asks ONVIF, then opens the stream for a frame, and stores nothing on failure.
            button(tab.requireView(), activity.getString(R.string.lan_add)).performClick()
            run.pump(300)
            val editor = ShadowDialog.getLatestDialog() as AlertDialog
            val fields = views(editor.window!!.decorView).filterIsInstance<EditText>()
            // Name, address, user, cloud password (left empty), Camera Account password.
            listOf("Garden", InetAddress.getByName("camera.lan").hostAddress!!, "tapocam", "", "camera-pass")
                .zip(fields).forEach { (text, field) -> field.setText(text) }
            val describes = standIn().getInt("describes")
            editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            val status = views(editor.window!!.decorView).filterIsInstance<TextView>()
                .first { it.text == activity.getString(R.string.lan_testing) }
            run.waitFor(30_000) { status.text != activity.getString(R.string.lan_testing) }
            // ONVIF answered and the stream was opened, but no frame can be decoded on this host.
            assertTrue(standIn().getInt("describes") > describes)
            assertFalse(status.text.toString(), status.text.startsWith("Cannot reach the camera"))
            assertEquals(listOf("Porch"), run.app.lanCameras.all().map { it.name })
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun theTalkAccountIsVerifiedAndTapoTalkPlays() {
        AppStart.start().use { run ->
            val camera = run.enrol("lan_camera_speaker", "lan_enrollment")
            val account = """{"camera":"${camera.id}","cloud_password":"%s"}"""
            assertEquals(502, run.call("POST", "/v1/lan-cameras/talk-account", account.format("wrong")).first)
            val verified = run.json("POST", "/v1/lan-cameras/talk-account", account.format("cloud-pass"))
            assertTrue(verified.getBoolean("authentication_verified"))
            assertTrue(run.json("GET", "/v1/lan-cameras").getJSONArray("cameras").getJSONObject(0)
                .getBoolean("talk_credentials_configured"))

            val before = standIn().getInt("talk_ts_packets")
            val pcm = Base64.getEncoder().encodeToString(ByteArray(3200))
            val played = run.json("POST", "/v1/lan-cameras/audio/play",
                """{"camera":"${camera.id}","pcm_s16le_base64":"$pcm","transport":"tapo"}""")
            assertEquals("audio_sent", played.getString("status"))
            assertTrue(standIn().getInt("talk_ts_packets") > before)
        }
    }
}
