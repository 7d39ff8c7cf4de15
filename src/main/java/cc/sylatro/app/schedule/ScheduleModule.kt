/*
 * Exposes an agent's scheduled actions over HTTP: submitting a manifest inline or as a polled
 * https source, reading the active and pending manifests, a combined status view, running one
 * action at once, pausing, removing, and listing, downloading or deleting saved files. Each
 * endpoint works on app.schedules, keyed by the calling agent's id, and turns its JSON records
 * into replies. The view and assetList helpers shape those stored records for output, and the GET
 * endpoint returns view directly. Endpoints that call requireUsable do so before any store work.
 */
package cc.sylatro.app.schedule

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.SpeakerRules
import io.ktor.server.routing.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scheduled actions: the agent-facing HTTP endpoints over the app's schedules, their saved files
 * and the read-only view of the active and pending manifests.
 */
class ScheduleModule(app: BridgeApp) : Capability(app) {

    override val id = "schedule"
    override val titleRes = R.string.cap_schedule
    override val descriptionRes = R.string.cap_schedule_desc
    override val group = "files"
    override val switchKey = "schedule"
    override val endpoints = ScheduleEndpoints.all

    /**
     * Reports the limits clients must respect: the minimum poll interval, the action cap, the
     * local verbs and a note on timing.
     */
    override fun details() = org.json.JSONObject()
        .put("min_poll_minutes", ScheduleRules.MIN_POLL_MINUTES)
        .put("max_actions", ScheduleRules.MAX_ACTIONS)
        .put("local_actions", org.json.JSONArray(ScheduleRules.LOCAL_VERBS))
        .put(
            "timing",
            "Runs on time while Sylatro's listener runs; Android may delay runs by minutes while " +
                "the phone dozes.",
        )

