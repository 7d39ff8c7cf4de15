/*
 * Serves LAN camera audio over the HTTP API: it records an enrolled camera's microphone into WAV,
 * sends caller-supplied PCM to the camera speaker, and verifies and stores or clears a separate
 * Tapo talk password. One class backs two capabilities chosen by id, and each instance installs
 * only the endpoints whose capability matches it. Each handler finds the camera and validates its
 * input, then calls run. That call checks permissions, takes one mutex shared by every instance,
 * records a capture lease and runs the camera exchange on the IO dispatcher under a 45 second
 * timeout. The adapters get a recheck callback that repeats the cancellation and permission checks
 * part-way through. Recording and account changes also write a rewritten capability report back
 * through lanCameras.replace.
 */
package cc.sylatro.app.lancamera

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.keptHeaders
import cc.sylatro.app.capture.CapturesModule
import io.ktor.server.routing.Route
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * The id picks the title, description, switch key and endpoint subset, so one class serves both
 * lan_camera_audio and lan_camera_speaker.
 */
class CameraAudioModule(
    app: BridgeApp,
    override val id: String, // lan_camera_audio | lan_camera_speaker
) : Capability(app) {

    companion object {
        val RECORD = EndpointSpec(
            "POST", "/lan-cameras/audio/record", "lan_camera_audio",
            "Record the enrolled camera microphone, never the Android microphone",
            idempotent = true,
            body = listOf(
                Param("camera", "string", "Enrolled camera id", required = true),
                Param("duration_seconds", "integer", "1..30 whole seconds", required = true),
                Param("raw", "integer", "1 returns WAV bytes"),
                Param("store", "array", "memory, files or upload subject to owner capture policy"),
            ),
            example = "POST /v1/lan-cameras/audio/record " +
                """{"camera":"lan:example","duration_seconds":5}""",
            returns = "camera, WAV audio, sample_rate_hz (8000 or 16000), mono, duration, recorded_at, signal (silence metrics; never claims room pickup). Separate lan_camera_audio and lan_camera grants/switches required.",
        )

        val PLAY = EndpointSpec(
            "POST", "/lan-cameras/audio/play", "lan_camera_speaker",
            "Send a bounded supplied audio clip to a supported enrolled camera speaker",
            idempotent = true,
            body = listOf(
                Param("camera", "string", "Enrolled camera id", required = true),
                Param("pcm_s16le_base64", "string", "Raw signed 16-bit little-endian mono PCM, 8000Hz, 0.02..30 seconds; no WAV header", required = true),
                Param("transport", "string", "Explicit adapter; no automatic credential fallback",
                    enum = listOf("onvif_backchannel", "tapo")),
            ),
            example = "POST /v1/lan-cameras/audio/play " +
                """{"camera":"lan:example","pcm_s16le_base64":"...","transport":"tapo"}""",
            returns = "status=audio_sent, duration_seconds, audibly_verified=false. Requires separate owner-enabled lan_camera_speaker and existing lan_camera grants. Use Idempotency-Key; no automatic retries.",
            privateFields = setOf("pcm_s16le_base64"),
        )

        val ACCOUNT = EndpointSpec(
            "POST", "/lan-cameras/talk-account", "lan_camera_speaker",
            "Verify and privately store or clear this camera's separate Tapo cloud-password credential",
            idempotent = true,
            body = listOf(
                Param("camera", "string", "Enrolled camera id", required = true),
                Param("cloud_password", "string", "Authorized cloud account password, not RTSP password; empty clears", required = true),
            ),
            example = "POST /v1/lan-cameras/talk-account " +
                """{"camera":"lan:example","cloud_password":"<private authorized password>"}""",
            returns = "camera, talk_credentials_configured, authentication_verified, audibly_verified=false; also requires lan_enrollment permission. No speaker playback during authentication.",
            privateFields = setOf("cloud_password"),
        )

        /**
         * Lists all three endpoints; each instance filters this list by its own id.
         */
        val ALL = listOf(RECORD, PLAY, ACCOUNT)
        /**
         * Lives in the companion, so recording, playback and account verification exclude one
         * another across both instances; run uses tryLock, so a second caller fails at once
         * instead of queueing.
         */
        internal val audioLock = Mutex()
    }

    override val titleRes =
        if (id == "lan_camera_audio") R.string.lan_audio_title else R.string.lan_talk_title
    override val descriptionRes =
        if (id == "lan_camera_audio") R.string.lan_audio_desc else R.string.lan_talk_desc
    override val group = "capture"
    override val switchKey = id
    /**
     * The lan_camera_audio instance gets only RECORD, and the lan_camera_speaker instance gets
     * PLAY and ACCOUNT.
     */
    override val endpoints: List<EndpointSpec> = ALL.filter { it.capability == id }

    override fun blockedReason(): String? = when {
        !app.captureNotificationsOn() -> "notifications_off"
        else -> null
    }

    override fun details() = JSONObject()
        .put("requires", "Existing lan_camera grant/switch plus this separate owner switch and agent grant")
        .put(
            "formats",
            "Capture: G.711 PCMA/PCMU 8/16 kHz mono decoded to WAV. Output: supplied PCM s16le 8 kHz mono, encoded to PCMA; ONVIF backchannel or authenticated Tapo /stream.",
        )
        .put(
            "enrollment",
            "POST /v1/lan-cameras/probe refreshes passive per-device capabilities; no sound is recorded or played during probing.",
        )

    /**
     * Matches the body's camera field exactly against enrolled ids; anything unmatched fails with
     * not_found.
     */
    private fun camera(req: Req) =
        app.lanCameras.all().firstOrNull { it.id == req.body.optString("camera") }
            ?: throw ErrorCatalog.error("not_found", "Choose an enrolled camera from GET /v1/lan-cameras.")

    /**
     * Reloads the agent rather than trusting the request snapshot. It fails if the agent is gone,
     * paused or has a different keyHash, or if this capability's grant, the lan_camera grant or
     * the lan_camera switch is off. It then re-reads the enrollment and compares host, username,
     * password and talkPassword with the snapshot the request began with. It runs before the lock
     * is taken and again through every recheck.
     */
    private fun guard(req: Req, camera: LanCamera) {
        requireUsable()
        val agent = req.agent ?: throw ErrorCatalog.error("unauthorized", "Agent required.")
        val fresh = app.agents.get(agent.id)
        if (fresh == null || fresh.paused || fresh.keyHash != agent.keyHash ||
            !fresh.allows(id) || !fresh.allows("lan_camera") ||
            !app.settings.isOn("lan_camera")
        ) {
            throw ErrorCatalog.error("agent_not_allowed", "Camera and audio permissions must remain enabled.")
        }
        val current = app.lanCameras.all().firstOrNull { it.id == camera.id }
        if (current == null || current.host != camera.host ||
            current.username != camera.username ||
            current.password != camera.password ||
            current.talkPassword != camera.talkPassword
        ) throw ErrorCatalog.error("conflict", "Camera enrollment or credentials changed; no further audio request will be sent.")
    }

    private suspend fun run(
        req: Req,
        c: LanCamera,
        message: String,
        block: suspend (recheck: () -> Unit) -> Reply,
    ): Reply {
        guard(req, c)
        // A failed check throws before the try block, so the finally never unlocks a mutex this
        // call does not hold.
        if (!audioLock.tryLock()) {
            throw ErrorCatalog.error(
                "sensor_busy",
                "Another external-camera audio operation is running.",
            )
        }
        // Captured here so each recheck observes cancellation of the endpoint call itself.
        val outerContext = currentCoroutineContext()
        // The service may not be running; then no lease is taken and captureEnded is skipped.
        val running = BridgeService.running
        var lease: Long? = null
        try {
            // The lease is assigned inside try, so the finally ends only a capture that actually
            // started.
            lease = running?.captureStarted(message)
            // Bounds the whole camera exchange while the exclusive audio lock is held.
            return withTimeout(45_000) {
                // The block's own context is the IO one, so adapters given its Job are cancelled
                // by the timeout as well as by the outer call.
                withContext(Dispatchers.IO) {
                    // Each recheck throws if the endpoint call was cancelled, or if the agent,
                    // grants or camera credentials changed. The adapters receive it as recheck,
                    // so a revocation stops the exchange part-way.
                    block { outerContext.ensureActive(); guard(req, c) }
                }
            }
        } catch (error: CancellationException) {
            // withTimeout throws a CancellationException subclass, so a timeout or caller
            // cancellation propagates unchanged and is not reported as upstream_failed.
            throw error
        } catch (error: ApiError) {
            // Errors the code raises itself, such as not_supported or conflict from a recheck,
            // keep their own codes.
            throw error
        } catch (error: Exception) {
            // Every other failure is collapsed into one generic upstream_failed error that carries
            // no detail from the underlying exception.
            throw ErrorCatalog.error(
                "upstream_failed",
                "Camera audio connection, authentication or codec verification failed. Any speaker audio already sent cannot be recalled; do not retry blindly.",
            )
        } finally {
            lease?.let { running?.captureEnded(it) }
            audioLock.unlock()
        }
    }

    override fun Route.install(api: ApiServer) {
        // Each of the two instances installs only its own endpoints.
        with(api) {
            if (RECORD.capability == id) endpoint(RECORD) {
                val req = this
                requireUsable()
                val camera = camera(req)
                // Only a JSON number passes; the string "5" gives null and is rejected. 5.0 is
                // accepted as 5, while 5.5 fails because toInt gives 5 and 5.0 differs from 5.5.
                val raw = req.body.opt("duration_seconds") as? Number
                val seconds = raw?.toDouble()
                if (seconds == null || seconds.isInfinite() || seconds.isNaN() ||
                    seconds != seconds.toInt().toDouble() || seconds < 1 || seconds > 30
                ) throw ErrorCatalog.error("invalid_parameter", "duration_seconds must be a whole number from 1 to 30.")
                val duration = seconds.toInt()
                // The store policy is checked before the lock and any camera traffic, so a
                // disallowed store option fails without recording.
                CapturesModule.checkStore(api.app, req, "lan_camera_audio")
                run(req, camera, "${req.agentName} is recording ${camera.name} microphone for $duration seconds") { recheck ->
                    val started = System.currentTimeMillis()
                    // This is only a default; it is replaced by the chosen track's rate before the
                    // WAV is built.
                    var rate = 8_000
                    var quality = JSONObject()
                    // The connection budget is the recording length plus 12 seconds, so duration 5
                    // gives 17000 ms.
                    val wav = CameraRtsp(
                        camera.host, camera.username, camera.password,
                        LanNetwork.sockets(api.app, camera.host), (duration + 12) * 1000L,
                        currentCoroutineContext()[Job], recheck,
                    ).use { rtsp ->
                        val audio = rtsp.describe().firstOrNull {
                            // The first supported track wins, and it must carry audio from the
                            // camera, so sendonly backchannel tracks are skipped.
                            it.supported && (it.direction == "recvonly" || it.direction == "sendrecv")
                        } ?: throw ErrorCatalog.error(
                            "not_supported",
                            "No supported PCMA/PCMU 8/16 kHz mono microphone track is advertised by this camera.",
                        )
                        rate = audio.rate
                        // Diagnostics are read after record returns; optInt reports 0 for any
                        // counter the adapter did not set.
                        rtsp.record(audio, duration).also {
                            quality = JSONObject()
                                .put("inserted_silence_samples", rtsp.diagnostics.optInt("inserted_silence_samples"))
                                .put("trimmed_overlap_samples", rtsp.diagnostics.optInt("trimmed_overlap_samples"))
                                .put(
                                    "note",
                                    "Small RTP clock gaps are represented by silence; overlaps are trimmed. " +
                                        "Video packets required by C210 combined-session firmware are discarded without decoding or storage.",
                                )
                        }
                    }
                    // Runs after the RTSP session is closed and before anything is stored, so a
                    // revocation during recording discards the audio.
                    recheck()
                    val audioWav = CameraAudio.wav(wav, rate)
                    req.bytesOut = audioWav.size.toLong()
                    val kept = CapturesModule.keep(
                        api.app, req, "lan_camera_audio", audioWav, "audio/wav", started,
                        JSONObject().put("camera", camera.id).put("duration_seconds", duration),
                    )
                    // Rebuilding from the string gives a separate copy, so the enrolled camera's
                    // report object is not changed in place; audio_in is created if it is missing.
                    val separateReport = JSONObject(camera.capabilityReport?.toString() ?: "{}")
                    (separateReport.optJSONObject("audio_in") ?: JSONObject().also { separateReport.put("audio_in", it) })
                        .put("last_capture_verified_at", System.currentTimeMillis())
                        .put("verified_capture", true)
                        .put("room_sound_verified", false)
                    api.app.lanCameras.replace(camera, camera.assessed(separateReport))
                    val rawArg = req.arg("raw")
                    // Raw bytes are returned for 1, "1" or true; any other value yields JSON with
                    // the WAV inlined as base64.
                    if (rawArg == 1 || rawArg == "1" || rawArg == true) {
                        Reply.Bytes(audioWav, "audio/wav", keptHeaders(kept))
                    } else {
                        val response = JSONObject()
                            .put("camera", camera.id).put("mime", "audio/wav").put("format", "wav")
                            .put("sample_rate_hz", rate).put("channels", 1)
                            .put("duration_seconds", duration)
                            .put("recorded_at", Instant.ofEpochMilli(started).toString())
                            .put("signal", CameraAudio.signal(wav))
                            .put("transport_quality", quality)
                            .put("data_base64", Base64.getEncoder().encodeToString(audioWav))
                        // The capture field appears only when keep returned something, so a
                        // memory-only reply has no capture entry.
                        kept?.let { response.put("capture", it) }
                        Reply.Json(response)
                    }
                }
            }

            if (PLAY.capability == id) endpoint(PLAY) {
                val req = this
                requireUsable()
                val camera = camera(req)
                // At 8000 Hz, 16-bit mono gives 16000 bytes per second, so 320 bytes is 0.02 s and
                // 480000 bytes is 30 s. Encoded 480000 bytes take exactly 640000 base64
                // characters, which caps the string before decoding. An odd byte count, a bad
                // encoding or a range failure all give the same invalid_parameter.
                val pcm = try {
                    val encoded = req.body.optString("pcm_s16le_base64")
                    require(encoded.length <= 640_000)
                    val decoded = Base64.getDecoder().decode(encoded)
                    require(decoded.size in 320..480_000 && decoded.size % 2 == 0)
                    decoded
                } catch (_: Exception) {
                    throw ErrorCatalog.error(
                        "invalid_parameter",
                        "Supply 0.02..30 seconds of mono PCM signed 16-bit little-endian at 8000 Hz as pcm_s16le_base64; no WAV header.",
                    )
                }
                // An absent transport means ONVIF; only the two listed adapters are accepted.
                val transport = req.body.optString("transport", "onvif_backchannel")
                if (transport !in listOf("onvif_backchannel", "tapo")) {
                    throw ErrorCatalog.error("invalid_parameter", "transport must be onvif_backchannel or tapo.")
                }
                // Checked before the lock, because Tapo playback uses the stored cloud password
                // and never the RTSP account.
                if (transport == "tapo" && camera.talkPassword.isEmpty()) {
                    throw ErrorCatalog.error(
                        "access_needed",
                        "Enroll an authorized Tapo cloud password using /v1/lan-cameras/talk-account. The local camera account is a different credential.",
                    )
                }
                run(req, camera, "${req.agentName} is sending speaker audio to ${camera.name}") { recheck ->
                    if (transport == "tapo") {
                        // Dividing the bytes by 16 gives milliseconds of audio, so 160000 bytes
                        // (10 s) gets 10000 + 10000 = 20000 ms.
                        TapoTalk(
                            camera.host, camera.talkPassword,
                            LanNetwork.sockets(api.app, camera.host),
                            pcm.size / 16L + 10_000,
                            currentCoroutineContext()[Job], recheck,
                        ).use { it.play(pcm) }
                    } else {
                        CameraRtsp(
                            camera.host, camera.username, camera.password,
                            LanNetwork.sockets(api.app, camera.host),
                            pcm.size / 16L + 10_000,
                            currentCoroutineContext()[Job], recheck,
                        ).use { rtsp ->
                            val backchannel = rtsp.describe(backchannel = true).firstOrNull {
                                // Only a backchannel track that the camera receives (sendonly from
                                // its side) with a supported output codec qualifies; otherwise
                                // nothing is sent.
                                it.outputSupported && it.direction == "sendonly"
                            } ?: throw ErrorCatalog.error(
                                "not_supported",
                                "This camera does not advertise a supported ONVIF PCMA audio backchannel. A physical speaker or Tapo app two-way audio does not imply ONVIF support.",
                            )
                            rtsp.talk(backchannel, pcm)
                        }
                    }
                    // This final check runs after the audio has gone out, so it can fail the reply
                    // but cannot undo the playback.
                    recheck()
                    // duration_seconds is bytes / 16000.0, so 160000 bytes reports 10.0.
                    Reply.Json(JSONObject()
                        .put("camera", camera.id).put("transport", transport)
                        .put("duration_seconds", pcm.size / 16_000.0)
                        .put("status", "audio_sent")
                        .put("audibly_verified", false))
                }
            }

            if (ACCOUNT.capability == id) endpoint(ACCOUNT) {
                val req = this
                requireUsable()
                val camera = camera(req)
                // Runs the speaker and lan_camera checks before the enrollment check, so a
                // non-null agent is guaranteed below; run repeats guard after this.
                guard(req, camera)
                val agent = req.agent
                // This checks the request's agent snapshot, while currentlyAuthorized later
                // re-reads the stored agent.
                if (agent == null || !agent.allows("lan_enrollment") ||
                    !api.app.settings.isOn("lan_enrollment")
                ) throw ErrorCatalog.error(
                    "agent_not_allowed",
                    "Tapo talk-account changes also require the owner-enabled lan_enrollment capability and grant.",
                )
                // A missing or non-string value is rejected, but an empty string is accepted and
                // means clear.
                val password = req.body.opt("cloud_password") as? String
                    ?: throw ErrorCatalog.error(
                        "invalid_parameter",
                        "cloud_password is required; empty clears the stored talk credential.",
                    )
                // Caps the password length before any network use.
                if (password.length > 256) throw ErrorCatalog.error("invalid_parameter", "Cloud password is too long.")
                run(req, camera, "${req.agentName} is verifying ${camera.name} talk account (no sound)") { recheck ->
                    // Checked during the handshake and again before the credential is stored,
                    // so a revoked enrollment grant stops the change.
                    fun currentlyAuthorized() {
                        recheck()
                        val later = api.app.agents.get(req.agent!!.id)
                        if (later == null || !later.allows("lan_enrollment") ||
                            !api.app.settings.isOn("lan_enrollment")
                        ) throw ErrorCatalog.error("agent_not_allowed", "Enrollment permission revoked.")
                    }
                    // An empty password skips the camera entirely. Otherwise a TapoTalk session is
                    // opened and closed with no audio passed to it; any failure surfaces as
                    // upstream_failed and nothing is stored.
                    if (password.isNotEmpty()) {
                        TapoTalk(
                            camera.host, password,
                            LanNetwork.sockets(api.app, camera.host),
                            6_000,
                            currentCoroutineContext()[Job], ::currentlyAuthorized,
                        ).use { }
                    }
                    currentlyAuthorized()
                    // The state is credentials_required for a cleared password and authenticated
                    // for a verified one, merged into a copy of the existing report.
                    val separateReport = JSONObject(camera.capabilityReport?.toString() ?: "{}")
                        .put(
                            "tapo_talk",
                            JSONObject()
                                .put("state", if (password.isEmpty()) "credentials_required" else "authenticated")
                                .put("implemented", true)
                                .put("audibly_verified", false),
                        )
                    // replace returns false when the enrollment no longer matches, and the
                    // password given to assessed is then not saved.
                    if (!api.app.lanCameras.replace(camera, camera.assessed(separateReport, password))) throw ErrorCatalog.error("conflict", "Camera changed during verification; credentials were not saved.")
                    // Both flags follow whether a password was supplied, since an empty one
                    // skipped verification and cleared the credential.
                    Reply.Json(JSONObject()
                        .put("camera", camera.id)
                        .put("talk_credentials_configured", password.isNotEmpty())
                        .put("authentication_verified", password.isNotEmpty())
                        .put("audibly_verified", false))
                }
            }
        }
    }
}
