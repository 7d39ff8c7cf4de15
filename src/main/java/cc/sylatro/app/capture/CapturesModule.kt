package cc.sylatro.app.capture

import android.util.Base64
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.intArg
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.capability.wantsRaw
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

/**
 * The captures endpoints: each agent's storage choice (`/v1/captures/storage`) and its kept
 * captures (`/v1/captures`, `/v1/captures/{id}`). The camera, LAN-camera and screen jobs keep what
 * they capture through [checkStore] and [keep].
 */
class CapturesModule(app: BridgeApp) : Capability(app) {

    override val id = "captures"
    override val titleRes = R.string.cap_captures
    override val descriptionRes = R.string.cap_captures_desc
    override val group = "capture"

    override val endpoints: List<EndpointSpec> = listOf(
        Endpoints.CAPTURES_STORAGE_GET, Endpoints.CAPTURES_STORAGE_SET, Endpoints.CAPTURES_LIST,
        Endpoints.CAPTURES_GET, Endpoints.CAPTURES_DELETE,
    )

    /** The storage view: the agent's saved choice, what applies per kind, and the owner's limits. */
    private fun storageJson(agentId: String): JSONObject {
        val policy = app.settings.capturePolicy()
        val prefs = app.captures.prefs(agentId)
        val effective = JSONObject()
        for (kind in CaptureRules.KINDS) {
            val plan = CaptureRules.plan(kind, policy, prefs)
            effective.put(kind, JSONObject().put("store", JSONArray(plan.destinations()))
                .put("keep_minutes", plan.keepMs / 60_000L))
        }
        return JSONObject()
            .put("yours", (prefs ?: CaptureRules.AgentPrefs()).publicJson())
            .put("effective", effective)
            .put("owner", JSONObject()
                .put("agent_files", policy.agentFiles)
                .put("agent_upload", policy.agentUpload)
                .put("max_keep_minutes", policy.maxKeepMinutes)
                .put("any_agent_can_fetch", policy.shareAll)
                .put("owner_files", policy.ownerFiles)
                .put("owner_upload", policy.ownerUploadUrl != null))
            .put("destinations", JSONArray(CaptureRules.DESTINATIONS))
            .put("kinds", JSONArray(CaptureRules.KINDS))
    }

    /** A rule refusal as the API error of the same code. */
    private inline fun <T> refusing(block: () -> T): T = try {
        block()
    } catch (e: CaptureRules.Refused) {
        throw ErrorCatalog.error(e.reason, e.message ?: "Refused.")
    }

