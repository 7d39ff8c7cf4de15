package cc.sylatro.app.capability

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.util.Base64
import cc.sylatro.app.AppStart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import testhost.HostRoom
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** The capability jobs over HTTP from the running program: status replies, camera, video, microphone, location and speaker. */
@RunWith(RobolectricTestRunner::class)
class CapabilityJobsTest {
    /** Makes the call on another thread while the main looper runs (TTS, location and camera callbacks land there). */
    private fun AppStart.callLooping(method: String, path: String, body: String? = null, key: String? = this.key,
                                     meanwhile: () -> Unit = {}): Pair<Int, String> {
        val pool = Executors.newSingleThreadExecutor()
        try {
            val f: Future<Pair<Int, String>> = pool.submit<Pair<Int, String>> { call(method, path, body, key) }
            waitFor(40_000) { meanwhile(); f.isDone }
            return f.get()
        } finally {
            pool.shutdown()
        }
    }

    /** The owner lets the capability run: its permission granted and its switch on. */
    private fun allow(switchKey: String, vararg permissions: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*permissions)
        (app as cc.sylatro.app.BridgeApp).settings.setOn(switchKey, true)
    }

    @Test
    fun theStatusEndpointsGiveTheirReplies() {
        AppStart.start().use { run ->
            assertEquals("Tester", run.json("GET", "/v1/health").getString("agent"))
            assertTrue(run.json("GET", "/v1/capabilities").toString().contains("camera"))
            assertTrue(run.json("GET", "/v1/discover").length() > 0)
            val me = run.json("POST", "/v1/me", """{"model":"test-model","harness":"JUnit"}""")
            assertEquals("test-model", me.getString("model"))
            assertTrue(run.json("GET", "/v1/samples").getJSONArray("samples").length() > 0)
            val (demoStatus, demo) = run.call("GET", "/v1/demo")
            assertEquals(200, demoStatus)
            assertTrue(demo.isNotBlank())
            val (helperStatus, helper) = run.call("GET", "/v1/tools/sylatro", key = null)
            assertEquals(200, helperStatus)
            assertTrue(helper.startsWith("#!") || helper.contains("import "))
            val agent = run.app.agents.all().first { it.name == "Tester" }
            val window = run.app.pairing.open(agent.id, agent.name, run.key)
            val (pairStatus, pair) = run.call("POST", "/v1/pair", """{"code":"${window.code}"}""", key = null)
            assertEquals(pair, 200, pairStatus)
            assertEquals(run.key, JSONObject(pair).getString("key"))
        }
    }

    @Test
    fun aSnapshotIsAJpegFromTheLensAskedAtTheSizeAsked() {
        allow("camera", Manifest.permission.CAMERA)
        AppStart.start().use { run ->
            for ((lens, size, width) in listOf(Triple("rear", "thumb", 512), Triple("front", "agent", 1568))) {
                val (status, body) = run.callLooping("POST", "/v1/camera/snapshot", """{"camera":"$lens","size":"$size"}""")
                assertEquals(body, 200, status)
                val reply = JSONObject(body)
                assertEquals("image/jpeg", reply.getString("mime"))
                val jpeg = Base64.decode(reply.getString("data_base64"), Base64.DEFAULT)
                val photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                assertEquals(width, photo.width)
                assertEquals(width, reply.getInt("width_px"))
                // The host's rear lens shows blue, its front lens green.
                val corner = photo.getPixel(2, 2)
                assertEquals(lens == "rear", Color.blue(corner) > Color.green(corner))
            }
        }
    }

    @Test
    fun aVideoIsAnMp4ClipFromTheLens() {
        allow("video", Manifest.permission.CAMERA)
        AppStart.start().use { run ->
            val (status, body) = run.callLooping("POST", "/v1/camera/video", """{"camera":"front","duration_seconds":2}""")
            assertEquals(body.take(200), 200, status)
            assertTrue(body.substring(4, 8) == "ftyp" && body.contains("avc1"))
        }
    }

    @Test
    fun aMicRecordingIsAClipOfTheLengthAsked() {
        allow("mic", Manifest.permission.RECORD_AUDIO)
        AppStart.start().use { run ->
            for (seconds in listOf(2, 5)) {
                val (status, body) = run.callLooping("POST", "/v1/mic/record", """{"duration_seconds":$seconds}""")
                assertEquals(body, 200, status)
                val clip = Base64.decode(JSONObject(body).getString("data_base64"), Base64.DEFAULT)
                // The clip's length: the movie header's duration over its time scale.
                val mvhd = String(clip, Charsets.ISO_8859_1).indexOf("mvhd")
                val header = java.nio.ByteBuffer.wrap(clip, mvhd + 16, 8)
                val ms = header.int.let { scale -> header.int * 1000L / scale }
                assertTrue("$ms ms", ms in seconds * 1000L..seconds * 1000L + 900)
            }
        }
    }

    @Test
    fun aTranscriptionEndsByTheRecognisersAnswer() {
        allow("mic", Manifest.permission.RECORD_AUDIO)
        AppStart.start().use { run ->
            var clapped = false
            val (status, body) = run.callLooping("POST", "/v1/mic/record",
                """{"duration_seconds":3,"transcribe":true,"return_audio":false}""") {
                // the owner claps while the recogniser listens; it hears the sound and no words
                if (!clapped && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null) clapped = true.also { HostRoom.make(null) }
            }
            assertEquals(body, 200, status)
            assertEquals("", JSONObject(body).get("transcript"))
        }
    }

    @Test
    fun theGalleryListsPhotosAndVideosAndOcrReadsAPhotoById() {
        allow("gallery", Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        allow("gallery_video")
        allow("ocr")
        AppStart.start().use { run ->
            val photos = run.json("GET", "/v1/gallery/recent").getJSONArray("photos")
            assertEquals(3, photos.length())
            val note = photos.getJSONObject(0).getString("id")
            assertEquals(1600, run.json("GET", "/v1/gallery/photo/$note").getInt("width_px"))
            assertEquals(note, run.json("GET", "/v1/image/last").getString("id"))
            val clip = run.json("GET", "/v1/gallery/videos/recent").getJSONArray("items").getJSONObject(0)
            assertEquals("video/mp4" to 3000L, clip.getString("mime") to clip.getLong("duration_ms"))
            val text = run.json("POST", "/v1/ocr", JSONObject().put("gallery_id", note).toString()).getString("text")
            assertEquals(testhost.HostMedia.NOTE, text.trim())
        }
    }

    @Test
    fun locationAnswersWithTheFixTheRunSets() {
        allow("location", Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        AppStart.start().use { run ->
            val lm = shadowOf(run.app.getSystemService(LocationManager::class.java))
            lm.setLocationEnabled(true)
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            val (status, body) = run.callLooping("GET", "/v1/location?compass=false") {
                lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 48.2082; longitude = 16.3738; accuracy = 5f; time = System.currentTimeMillis()
                })
            }
            assertEquals(body, 200, status)
            val fix = JSONObject(body)
            assertEquals(48.2082, fix.getDouble("latitude"), 1e-6)
            assertEquals(16.3738, fix.getDouble("longitude"), 1e-6)
        }
    }

    @Test
    fun sayPlaysTwoTextsInTurn() {
        allow("speaker")
        AppStart.start().use { run ->
            // What the speaker plays, in turn: the item playing, noted whenever it changes.
            val heard = mutableListOf<String>()
            fun listen() {
                val id = run.app.speaker.current?.id
                if (id != null && heard.lastOrNull() != id) heard += id
            }
            val ids = listOf("Hello from the test.", "And a second line.").map { text ->
                val (status, body) = run.callLooping("POST", "/v1/speaker/say", """{"text":"$text"}""", meanwhile = ::listen)
                assertEquals(body, 200, status)
                JSONObject(body).getString("play_id")
            }
            run.waitFor(30_000) { listen(); heard.size == 2 && run.app.speaker.current == null }
            assertEquals(ids, heard)
        }
    }

    @Test
    fun aSoundEndsWhenAnotherAppTakesTheAudioFocusForGood() {
        allow("speaker")
        AppStart.start().use { run ->
            val (status, body) = run.callLooping("POST", "/v1/speaker/say", """{"text":"A line that another app cuts short."}""")
            assertEquals(body, 200, status)
            run.waitFor { run.app.speaker.current != null }
            // Another app starts its music: the focus is lost with no gain to come.
            shadowOf(run.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.audioFocusRequest
                .onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
            run.waitFor(5_000) { run.app.speaker.current == null }
        }
    }
}
