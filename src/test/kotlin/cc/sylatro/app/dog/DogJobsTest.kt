package cc.sylatro.app.dog

import android.Manifest
import android.app.NotificationManager
import cc.sylatro.app.AppStart
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pet monitor from the running program: a frame asked of the Jev stand-in, its reading kept and shown, Stop. */
@RunWith(RobolectricTestRunner::class)
class DogJobsTest {
    /**
     * A small JPEG frame, as the phone camera would give (Robolectric's camera gives none), with a comment that the
     * Jev/Clef stand-in (stubs/testnet/backend.py) reads as what the picture shows.
     */
    private fun frame(shows: String): ByteArray {
        val jpeg = ByteArrayOutputStream().also { out ->
            val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 64) for (y in 0 until 48) img.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8) or 0x40)
            ImageIO.write(img, "jpg", out)
        }.toByteArray()
        val text = shows.toByteArray()
        val comment = byteArrayOf(0xFF.toByte(), 0xFE.toByte(), ((text.size + 2) shr 8).toByte(), (text.size + 2).toByte()) + text
        return jpeg.copyOfRange(0, 2) + comment + jpeg.copyOfRange(2, jpeg.size)
    }

    @Test
    fun theMonitorAsksJevKeepsTheReadingAndStopsFromItsNotification() {
        AppStart.start().use { run ->
            shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA)
            run.app.settings.setOn("camera", true)
            run.app.settings.setOn("owner_features", true)
            // The owner lets the monitor's photos go to the team backend's models.
            run.app.remoteView.dogBackend = true
            val dog = run.app.dog
            dog.fakePhotos = listOf(frame("dog_present=0.95 activity=eating@0.9 mood=happy@0.9"))
            dog.setCameraMode(DogCamera.REAR)
            dog.start()
            run.waitFor(40_000) { dog.tracker.latest() != null || dog.state.value.error != null }
            assertEquals(null, dog.state.value.error)
            val status = run.json("GET", "/v1/applets/dog-monitor")
            assertTrue(status.toString(), status.getBoolean("running"))
            assertTrue(status.toString(), status.getInt("asked") >= 1)
            // The verdict is kept as the latest reading and counted in today's tally.
            val latest = status.getJSONObject("latest")
            assertTrue(latest.toString(), latest.getBoolean("dog"))
            assertEquals("eating", latest.getString("activity"))
            assertEquals("happy", latest.getString("mood"))
            assertTrue(status.toString(), status.getJSONObject("today").getLong("eating_ms") > 0)
            assertTrue(run.json("GET", "/v1/applets/dog-monitor/history").getJSONArray("readings").length() >= 1)
            assertEquals(200, run.call("GET", "/v1/applets/dog-monitor/frame").first)

            // The owner taps Stop on the monitor's notification.
            val nm = shadowOf(run.app.getSystemService(NotificationManager::class.java))
            val n = nm.getNotification(DogNotifier.NOTIF_ID)
            n.actions.first { it.title == "Stop" }.actionIntent.send()
            run.waitFor { !dog.state.value.running }
            assertFalse(run.json("GET", "/v1/applets/dog-monitor").getBoolean("running"))
        }
    }
}
