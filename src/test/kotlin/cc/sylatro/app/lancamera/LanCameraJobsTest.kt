package cc.sylatro.app.lancamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.TextureView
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
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The LAN camera jobs over HTTP from the running program, against the Tapo/ONVIF camera stand-in on the test
 * network (stubs/testnet/camera.py, camera.lan). The owner adds the camera on the Cameras tab; its H.264 video plays
 * through the RTSP stand-in and the host's video decoder and GPU stand-ins (testhost.HostVideo, HostGpu).
 */
@RunWith(RobolectricTestRunner::class)
class LanCameraJobsTest {
    /**
     * The owner turns the camera features on, opens the Cameras tab and adds the stand-in camera with its Camera
     * Account: "Test and save" asks ONVIF, decodes a frame of its stream and probes it before storing the camera.
     */
    private fun AppStart.enrol(vararg features: String): LanCamera {
        (listOf("lan_camera") + features).forEach { UiActions.setSwitch(app, app.registry.byId(it)!!, true) }
        val status = addCamera(camerasTab(), "Porch", "camera-pass")
        waitFor(30_000) { app.lanCameras.all().isNotEmpty() || status.text != activity.get().getString(R.string.lan_testing) }
        return app.lanCameras.all().singleOrNull() ?: throw AssertionError("not saved: ${status.text}")
    }

    /** The Cameras tab, opened from the bottom bar's destination. */
    private fun AppStart.camerasTab(): LanCamerasFragment {
        activity.get().nav.navigate(R.id.cameras)
        pump(300)
        return (activity.get().supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as LanCamerasFragment
    }

    /** Adds the stand-in camera as [name] with the Camera Account [password]: the editor's status line, testing. */
    private fun AppStart.addCamera(tab: LanCamerasFragment, name: String, password: String): TextView {
        button(tab.requireView(), activity.get().getString(R.string.lan_add)).performClick()
        pump(300)
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = views(editor.window!!.decorView).filterIsInstance<EditText>()
        // Name, address, user, cloud password (left empty), Camera Account password.
        listOf(name, InetAddress.getByName("camera.lan").hostAddress!!, "tapocam", "", password)
            .zip(fields).forEach { (text, field) -> field.setText(text) }
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return views(editor.window!!.decorView).filterIsInstance<TextView>()
            .first { it.text == activity.get().getString(R.string.lan_testing) }
    }

    private fun button(root: View, text: String) = views(root).first { it is Button && it.text == text }

    /** The stand-in's own state: its pan/tilt and what it was asked. */
    private fun standIn() = JSONObject(URL("http://camera.lan/standin/state").readText())

    @Test
    fun aCameraTheOwnerAddsIsListedProbedMovedAndSnapped() {
        AppStart.start().use { run ->
            val before = standIn()
            val camera = run.enrol()
            assertEquals("Porch", camera.name)
            assertTrue(standIn().getInt("plays") > before.getInt("plays"))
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

            val at = standIn()
            val pan = if (at.getDouble("pan") > 0) -0.05 else 0.05
            assertEquals("moved", run.json("POST", "/v1/lan-cameras/move", """{"camera":"${camera.id}","pan":$pan}""").getString("status"))
            assertEquals(at.getDouble("pan") + pan, standIn().getDouble("pan"), 1e-9)
            assertEquals("stopped", run.json("POST", "/v1/lan-cameras/move", """{"camera":"${camera.id}","stop":true}""").getString("status"))
            assertEquals(at.getInt("stops") + 1, standIn().getInt("stops"))
            val (tooFar, _) = run.call("POST", "/v1/lan-cameras/move", """{"camera":"${camera.id}","pan":0.2}""")
            assertEquals(422, tooFar)

            // The snapshot: the camera's H.264 stream played through the host's decoder, one frame read back as JPEG.
            val snapshot = run.json("POST", "/v1/lan-cameras/snapshot", """{"camera":"${camera.id}"}""")
            val jpeg = Base64.getDecoder().decode(snapshot.getString("data_base64"))
            assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
            assertTrue(standIn().getInt("plays") > at.getInt("plays"))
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
    fun aFramingSessionFindsTheTargetOnTheCameraAndHoldsIt() {
        AppStart.start().use { run ->
            val camera = run.enrol()
            // The reference photo carries the model stand-in's evidence: the target is seen whole and centred.
            val photo = ByteArrayOutputStream().also {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
            }.toByteArray()
            val comment = "similarity=0.9 identity=0.9 visibility=whole horizontal=center vertical=center size=suitable".toByteArray()
            val reference = photo.copyOfRange(0, 2) + byteArrayOf(-1, -2, 0, (comment.size + 2).toByte()) + comment +
                photo.copyOfRange(2, photo.size)
            val started = run.json("POST", "/v1/lan-cameras/framing", """{"cameras":["${camera.id}"],
                "reference":{"mime":"image/jpeg","data_base64":"${Base64.getEncoder().encodeToString(reference)}"}}""")
            val path = "/v1/lan-cameras/framing/${started.getString("id")}"
            run.waitFor(60_000) { !run.json("GET", path).getBoolean("active") }
            val ended = run.json("GET", path)
            assertEquals(ended.toString(), "held", ended.getString("state"))
            assertEquals(1, ended.getInt("checks"))
            val (status, frame) = run.call("GET", "$path/photo")
            assertEquals(200, status)
            assertTrue(frame.isNotEmpty())
        }
    }

    @Test
    fun theCamerasTabMovesALiveCameraAndTestsANewOneBeforeSavingIt() {
        AppStart.start().use { run ->
            run.enrol()
            val activity = run.activity.get()
            val tab = run.camerasTab()

            // Live view: the video plays on the dialog's view; the pan / tilt arrows come on once ONVIF reports PTZ,
            // and → pans the camera.
            button(tab.requireView(), activity.getString(R.string.lan_live)).performClick()
            val live = ShadowDialog.getLatestDialog()
            run.waitFor(30_000) { views(live.window!!.decorView).any { (it as? TextView)?.text == activity.getString(R.string.lan_live_video) } }
            val video = views(live.window!!.decorView).filterIsInstance<TextureView>().single()
            val picture = Bitmap.createBitmap(video.width, video.height, Bitmap.Config.ARGB_8888).also { video.draw(Canvas(it)) }
            assertNotEquals(0, picture.getPixel(video.width / 2, video.height / 2))
            val right = button(live.window!!.decorView, "→")
            run.waitFor { right.isEnabled }
            val pan = standIn().getDouble("pan")
            right.performClick()
            run.waitFor { standIn().getDouble("pan") != pan }
            assertEquals(minOf(1.0, pan + 0.03), standIn().getDouble("pan"), 1e-9)
            live.dismiss()

            // Adding with a wrong Camera Account password: the test fails at ONVIF and nothing is stored.
            val status = run.addCamera(tab, "Garden", "wrong-pass")
            run.waitFor(30_000) { status.text != activity.getString(R.string.lan_testing) }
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
            // 1600 samples go as ten 20 ms chunks: the last starts 180 ms in, 16200 ticks of the 90 kHz clock.
            assertEquals(16_200, standIn().getInt("talk_last_pts"))
        }
    }
}
