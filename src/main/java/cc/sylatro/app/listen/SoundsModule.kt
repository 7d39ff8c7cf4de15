package cc.sylatro.app.listen

import android.Manifest
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import io.ktor.server.routing.Route
import org.json.JSONObject

/** Sound alerts: whether the phone tells an agent when the room gets loud, and the clips of the sounds. */
class SoundsModule(app: BridgeApp) : Capability(app) {
    override val id = "sounds"
    override val titleRes = R.string.cap_sounds
    override val descriptionRes = R.string.cap_sounds_desc
    override val group = "talk"
    override val switchKey = "sounds"
    override val permissions = listOf(Manifest.permission.RECORD_AUDIO)
    override val endpoints = listOf(Endpoints.SOUNDS, Endpoints.SOUNDS_CLIP)

    override fun blockedReason(): String? = missingPermission()

    override fun details(): JSONObject = JSONObject()
        .put("cooldown_seconds", WakeRules.SOUND_COOLDOWN_MS / 1000).put("max_seconds", WakeRules.SOUND_MAX_MS / 1000)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.SOUNDS) { req ->
                Reply.Json(app.wake.soundStatus(req.agent!!.id))
            }
            endpoint(Endpoints.SOUNDS_CLIP) { req ->
                requireUsable()
                WakeWordsModule.clipReply(req, app.wake.clip(req.path("id") ?: "", req.agent!!.id, "sounds"))
            }
        }
    }
}