    override fun Route.install(api: ApiServer) {
        with(api) {

            // Exactly one of manifest or url is accepted; a body with both or with neither is
            // rejected as invalid_parameter.
            endpoint(ScheduleEndpoints.SET) {
                requireUsable()
                val agent = this.agent!!
                // All store calls for the submission run on the IO dispatcher, and the value of
                // the when becomes the reply body.
                val json = withContext(Dispatchers.IO) {
                    when {
                        body.has("manifest") && body.has("url") -> throw ErrorCatalog.error(
                            "invalid_parameter",
                            "Send manifest or url, not both.",
                        )
                        // optJSONObject yields null for a string, array or number, so only a JSON
                        // object reaches submit.
                        body.has("manifest") ->
                            app.schedules.submit(agent, body.optJSONObject("manifest")
                                ?: throw ErrorCatalog.error("invalid_parameter",
                                    "manifest must be an object."), null)
                        body.has("url") -> {
                            val url = body.optString("url")
                            if (!SpeakerRules.urlAllowed(url)) throw ErrorCatalog.error(
                                "invalid_parameter", "url must be a public https:// address.")
                            // Without poll_minutes the interval is 60. A given value must be a
                            // JSON integer within the range, so a string "30" or 30.5 fails the
                            // cast and 2000 fails the upper bound of 1440.
                            val poll = if (body.has("poll_minutes")) {
                                val minutes = body.opt("poll_minutes") as? Int
                                    ?: throw ErrorCatalog.error("invalid_parameter",
                                        "poll_minutes must be 15 to 1440.")
                                if (minutes !in ScheduleRules.MIN_POLL_MINUTES..1440)
                                    throw ErrorCatalog.error("invalid_parameter",
                                        "poll_minutes must be 15 to 1440.")
                                minutes
                            } else 60
                            // Only the source's host goes into the request params.
                            params.put("url", ScheduleRules.host(url))
                            // A null from poll is reported as status "unchanged" instead of an
                            // error.
                            app.schedules.poll(agent, org.json.JSONObject()
                                .put("url", url).put("poll_minutes", poll))
                                ?: org.json.JSONObject().put("status", "unchanged")
                        }
                        else -> throw ErrorCatalog.error("invalid_parameter",
                            "Send {\"manifest\":{...}} or {\"url\":\"https://...\"}.")
                    }
                }
                message = "${agent.name} sent scheduled actions (${json.optString("status")})"
                // Only "awaiting_owner" gets the approval note; every other status, "unchanged"
                // included, is told it is already approved and running.
                Reply.Json(json.put("note", if (json.optString("status") == "awaiting_owner")
                    "The owner approves this manifest once on the phone; the schedule.approved event tells you when."
                else "Already approved and running."))
            }

            // Returns the raw stored manifests; a missing record or missing slot comes back as
            // JSON null, not an error.
            endpoint(ScheduleEndpoints.MANIFEST) {
                val record = app.schedules.record(agent!!.id)
                Reply.Json(org.json.JSONObject()
                    .put("active", record?.optJSONObject("active")?.optJSONObject("manifest")
                        ?: org.json.JSONObject.NULL)
                    .put("pending", record?.optJSONObject("pending")?.optJSONObject("manifest")
                        ?: org.json.JSONObject.NULL))
            }

            endpoint(ScheduleEndpoints.GET) {
                Reply.Json(view(agent!!.id))
            }

            // The action id comes from the path, and whatever runNow returns is sent back
            // unchanged.
            endpoint(ScheduleEndpoints.RUN) {
                requireUsable()
                val actionId = path("id")
                    ?: throw ErrorCatalog.error("invalid_parameter", "id is required.")
                Reply.Json(app.schedules.runNow(agent!!.id, actionId))
            }

            endpoint(ScheduleEndpoints.PAUSE) {
                // Only a JSON boolean passes; the string "true" is rejected.
                val paused = body.opt("paused") as? Boolean
                    ?: throw ErrorCatalog.error("invalid_parameter", "paused must be true or false.")
                // Pausing needs an approved manifest, so a record with only a pending one gets
                // not_found.
                if (app.schedules.record(agent!!.id)?.optJSONObject("active") == null)
                    throw ErrorCatalog.error("not_found", "No approved schedule.")
                app.schedules.setPaused(agent!!.id, paused, false)
                Reply.Json(org.json.JSONObject().put("paused", paused))
            }

            endpoint(ScheduleEndpoints.DELETE) {
                // keep_assets counts only when it is exactly "true"; "1" or "TRUE" removes as if
                // it were false.
                app.schedules.remove(agent!!.id, query("keep_assets") == "true")
                Reply.Json(org.json.JSONObject().put("removed", true))
            }

            endpoint(ScheduleEndpoints.ASSETS) {
                Reply.Json(org.json.JSONObject().put("assets", assetList(agent!!.id)))
            }

            endpoint(ScheduleEndpoints.ASSET) {
                // A missing name becomes an empty string and is looked up like any other name,
                // ending in not_found if absent.
                val name = path("name").orEmpty()
                val asset = app.schedules.asset(agent!!.id, name)
                    ?: throw ErrorCatalog.error("not_found", "No saved file \"$name\".")
                val file = app.schedules.assetFile(agent!!.id, asset)
                // The file is read whole into memory on the IO dispatcher and sent as an
                // attachment with its stored mime type.
                val bytes = withContext(Dispatchers.IO) { file.readBytes() }
                Reply.Bytes(bytes, asset.getString("mime"), mapOf("Content-Disposition" to "attachment"))
            }

            endpoint(ScheduleEndpoints.ASSET_DELETE) {
                // A false from deleteAsset is reported as not_found.
                if (!app.schedules.deleteAsset(agent!!.id, path("name").orEmpty()))
                    throw ErrorCatalog.error("not_found", "No saved file of that name.")
                Reply.Json(org.json.JSONObject().put("deleted", true))
            }

        }
    }

    /**
     * The store keeps assets as one object keyed by name; names are sorted so the list order is
     * stable, and each entry is flattened with its name. Missing fields default to an empty string
     * or 0, and created_at is rendered in the store's zone.
     */
    private fun assetList(agentId: String) =
        org.json.JSONArray(app.schedules.assets(agentId).let { assets ->
            assets.keys().asSequence().sorted().map { name ->
                val asset = assets.getJSONObject(name)
                org.json.JSONObject()
                    .put("name", name).put("mime", asset.optString("mime"))
                    .put("size", asset.optLong("size")).put("sha256", asset.optString("sha256"))
                    .put("created_at", ScheduleRules.iso(asset.optLong("created_at"), app.schedules.zone()))
                    .put("by", asset.optString("by"))
            }.toList()
        })

