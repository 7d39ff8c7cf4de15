package cc.sylatro.app.watch

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.interact.CardActions
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

/** Watches over HTTP: an agent creates, lists, reads, pauses and deletes its [Watches], and reads their tallies. */
class WatchModule(app: BridgeApp) : Capability(app) {
    override val id = "watches"
    override val titleRes = R.string.cap_watches
    override val descriptionRes = R.string.cap_watches_desc
    override val group = "apps"
    override val endpoints = ALL

    override fun details() = JSONObject()
        .put("elements", JSONArray(WatchRules.ELEMENTS.keys))
        .put("interval", WatchRules.INTERVAL_DESCRIPTION)

    /** Throws [WatchRules.Bad] unless a rule's `do` call names an endpoint a card could call. */
    private fun checkCall(call: JSONObject, at: String) {
        try {
            CardActions.match(Endpoints.all, CardActions.parse(call.toString()))
        } catch (e: CardActions.Refused) {
            throw WatchRules.Bad("$at: ${e.message}")
        }
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(CREATE) {
                val agent = agent!!
                val spec = try {
                    WatchRules.parse(body, ::checkCall)
                } catch (e: WatchRules.Bad) {
                    throw ErrorCatalog.error("invalid_parameter", e.message ?: "Bad watch.")
                }
                val (watch, secret) = try {
                    app.watches.create(agent.id, agent.name, body, spec)
                } catch (e: Watches.Refused) {
                    throw ErrorCatalog.error(e.code, e.message ?: e.code, e.extra)
                }
                message = "${agent.name} started watch ${watch.id}"
                Reply.Json(watch.json(full = false).put("callback_secret", secret ?: JSONObject.NULL))
            }

            endpoint(LIST) {
                Reply.Json(JSONObject().put("watches",
                    JSONArray(app.watches.list(agent!!.id).map { it.json(full = false) })))
            }

            endpoint(GET) {
                val watch = app.watches.get(agent!!.id, path("id").orEmpty())
                    ?: throw ErrorCatalog.error("not_found", "No watch for you with that id.")
                Reply.Json(watch.json(full = true))
            }

            endpoint(DELETE) {
                val id = path("id").orEmpty()
                if (!app.watches.delete(agent!!.id, id))
                    throw ErrorCatalog.error("not_found", "No watch for you with that id.")
                Reply.Json(JSONObject().put("deleted", id))
            }

            endpoint(PAUSE) {
                val paused = body.opt("paused") as? Boolean
                    ?: throw ErrorCatalog.error("invalid_parameter", "paused must be true or false.")
                Reply.Json(app.watches.setPaused(agent!!.id, path("id").orEmpty(), paused))
            }

            endpoint(TALLY) {
                val days = query("days")?.let { d ->
                    d.toIntOrNull()?.takeIf { it in 1..MAX_DAYS }
                        ?: throw ErrorCatalog.error("invalid_parameter", "days must be 1 to $MAX_DAYS.")
                } ?: DEFAULT_DAYS
                val tally = app.watches.tallyOf(agent!!.id, path("id").orEmpty(), days,
                    query("label")?.takeIf { it.isNotBlank() })
                    ?: throw ErrorCatalog.error("not_found", "No watch for you with that id.")
                Reply.Json(tally)
            }
        }
    }

    companion object {
        private const val DEFAULT_DAYS = 7
        private const val MAX_DAYS = 90

        val CREATE = EndpointSpec(
            method = "POST", path = "/watches", capability = "watches",
            summary = "Start a watch: the phone reads the data you pick every interval_s, asks Jev or Clef your " +
                "question (or compares photos locally with model none) and calls you back when it matches",
            body = listOf(
                Param("question", "string", "A yes/no question about the readings (or questions instead)"),
                Param("questions", "object", "Jev questions by id, with conditions"),
                Param("data", "array", "What to read: ${WatchRules.ELEMENTS.keys.joinToString()}"),
                Param("camera", "string", "front, rear or lan:<id> when data has camera"),
                Param("interval_s", "integer", WatchRules.INTERVAL_DESCRIPTION),
                Param("model", "string", "jev, clef or none"),
                Param("local", "object", "{change_check, sensitivity, learn_noise, max_reuse_s}"),
                Param("max_paid_per_hour", "integer", "Cap on paid calls an hour"),
                Param("repeat", "boolean", "Keep watching after a match"),
                Param("cooldown_s", "integer", "Quiet time after a match"),
                Param("expires_in_s", "integer", "How long the watch runs"),
                Param("callback_url", "string", "Where matches are POSTed, signed with callback_secret"),
                Param("tally", "object", "Count answers over days"),
                Param("rules", "array", "Tally rules that fire events or calls"),
            ),
            example = "POST /v1/watches {\"question\":\"Is a person at the front door?\",\"data\":[\"camera\"]," +
                "\"interval_s\":30,\"model\":\"clef\"}",
            returns = "watch_id, label, interval_s, data, usage, callback_secret (once, with callback_url)",
            errors = listOf("invalid_parameter", "agent_not_allowed", "capability_disabled", "too_many_open", "rate_limited"),
        )

        val LIST = EndpointSpec(
            method = "GET", path = "/watches", capability = "watches",
            summary = "Your running watches",
            example = "GET /v1/watches",
            returns = "watches[{watch_id, label, user_paused, checks, matches, last_check, usage}]",
        )

        val GET = EndpointSpec(
            method = "GET", path = "/watches/{id}", capability = "watches",
            summary = "One watch: its spec, recent checks and the last state the model saw",
            example = "GET /v1/watches/w0123456789ab",
            returns = "the watch with spec, recent_checks, last_state and tally",
            errors = listOf("not_found"),
        )

        val DELETE = EndpointSpec(
            method = "DELETE", path = "/watches/{id}", capability = "watches",
            summary = "Stop and remove a watch (one watch.ended event)",
            example = "DELETE /v1/watches/w0123456789ab",
            returns = "deleted",
            errors = listOf("not_found"),
        )

        val PAUSE = EndpointSpec(
            method = "POST", path = "/watches/{id}/pause", capability = "watches",
            summary = "Pause or resume a watch; a paused watch still ends on time",
            body = listOf(Param("paused", "boolean", "true pauses, false resumes", true)),
            example = "POST /v1/watches/w0123456789ab/pause {\"paused\":true}",
            returns = "the watch",
            errors = listOf("invalid_parameter", "not_found"),
        )

        val TALLY = EndpointSpec(
            method = "GET", path = "/watches/{id}/tally", capability = "watches",
            summary = "A tallying watch's counts: today, the week, typical gaps and its episodes",
            query = listOf(
                Param("days", "integer", "Episodes from the last 1-$MAX_DAYS days (default $DEFAULT_DAYS)"),
                Param("label", "string", "Only episodes with this label"),
            ),
            example = "GET /v1/watches/w0123456789ab/tally?days=7",
            returns = "summary, episodes[{label, start, end, minutes, readings, ongoing}], rules_fired",
            errors = listOf("invalid_parameter", "not_found"),
        )

        val ALL = listOf(CREATE, LIST, GET, DELETE, PAUSE, TALLY)
    }
}