    override fun Route.install(api: ApiServer) {
        api.endpoint(this, Endpoints.CAPTURES_STORAGE_GET) { req ->
            Reply.Json(storageJson(req.agent!!.id))
        }

        api.endpoint(this, Endpoints.CAPTURES_STORAGE_SET) { req ->
            val agent = req.agent!!
            val body = req.body
            val saved = app.captures.prefs(agent.id)
            // Fields left out keep what was saved; an explicit null clears them.
            val store = refusing { CaptureRules.parseStore(body.opt("store")) }
            val kinds = if (body.has("kinds")) refusing { CaptureRules.parseKinds(body.opt("kinds")) } else saved?.kinds
            val uploadUrl = if (body.has("upload_url")) body.optString("upload_url")
                .takeIf { !body.isNull("upload_url") && it.isNotBlank() } else saved?.uploadUrl
            val headers = if (body.has("upload_headers")) {
                val h = body.optJSONObject("upload_headers")
                if (h == null && !body.isNull("upload_headers"))
                    throw ErrorCatalog.error("invalid_parameter", "upload_headers must be an object of names and values.")
                refusing { CaptureRules.checkHeaders(h?.keys()?.asSequence()?.associateWith { h.optString(it) } ?: emptyMap()) }
            } else saved?.uploadHeaders ?: emptyMap()
            val keepMinutes = if (body.has("keep_minutes") && !body.isNull("keep_minutes")) {
                (body.opt("keep_minutes") as? Number)?.takeIf { it.toDouble() == it.toInt().toDouble() }?.toInt()
                    ?: throw ErrorCatalog.error("invalid_parameter", "keep_minutes must be a whole number.")
            } else if (body.has("keep_minutes")) null else saved?.keepMinutes
            refusing { CaptureRules.checkAllowed(store, keepMinutes, app.settings.capturePolicy()) }
            if (store != null && CaptureRules.UPLOAD in store) {
                val url = uploadUrl ?: throw ErrorCatalog.error("invalid_parameter", "upload needs an upload_url.")
                app.captures.uploadUrlProblem(url)?.let {
                    throw ErrorCatalog.error("invalid_parameter", "upload_url refused: $it")
                }
            } else if (uploadUrl != null) {
                app.captures.uploadUrlProblem(uploadUrl)?.let {
                    throw ErrorCatalog.error("invalid_parameter", "upload_url refused: $it")
                }
            }
            val prefs = CaptureRules.AgentPrefs(store, kinds, uploadUrl, headers, keepMinutes)
            app.captures.setPrefs(agent.id, prefs.takeIf { it != CaptureRules.AgentPrefs() })
            req.message = "${agent.name} set where its captures go: " +
                (store?.let { if (it.isEmpty()) "only returned" else CaptureRules.DESTINATIONS.filter { d -> d in it }.joinToString(", ") }
                    ?: "the defaults")
            Reply.Json(storageJson(agent.id))
        }

        api.endpoint(this, Endpoints.CAPTURES_LIST) { req ->
            val kind = req.query("kind")
            if (kind != null && kind !in CaptureRules.KINDS)
                throw ErrorCatalog.error("invalid_parameter", "kind must be one of ${CaptureRules.KINDS.joinToString(", ")}.")
            val limit = intArg(req, "limit", 50, 1, 200)
            val list = app.captures.list(req.agent!!.id, kind, limit)
            Reply.Json(JSONObject().put("captures", JSONArray(list.map { app.captures.view(it) })))
        }

        api.endpoint(this, Endpoints.CAPTURES_GET) { req ->
            val id = req.path("id").orEmpty()
            val found = app.captures.get(id, req.agent!!.id)
                ?: throw ErrorCatalog.error("not_found", "No capture $id you may fetch.")
            val e = found.entry
            if (req.wantsRaw()) {
                if (found.data.size > 40 * 1024 * 1024)
                    throw ErrorCatalog.error("payload_too_large", "The capture is over 40 MB.")
                req.bytesOut = found.data.size.toLong()
                return@endpoint Reply.Bytes(found.data, e.mime, mapOf(
                    "X-Sylatro-Capture-Id" to e.id,
                    "X-Sylatro-Kind" to e.kind,
                    "X-Sylatro-Captured-At" to isoAt(e.at),
                ))
            }
            val b64 = Base64.encodeToString(found.data, Base64.NO_WRAP)
            if (b64.length > 12 * 1024 * 1024)
                throw ErrorCatalog.error("payload_too_large", "The capture is over 12 MB as base64. Add raw=1.")
            req.bytesOut = found.data.size.toLong()
            Reply.Json(app.captures.view(e).put("data_base64", b64))
        }

        api.endpoint(this, Endpoints.CAPTURES_DELETE) { req ->
            val id = req.path("id").orEmpty()
            if (!app.captures.delete(id, req.agent!!.id))
                throw ErrorCatalog.error("not_found", "No capture $id you may delete.")
            Reply.Json(JSONObject().put("deleted", true).put("id", id))
        }
    }

    companion object {
        /** The plan for this call's `store` choice, refused before the sensor is touched. */
        fun checkStore(app: BridgeApp, req: Req, kind: String): CaptureRules.Plan = try {
            CaptureRules.plan(kind, app.settings.capturePolicy(), app.captures.prefs(req.agent!!.id),
                CaptureRules.parseStore(req.arg("store")))
        } catch (e: CaptureRules.Refused) {
            throw ErrorCatalog.error(e.reason, e.message ?: "store refused.")
        }

        /** Keeps a capture as this call's plan says; the "capture" block, or null when nothing is kept. */
        fun keep(
            app: BridgeApp, req: Req, kind: String, bytes: ByteArray, mime: String, at: Long,
            meta: JSONObject = JSONObject(),
        ): JSONObject? = app.captures.keep(req.agent!!.id, kind, bytes, mime, at, checkStore(app, req, kind), meta)
    }
}