    /** Agent-facing view: manifest summary and runtime state. */
    fun view(agentId: String): org.json.JSONObject {
        val store = app.schedules
        // An unknown agent gets only status "none"; a known agent without a record also gets the
        // timezone and an empty asset list.
        val agent = app.agents.get(agentId) ?: return org.json.JSONObject().put("status", "none")
        val record = store.record(agentId) ?: return org.json.JSONObject().put("status", "none")
            .put("timezone", store.zone().id)
            .put("assets", org.json.JSONArray())
        val zone = store.zone()

        fun iso(millis: Long) = ScheduleRules.iso(millis, zone)

        // The next run comes from the action's when spec plus its last slot, null if never set,
        // and the consumed count; a null result is shown as JSON null. A last_run_at of 0 and
        // empty status or error strings also become null.
        fun actionView(action: ScheduleRules.Action, manifest: ScheduleRules.Manifest, entry: org.json.JSONObject): org.json.JSONObject {
            val next = ScheduleRules.nextSlot(action.whenSpec,
                if (entry.has("last_slot")) entry.getLong("last_slot") else null,
                entry.optInt("consumed"))
            return org.json.JSONObject()
                .put("id", action.id).put("name", action.name ?: org.json.JSONObject.NULL)
                .put("summary", ScheduleRules.describe(action, manifest.zone))
                .put("next_at", next?.let(::iso) ?: org.json.JSONObject.NULL)
                .put("runs", entry.optInt("runs"))
                .put("last_run_at", entry.optLong("last_run_at").takeIf { it > 0 }?.let(::iso)
                    ?: org.json.JSONObject.NULL)
                .put("last_status", entry.optString("last_status").takeIf { it.isNotEmpty() }
                    ?: org.json.JSONObject.NULL)
                .put("last_error", entry.optString("last_error").takeIf { it.isNotEmpty() }
                    ?: org.json.JSONObject.NULL)
        }

        return org.json.JSONObject().put("timezone", zone.id).apply {
            // The source block appears only for schedules that were set from a url.
            record.optJSONObject("source")?.let { source ->
                put("source", org.json.JSONObject()
                    .put("url", source.optString("url"))
                    .put("poll_minutes", source.optInt("poll_minutes"))
                    .put("last_poll", source.optLong("last_poll").takeIf { it > 0 }?.let(::iso)
                        ?: org.json.JSONObject.NULL)
                    .put("last_error", source.optString("last_error").takeIf { it.isNotEmpty() }
                        ?: org.json.JSONObject.NULL))
            }
            // The manifest is parsed with its approved_at time; runtime state is looked up per
            // action id, with an empty object for actions that have never run.
            record.optJSONObject("active")?.let { active ->
                // A stored manifest that no longer parses is listed without actions.
                val manifest = runCatching { store.parse(agent, active.getJSONObject("manifest"), active.optLong("approved_at")) }.getOrNull()
                val state = record.optJSONObject("state") ?: org.json.JSONObject()
                put("active", org.json.JSONObject()
                    .put("digest", active.optString("digest"))
                    .put("approved_at", iso(active.optLong("approved_at")))
                    .put("actions", org.json.JSONArray(manifest?.actions?.map { action ->
                        actionView(action, manifest, state.optJSONObject(action.id)
                            ?: org.json.JSONObject())
                    } ?: emptyList<org.json.JSONObject>())))
            }
            // Pending actions show only id and summary, since they have no runtime state yet;
            // parsing uses received_at.
            record.optJSONObject("pending")?.let { pending ->
                val manifest = runCatching { store.parse(agent, pending.getJSONObject("manifest"), pending.optLong("received_at")) }.getOrNull()
                put("pending", org.json.JSONObject()
                    .put("digest", pending.optString("digest"))
                    .put("received_at", iso(pending.optLong("received_at")))
                    .put("actions", org.json.JSONArray(manifest?.actions?.map { action ->
                        org.json.JSONObject()
                            .put("id", action.id)
                            .put("summary", ScheduleRules.describe(action, manifest.zone))
                    } ?: emptyList<org.json.JSONObject>())))
            }
            // Order matters: paused counts only alongside an active manifest, and a pending
            // manifest outranks a running one. Active plus pending, not paused, gives
            // "awaiting_owner"; active, paused and pending gives "paused".
            put("status", when {
                record.has("active") && record.optBoolean("paused") -> "paused"
                record.has("pending") -> "awaiting_owner"
                record.has("active") -> "active"
                else -> "none"
            })
            // Assets are listed in every view of an existing record, whatever its status.
            put("assets", assetList(agentId))
        }
    }

}
