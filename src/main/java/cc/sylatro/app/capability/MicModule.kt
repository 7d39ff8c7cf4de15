package cc.sylatro.app.capability

import android.Manifest
import android.util.Base64
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capture.CaptureRules
import io.ktor.server.routing.Route
import org.json.JSONObject

/** The phone's microphone: a clip of up to two minutes, with an on-device transcript when asked. */
class MicModule(app: BridgeApp, private val registry: Registry) : Capability(app) {
    override val id = "mic"
    override val titleRes = R.string.cap_mic
    override val descriptionRes = R.string.cap_mic_desc
    override val group = "talk"
    override val switchKey = "mic"
    override val permissions = listOf(Manifest.permission.RECORD_AUDIO)
    override val endpoints = listOf(Endpoints.MIC)

    override fun blockedReason(): String? =
        captureBlocked(app, Manifest.permission.RECORD_AUDIO, app.listener.value.micReady)

    override fun details(): JSONObject = JSONObject()
        .put("max_seconds", 120).put("on_device_transcription", MicCapture.canTranscribe(app))

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.MIC) { req ->
                requireUsable()
                val agent = req.agent!!
                val raw = req.body.opt("duration_seconds")
                val seconds = (raw as? Int ?: (raw as? Long)?.takeIf { it in 1L..120L }?.toInt()
                    ?: (raw as? Double)?.takeIf { it == Math.floor(it) }?.toInt())?.takeIf { it in 1..120 }
                    ?: throw ErrorCatalog.error("invalid_parameter", "duration_seconds must be a whole number from 1 to 120.")
                val transcribe = req.body.opt("transcribe") == true
                val returnAudio = req.body.opt("return_audio") != false
                if (!returnAudio && !transcribe)
                    throw ErrorCatalog.error("invalid_parameter", "return_audio=false needs transcribe=true.")
                if (transcribe && !MicCapture.canTranscribe(app))
                    throw ErrorCatalog.error("not_supported", "This phone has no on-device speech recognition.")
                val language = req.body.optString("language", "").trim().ifEmpty { null }
                // Where the clip is kept is settled before the microphone opens.
                val plan = try {
                    CaptureRules.plan(CaptureRules.MIC, app.settings.capturePolicy(), app.captures.prefs(agent.id),
                        if (returnAudio) CaptureRules.parseStore(req.arg("store")) else emptySet())
                } catch (e: CaptureRules.Refused) {
                    throw ErrorCatalog.error(e.reason, e.message ?: "store refused.")
                }
                val at = System.currentTimeMillis()
                val clip = withSensor(registry.micLock, app.getString(R.string.notif_recording, req.agentName)) {
                    MicCapture(app).record(seconds, returnAudio, transcribe, language)
                }
                if (returnAudio && clip.bytes.isEmpty())
                    throw ErrorCatalog.error("capture_timeout", "The microphone gave no audio. Retry in a few seconds.")
                val kept = if (returnAudio) app.captures.keep(agent.id, CaptureRules.MIC, clip.bytes, "audio/mp4", at, plan,
                    JSONObject().put("duration_seconds", seconds)) else null
                req.data = JSONObject().put("duration_seconds", seconds).put("transcribed", transcribe)
                req.bytesOut = clip.bytes.size.toLong()
                if (returnAudio && req.wantsRaw())
                    return@endpoint Reply.Bytes(clip.bytes, "audio/mp4", keptHeaders(kept) + mapOf(
                        "X-Sylatro-Recorded-At" to isoAt(at),
                        "X-Sylatro-Duration" to seconds.toString(),
                    ))
                val out = JSONObject()
                    .put("recorded_at", isoAt(at))
                    .put("duration_seconds", seconds)
                if (returnAudio) out.put("format", "m4a").put("mime", "audio/mp4")
                    .put("sample_rate_hz", clip.sampleRate).put("size_bytes", clip.bytes.size)
                    .put("data_base64", Base64.encodeToString(clip.bytes, Base64.NO_WRAP))
                if (transcribe) out.put("transcript", clip.transcript ?: JSONObject.NULL)
                kept?.let { out.put("capture", it) }
                Reply.Json(out)
            }
        }
    }
}
