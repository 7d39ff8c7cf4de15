package cc.sylatro.app.listen

import android.Manifest
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.capability.wantsRaw
import io.ktor.server.routing.Route
import org.json.JSONObject
import android.util.Base64

/** Wake words: the phrases the owner gave an agent, whether the phone listens, and the clips after them. */
class WakeWordsModule(app: BridgeApp) : Capability(app) {
    override val id = "wakewords"
    override val titleRes = R.string.cap_wakewords
    override val descriptionRes = R.string.cap_wakewords_desc
    override val group = "talk"
    override val switchKey = "wakewords"
    override val permissions = listOf(Manifest.permission.RECORD_AUDIO)
    override val endpoints = listOf(Endpoints.LISTEN, Endpoints.LISTEN_CLIP)

    override fun blockedReason(): String? = missingPermission()

    override fun details(): JSONObject = JSONObject()
        .put("model_ready", app.wake.model.ready).put("max_seconds", WakeRules.MAX_SECONDS)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.LISTEN) { req ->
                Reply.Json(app.wake.status(req.agent!!.id))
            }
            endpoint(Endpoints.LISTEN_CLIP) { req ->
                requireUsable()
                clipReply(req, app.wake.clip(req.path("id") ?: "", req.agent!!.id, "wakewords"))
            }
        }
    }

    companion object {
        /** The clip as JSON with base64 data, or the WAV bytes themselves for raw=1; not_found without one. */
        fun clipReply(req: Req, clip: WakeListener.Clip?): Reply {
            if (clip == null) throw ErrorCatalog.error("not_found", "No clip with that id (clips are kept 10 minutes).")
            req.bytesOut = clip.wav.size.toLong()
            if (req.wantsRaw()) return Reply.Bytes(clip.wav, "audio/wav", mapOf(
                "X-Sylatro-Heard-At" to isoAt(clip.heardAt),
                "X-Sylatro-Duration-Seconds" to clip.durationS.toString(),
            ))
            return Reply.Json(JSONObject()
                .put("id", clip.id)
                .put("heard_at", isoAt(clip.heardAt))
                .put("duration_seconds", clip.durationS)
                .put("format", "wav")
                .put("sample_rate_hz", WakeRules.SAMPLE_RATE)
                .put("size_bytes", clip.wav.size)
                .put("data_base64", Base64.encodeToString(clip.wav, Base64.NO_WRAP)))
        }
    }
}
