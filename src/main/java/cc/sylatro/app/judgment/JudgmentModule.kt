/*
 * Exposes a POST judgment endpoint: it validates the request body, optionally loads one retained
 * audio clip, sends state and questions to Jev through Jev.ask, and then passes the returned
 * actions to JevActions.run. The handler checks state, questions, actions and model before any
 * network call, so malformed input fails without reaching the backend. Audio is looked up only for
 * model clef, through the agent's grants and the matching switched-on settings. Any Jev.Failure is
 * turned by failure into a catalog error before any action can run. The companion's JUDGMENT spec
 * is shared by the endpoints list and the installed route.
 */
package cc.sylatro.app.judgment

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability

import io.ktor.server.routing.Route

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Sylatro Judgment: asks Jev typed questions over your text/JSON, or
 *  Clef about one retained sound/wake-word clip, and runs only the
 *  actions whose conditions held. */
class JudgmentModule(app: BridgeApp) : Capability(app) {

    override val id = "judgment"
    override val titleRes = R.string.cap_judgment
    override val descriptionRes = R.string.cap_judgment_desc
    override val group = "status"

    /**
     * The same JUDGMENT spec that install binds below, so the listed endpoint and the served route
     * cannot drift apart.
     */
    override val endpoints = listOf(JUDGMENT)

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(JUDGMENT) {
                // The non-null assertion makes an agent on the request a precondition; its id and
                // name are used for clip lookup, action runs and the message.
                val agent = this.agent!!
                // Only text, a JSON object or a JSON array passes. A missing key, a number, a
                // boolean or JSON null all become null and are rejected.
                val state = body.opt("state").takeIf {
                    it is String || it is JSONObject || it is JSONArray
                } ?: throw ErrorCatalog.error("invalid_parameter",
                    "state is required: text, a JSON object or a JSON array.")
                // A value that is not an object yields null, and an empty object is rejected too,
                // so at least one question always reaches Jev.
                val questions = body.optJSONObject("questions")
                    ?.takeIf { it.length() > 0 }
                    ?: throw ErrorCatalog.error("invalid_parameter",
                        "questions must be a non-empty object: {id: {type, instructions, criteria?}}.")
                // An absent actions key is allowed and reaches Jev.ask as null. A present key
                // holding JSON null or a non-array value is rejected.
                if (body.has("actions") && body.optJSONArray("actions") == null) {
                    throw ErrorCatalog.error("invalid_parameter",
                        "actions must be an array of {id, when, do}.")
                }

                // Defaults to jev when absent. The check below is case-sensitive, so "Jev" is
                // rejected.
                val model = body.optString("model", "jev")
                if (model !in setOf("jev", "clef")) {
                    throw ErrorCatalog.error("invalid_parameter", "model must be jev or clef.")
                }
                // Audio is only read for clef. Without audio_clip_id, images stays null even for
                // clef.
                val audio: List<String>? = if (body.has("audio_clip_id")) {
                    if (model != "clef") throw ErrorCatalog.error("invalid_parameter",
                        "Audio classification requires model clef.")
                    // as? rejects a numeric id instead of converting it to text.
                    val clipId = body.opt("audio_clip_id") as? String ?: throw ErrorCatalog.error(
                        "invalid_parameter", "audio_clip_id must be text.")
                    // Only the grants this agent holds whose feature is switched on.
                    val gates = listOf("sounds", "wakewords").filter { gate ->
                        agent.allows(gate) && app.settings.isOn(
                            if (gate == "wakewords") "wakewords" else "sounds")
                    }
                    // Tries the sounds gate before the wakewords gate and keeps the first clip
                    // found. For example, an agent granted only wakewords, with that setting on,
                    // is looked up under wakewords alone. If no gate survives the filter, the
                    // lookup fails as not_found.
                    val clip = gates.firstNotNullOfOrNull { gate ->
                        app.wake.clip(clipId, agent.id, gate)
                    } ?: throw ErrorCatalog.error("not_found",
                        "No retained audio clip is available under your sound/wake-word access.")
                    // The clip travels as a single-element list of data URLs in the images
                    // argument.
                    listOf(Jev.dataUrl(clip.wav, "audio/wav"))
                } else null
                val answer = try {
                    // The blocking backend call runs on the IO dispatcher rather than the
                    // request's thread.
                    withContext(Dispatchers.IO) {
                        Jev.ask(
                            app = app,
                            state = state,
                            questions = questions,
                            actions = body.optJSONArray("actions"),
                            route = if (model == "clef") "/v1/clef" else "/v1/jev",
                            images = audio,
                        )
                    }
                } catch (e: Jev.Failure) {
                    // failure returns Nothing, so answer keeps the type of Jev.ask's result and
                    // this branch never yields a value.
                    failure(e)
                }

                // Reached only after Jev answered, so a failed Jev call never runs any action.
                val actions = JevActions.run(
                    app = app,
                    agentId = agent.id,
                    agentName = agent.name,
                    schema = answer.actionsSchema,
                    actions = answer.actions,
                )
                // Counts returned entries whose ran flag is true; three entries with two ran give
                // "2 action(s) ran".
                message = "${agent.name} asked Jev ${questions.length()} question(s); " +
                    "${(0 until actions.length()).count { actions.getJSONObject(it).optBoolean("ran") }} action(s) ran"
                // Summary data carries model, token count and cost, but not the state or the
                // answers.
                data = JSONObject()
                    .put("model", answer.model)
                    .put("input_tokens", answer.inputTokens)
                    .put("cost_usd", answer.costUsd)
                // A blank schema from Jev is reported as sylatro-actions/1.
                Reply.Json(
                    JSONObject()
                        .put("model", answer.model)
                        .put("answers", answer.answers)
                        .put("usage", JSONObject().put("input_tokens", answer.inputTokens))
                        .put("cost_usd", answer.costUsd)
                        .put("elapsed_ms", answer.elapsedMs)
                        .put("actions_schema",
                            answer.actionsSchema
                                .ifBlank { "sylatro-actions/1" })
                        .put("actions", actions)
                        .put("skipped", answer.skipped)
                )
            }
        }
    }

    /** Turns a Jev failure reason into a catalog error; never returns. */
    private fun failure(e: Jev.Failure): Nothing {
        // A missing status becomes 0 and is then reported as null, so backend_http is present only
        // for a positive status: 503 stays 503, while null or 0 both give null.
        val http = e.http ?: 0
        val detail = mapOf(
            "reason" to e.reason,
            "service" to "jev",
            "backend_http" to http.takeIf { it > 0 },
        )
        // Each reason maps to one catalog code. Rate-limit and spend-cap errors add a fixed
        // retry_after_s of 3600, and only the fallback branch passes on the failure's retryable
        // flag.
        throw when (e.reason) {
            "rate_limited", "spend_cap" -> ErrorCatalog.error(
                "rate_limited", e.message ?: "Over the Jev limit.",
                detail + ("retry_after_s" to 3600))
            // The caller's mistake: reported as an invalid parameter.
            "header_not_allowed", "invalid_actions",
            "images_off", "invalid_parameter", "invalid_json",
            "jev_rejected", "payload_too_large" -> ErrorCatalog.error(
                "invalid_parameter", e.message ?: "Jev refused the request.", detail)
            // Jev itself failed: malformed answer, timeout, busy or unreachable.
            "jev_busy", "jev_malformed", "jev_timeout", "jev_unreachable" -> ErrorCatalog.error(
                "upstream_failed", e.message ?: "Jev failed.", detail)
            // Any other failure: the team backend can't serve this request.
            else -> ErrorCatalog.error(
                "team_unavailable",
                e.message ?: "The Sylatro team backend can't be reached.",
                detail + ("retryable" to e.retryable),
            )
        }
    }

    /**
     * Holds the endpoint description used both for listing and for routing. privateFields marks
     * state, and maxBody caps the request body.
     */
    companion object {
        /**
         * maxBody 524288 is 512 × 1024, the "about 512 KB" limit quoted for state.
         */
        val JUDGMENT = EndpointSpec(
            "POST", "/judgment", "judgment",
            summary = "Ask Jev typed questions about text/JSON, or Clef about one retained sound/wake-word clip (audio is sent to the decision backend); run matching conditional actions",
            errors = listOf("invalid_parameter", "rate_limited", "upstream_failed",
                "team_unavailable", "payload_too_large"),
            body = listOf(
                Param("model", "string", "jev (default, text/JSON) or clef (can classify retained audio)",
                    enum = listOf("jev", "clef")),
                Param("audio_clip_id", "string", "With model clef: one retained clip id from sound.heard or listen.heard; needs its enabled sound/wake-word grant. Sends the clip to Clef; no new recording or local sound-model download."),
                Param("state", "string|object|array",
                    "What the questions are about: text or JSON, up to about 512 KB. Text/JSON context; use model clef plus audio_clip_id to classify a retained audio clip", required = true),
                Param("questions", "object",
                    "1-50 typed questions, {id: {type: choice|noul|..., instructions, criteria?}}, as https://docs.typesafe.ai/primitives", required = true),
                Param("actions", "array",
                    "Up to 10 rules, sylatro-actions/1: {id, when: condition or 1-5 conditions (all must hold), do: action}. "
                        + "Condition: {answer, choice, min_confidence?} or {answer, min?, max?} for a probability. "
                        + "Action: {type: notice, title, text?} (a card from you), {type: speak, text} or {type: log, message}; plain text only, no links"),
            ),
            example = "POST /v1/judgment " +
                "{\"state\":{\"battery_percent\":12,\"charging\":false}," +
                "\"questions\":{\"charge\":{\"type\":\"choice\"," +
                "\"instructions\":\"Should the owner plug in before a two-hour call?\"," +
                "\"criteria\":{\"yes\":\"Plug in first\",\"no\":\"Fine as it is\"}}}," +
                "\"actions\":[{\"id\":\"plug_in\"," +
                "\"when\":{\"answer\":\"charge\",\"choice\":\"yes\",\"min_confidence\":0.8}," +
                "\"do\":{\"type\":\"notice\",\"title\":\"Plug in before your call\"," +
                "\"text\":\"Battery is at 12%.\"}}]}",
            returns = "model, answers {id: {type, choice+confidence | noul}}, " +
                "usage, cost_usd, elapsed_ms, actions_schema " +
                "(sylatro-actions/1), actions [{id, type, reason, ran, error?}] " +
                "(only rules whose conditions held), skipped [{id, reason}]. " +
                "When Jev fails you get an error and no action runs",
            privateFields = setOf("state"),
            maxBody = 524288,
        )
    }
}
