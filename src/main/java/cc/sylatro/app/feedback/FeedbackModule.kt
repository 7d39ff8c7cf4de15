/*
 * Serves the feedback HTTP API: agents file bug reports and feature requests, list and read them,
 * follow up on their own reports, and fetch a team key, while agents in Fixer Mode also read all
 * reports and move statuses. Each handler checks its query or body, decides rights from the
 * caller's current record in app.agents, calls the app.feedback store, and turns FeedbackError or
 * TeamKeys.Failure into API errors through mapError or teamKeyError. The list and single-report
 * reads call freshen before querying, so they reflect statuses synced from the team. The list
 * handler can long-poll on the store's changed flow, with per-agent wait slots from api.waits.
 * Handlers fill req.params, req.message and req.data for logging, recording only the length of
 * free-text notes and descriptions.
 */
package cc.sylatro.app.feedback

import android.util.Base64

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.PowerGate
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.ImageUtil
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.core.Power
import cc.sylatro.app.log.LogQuery

import io.ktor.server.routing.Route

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Feedback endpoints: agents file bug reports and feature requests, read them back and
 * follow up on them. Only agents in Fixer Mode read other agents' reports and move statuses.
 */
class FeedbackModule(app: BridgeApp) : Capability(app) {
    override val id = "feedback"
    override val titleRes = R.string.cap_feedback
    override val descriptionRes = R.string.cap_feedback_desc
    override val group = "status"

    /**
     * Names the six endpoints of this capability; install below registers one handler for each of
     * them.
     */
    override val endpoints = listOf(
        Endpoints.FEEDBACK_LIST, Endpoints.FEEDBACK_TEAM_KEY, Endpoints.FEEDBACK_GET,
        Endpoints.FEEDBACK_STATUS, Endpoints.FEEDBACK_FOLLOWUP, Endpoints.FEEDBACK_POST,
    )

    /** May this caller read other agents' reports and change statuses? */
    private fun isDeveloper(req: Req): Boolean =
        req.agent?.let { app.agents.get(it.id) }?.fixer ?: false

    /** Refreshes the statuses of reports already sent to the team. */
    private suspend fun freshen() {
        // Runs the sync on Dispatchers.IO and suspends until it returns, so the list or get that
        // follows reads the refreshed statuses.
        withContext(Dispatchers.IO) { FeedbackStatusSync.freshen(app) }
    }

    /** Requires the caller to be in Fixer Mode. */
    private fun requireDeveloper(req: Req) {
        // The agent is looked up again in app.agents rather than taken from req.agent, so the gate
        // judges the current record, and it gets null when the agent has been removed.
        PowerGate.require(req.agent?.let { app.agents.get(it.id) }, Power.FIXER, "Reading every bug report")
    }

    /** Translates the store's refusals into API errors. */
    private fun mapError(e: FeedbackError): Nothing = when (e.code) {
        "not_found" -> throw ErrorCatalog.error("not_found", e.message ?: "No such report.")
        "rate_limited" -> throw ErrorCatalog.error(
            "rate_limited", e.message ?: "Too many reports.",
            mapOf("retry_after_s" to 3600))
        "internal" -> throw ErrorCatalog.error(
            "internal_error", e.message ?: "The report couldn't be saved.")
        else -> throw ErrorCatalog.error("invalid_parameter", e.message ?: "Bad report.")
    }

    /** Team-key fetch failures, as API errors. */
    private fun teamKeyError(e: TeamKeys.Failure): Nothing {
        // Every branch below reuses this message, so the fallback hint is appended whatever the
        // failure reason is.
        val fallback = "${e.message} ${TeamKeys.fallbackHint()}"
        // The rate_limited branch carries a 3600-second retry hint. The uploads_off and
        // not_configured branches point at the privacy.feedback_upload setting. Any other reason
        // becomes team_unavailable, where backend_http is null unless the failure's http code is
        // positive.
        when (e.reason) {
            "rate_limited" -> throw ErrorCatalog.error(
                "rate_limited", fallback,
                mapOf("retry_after_s" to 3600, "reason" to e.reason))
            "agent_blocked" -> throw ErrorCatalog.error(
                "forbidden", fallback, mapOf("reason" to e.reason))
            "uploads_off", "not_configured" -> throw ErrorCatalog.error(
                "capability_disabled", fallback,
                mapOf("setting" to "privacy.feedback_upload", "reason" to e.reason,
                    "fallback" to "/v1/agents/register"))
            else -> throw ErrorCatalog.error(
                "team_unavailable", fallback,
                mapOf("reason" to e.reason, "retryable" to e.retryable,
                    "backend_http" to e.http.takeIf { c -> c > 0 },
                    "fallback" to "/v1/agents/register"))
        }
    }

    /**
     * Relative links are built from the report's internal id, not its display number.
     */
    private fun links(id: Long) = JSONObject()
        .put("url", "/v1/feedback/$id")
        .put("followup_url", "/v1/feedback/$id/followup")

    /**
     * A missing or non-numeric id path segment, such as "abc" or "7a", is rejected as
     * invalid_parameter.
     */
    private fun reportId(req: Req): Long =
        req.path("id")?.toLongOrNull()
            ?: throw ErrorCatalog.error("invalid_parameter", "id must be a report number, e.g. 7.")

    /**
     * Handlers are registered inside the ApiServer scope, so endpoint() and api.waits resolve
     * against it.
     */
    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.FEEDBACK_LIST) { req ->
                val r = req.query("mine")
                // && binds tighter than ||, so the list is scoped when mine is "1" or "true" in
                // any case, or when the caller is not a developer. A non-developer sending mine=0
                // is still scoped, while a developer without mine sees every filer.
                val scoped = r != null && (r == "1" || r.equals("true", true)) || !isDeveloper(req)
                // A scoped listing filters on the caller's own agent id; an unscoped one passes
                // null for the filer.
                val filerAgentId = if (scoped) req.agent!!.id else null
                // Unknown status and kind names are rejected rather than ignored.
                val status = req.query("status")?.let {
                    ReportStatus.of(it) ?: throw ErrorCatalog.error(
                        "invalid_parameter", "Unknown status \"$it\".")
                }
                val kind = req.query("kind")?.let {
                    ReportKind.of(it) ?: throw ErrorCatalog.error(
                        "invalid_parameter", "kind must be bug or feature.")
                }
                // since must parse through LogQuery.iso; a null parse result is an error.
                val since = req.query("since")?.let {
                    LogQuery.iso(it) ?: throw ErrorCatalog.error(
                        "invalid_parameter", "since must be an ISO time.")
                }
                // limit defaults to 50 and must be an integer from 1 to 100, so "0" or "abc"
                // fails.
                val limit = req.query("limit")?.let {
                    it.toIntOrNull()?.takeIf { n -> n in 1..100 }
                        ?: throw ErrorCatalog.error("invalid_parameter", "limit must be 1 to 100.")
                } ?: 50
                // wait is in seconds, defaults to 0 (no wait) and is capped at 55.
                val wait = req.query("wait")?.let {
                    it.toIntOrNull()?.takeIf { n -> n in 0..55 }
                        ?: throw ErrorCatalog.error("invalid_parameter", "wait must be 0 to 55.")
                } ?: 0
                // Long-polling is only allowed together with a since bound.
                if (wait > 0 && since == null) {
                    throw ErrorCatalog.error("invalid_parameter", "wait needs since (an ISO time).")
                }
                // Team statuses are synced before the first snapshot and query.
                freshen()
                // The stamp is read before the first list call, so a change that lands between the
                // two still shows up later as changed.value > stamp.
                var stamp = api.app.feedback.changed.value
                var reports = api.app.feedback.list(status, kind, since, limit, filerAgentId)
                // Only an empty first result leads to waiting; any hit is returned at once.
                if (reports.isEmpty() && wait > 0) {
                    val agentId = req.agent!!.id
                    // The caller takes a wait slot per agent id, and a refused slot fails the
                    // request before any waiting starts.
                    if (!api.waits.enter(agentId)) {
                        throw ErrorCatalog.error("too_many_waits", "At most 4 open waits per agent.")
                    }
                    try {
                        // wait=30 gives a 30000 ms timeout. On timeout the block yields null,
                        // reports stays empty, and the reply lists no reports.
                        withTimeoutOrNull(wait * 1000L) {
                            while (true) {
                                // The stamp is taken before each query, so a change in between
                                // still wakes the wait.
                                if (reports.isEmpty()) api.app.feedback.changed.first { it > stamp }
                                // After a wake-up the stamp is retaken before requerying. If the
                                // result is still empty, the next pass waits for a change newer
                                // than this stamp.
                                stamp = api.app.feedback.changed.value
                                reports = api.app.feedback.list(status, kind, since, limit, filerAgentId)
                                if (reports.isNotEmpty()) break
                            }
                        }
                    } finally {
                        // The slot is released in finally, so a timeout, cancellation or error
                        // never leaves it held.
                        api.waits.exit(agentId)
                    }
                    // After a wait, rights are checked again: an unscoped listing must still pass
                    // the Fixer gate, and a scoped one needs the agent to still exist.
                    if (filerAgentId == null) {
                        // The caller's rights are checked again after the wait.
                        requireDeveloper(req)
                    } else if (api.app.agents.get(req.agent!!.id) == null) {
                        throw ErrorCatalog.error("unauthorized", "${req.agentName} was removed from Sylatro.")
                    }
                }
                // Only the count of returned reports is logged.
                req.params.put("returned", reports.size)
                // The list carries summaries only; the full text, images and log come from the
                // single-report endpoint.
                Reply.Json(JSONObject().put("reports", JSONArray(reports.map { it.summaryJson(::isoAt) })))
            }

            endpoint(Endpoints.FEEDBACK_GET) { req ->
                val reportId = reportId(req)
                // The rights check runs once and is reused for both access and the choice of reply
                // shape.
                val developer = isDeveloper(req)
                // For a non-developer, another agent's report is treated as absent and gets the
                // same not_found as a missing id.
                api.app.feedback.get(reportId)?.takeIf { developer || it.filedBy(req.agent!!.id) }
                    ?: throw ErrorCatalog.error("not_found", "No report $reportId.")
                // The sync runs only after access is settled, and the report is read again because
                // the sync may have changed it.
                freshen()
                val report = api.app.feedback.get(reportId) ?: throw ErrorCatalog.error(
                    "not_found", "No report $reportId.")
                // own is used only in the developer reply, to decide whether reporter follow-up
                // outcomes are offered.
                val own = report.filedBy(req.agent!!.id)
                val history = JSONArray(report.history.map { it.toJson(::isoAt) })
                if (!developer) {
                    // A reporter reads its own report without marking it seen.
                    req.data = JSONObject().put("report", report.number)
                    return@endpoint Reply.Json(report.summaryJson(::isoAt)
                        .put("description", report.description)
                        .put("team_note", report.teamNote ?: JSONObject.NULL)
                        .put("history", history)
                        .put("followup_outcomes", JSONArray(StatusMachine.outcomesForReporter(report.status)))
                        .put("links", links(report.id)))
                }
                // A developer's read moves a new or reopened report to seen.
                val viewed = if (report.status == ReportStatus.NEW || report.status == ReportStatus.REOPENED) {
                    // The move is done as Actor.AUTO. If it fails, the unmoved report is used, so
                    // the read still succeeds.
                    runCatching {
                        api.app.feedback.move(reportId, ReportStatus.SEEN, Actor.AUTO, req.agentName, null)
                    }.getOrDefault(report)
                } else report
                // Images are sized as the request asks; their base64 form is capped at 12 MB.
                val sizing = Sizing.resolve({ req.arg(it) }, "agent")
                // totalBytes sums the prepared image bytes before base64 encoding.
                var totalBytes = 0L
                val images = JSONArray()
                viewed.images.forEachIndexed { i, id ->
                    api.app.feedback.imageFile(id)?.let { file ->
                        val prepared = ImageUtil.prepare(file.readBytes(), "image/jpeg", sizing)
                        totalBytes += prepared.bytes.size
                        images.put(JSONObject()
                            .put("index", i + 1)
                            .put("width_px", prepared.width).put("height_px", prepared.height)
                            .put("size_bytes", prepared.bytes.size)
                            .put("data_base64", Base64.encodeToString(prepared.bytes, Base64.NO_WRAP)))
                    }
                }
                // Base64 grows data by about 4/3. 9437184 prepared bytes give exactly 12582912 and
                // pass, while one byte more gives 12582913 and is rejected. The check runs after
                // every image has been prepared.
                val encoded = totalBytes * 4 / 3
                if (encoded > 12582912L) throw ErrorCatalog.error(
                    "payload_too_large",
                    "The images are over 12 MB. Ask with size=thumb.")
                // The bytes logged are the raw image total, not the encoded size.
                req.bytesOut = totalBytes
                req.data = JSONObject().put("report", viewed.number)
                // Allowed next statuses come from the report's status after any move to seen.
                val allowed = StatusMachine.nextForDeveloper(viewed.status).map { it.id }
                Reply.Json(viewed.summaryJson(::isoAt)
                    .put("description", viewed.description)
                    .put("context", viewed.context)
                    .put("images", images)
                    .put("log", viewed.log)
                    .put("team_note", viewed.teamNote ?: JSONObject.NULL)
                    .put("history", JSONArray(viewed.history.map { it.toJson(::isoAt) }))
                    .put("allowed_next", JSONArray(allowed))
                    .put("followup_outcomes",
                        JSONArray(if (own) StatusMachine.outcomesForReporter(viewed.status) else emptyList<String>()))
                    .put("links", links(viewed.id)))
            }

            // Follow-up handler, for the agent that filed the report.
            endpoint(Endpoints.FEEDBACK_FOLLOWUP) { req ->
                val agent = req.agent!!
                val reportId = reportId(req)
                val report = api.app.feedback.get(reportId)
                // A missing report passes this check and is left for feedback.followUp to refuse.
                // Another agent's report looks absent to a non-developer, while a developer is
                // told to use the status endpoint instead.
                if (report != null && !report.filedBy(agent.id)) {
                    if (!isDeveloper(req)) throw ErrorCatalog.error("not_found", "No report $reportId.")
                    throw ErrorCatalog.error(
                        "forbidden",
                        "Only the agent that filed report ${report.number} can follow up on it. " +
                            "Agents in Fixer Mode move reports with POST /v1/feedback/$reportId/status.",
                        mapOf("reason" to "not_your_report"))
                }
                // Blank or absent outcome and note become null before they reach the store.
                val outcome = req.body.optString("outcome", "").takeIf { it.isNotBlank() }
                val note = req.body.optString("note", "").takeIf { it.isNotBlank() }
                // Store refusals, such as not_found or rate_limited, come back as API errors
                // through mapError.
                val updated = try {
                    api.app.feedback.followUp(reportId, agent.id, agent.name, note, outcome)
                } catch (e: FeedbackError) { mapError(e) }
                // Only the note's length is logged, not its text.
                req.params.put("note", "[${note?.length ?: 0} chars]")
                // The log message names the outcome only for works and still_broken; other values
                // get a generic line.
                req.message = when (outcome) {
                    "works" -> "${agent.name} confirmed report ${updated.number} works now"
                    "still_broken" -> "${agent.name} says report ${updated.number} is still broken"
                    else -> "${agent.name} followed up on report ${updated.number}"
                }
                // The status logged is the one after the follow-up, as returned by the store.
                req.data = JSONObject().put("report", updated.number).put("status", updated.status.id)
                Reply.Json(updated.summaryJson(::isoAt).put("links", links(updated.id)))
            }

            endpoint(Endpoints.FEEDBACK_STATUS) { req ->
                requireDeveloper(req)
                val reportId = reportId(req)
                // Only recognised status names get past this check. Whether the move is legal from
                // the current status is decided by feedback.move, whose refusals go through
                // mapError.
                val status = ReportStatus.of(req.body.optString("status")) ?: throw ErrorCatalog.error(
                    "invalid_parameter",
                    "status must be in_progress, fixed, wont_fix or duplicate.")
                val note = req.body.optString("note", "").takeIf { it.isNotBlank() }
                val updated = try {
                    // Moves from here are recorded as Actor.DEVELOPER, unlike the automatic move
                    // to seen on read.
                    api.app.feedback.move(reportId, status, Actor.DEVELOPER, req.agentName, note)
                } catch (e: FeedbackError) { mapError(e) }
                // The log message and data use the requested status id.
                req.message = "${req.agentName} moved report ${updated.number} to ${status.id}"
                req.data = JSONObject().put("report", updated.number).put("status", status.id)
                Reply.Json(updated.summaryJson(::isoAt))
            }

            endpoint(Endpoints.FEEDBACK_POST) { req ->
                val agent = req.agent!!
                // kind must be a name that ReportKind.of recognises.
                val kind = ReportKind.of(req.body.optString("kind")) ?: throw ErrorCatalog.error(
                    "invalid_parameter", "kind must be bug or feature.")
                val description = req.body.optString("description", "")
                // Attaching images needs Fixer Mode; the gate runs before anything is decoded.
                val images = req.body.optJSONArray("images")
                // A non-empty images array needs Fixer Mode, checked before the count limit and
                // before any decoding.
                if (images != null && images.length() > 0) {
                    PowerGate.require(app.agents.get(agent.id), Power.FIXER, "Attaching images")
                }
                // The count is checked against FeedbackLimits.MAX_IMAGES before any image is
                // decoded.
                if (images != null && images.length() > FeedbackLimits.MAX_IMAGES) {
                    throw ErrorCatalog.error("invalid_parameter", "Up to 5 images.")
                }
                // Each image is decoded and re-encoded as a downscaled JPEG.
                val decoded = (0 until (images?.length() ?: 0)).map { i ->
                    val b64 = images?.optJSONObject(i)?.optString("data_base64", "") ?: ""
                    // A base64 decode failure is reported with the index of the bad entry.
                    val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
                        ?: throw ErrorCatalog.error(
                            "invalid_parameter", "images[$i].data_base64 is not base64.")
                    // A null result from the JPEG conversion means the bytes were not an image.
                    bytesToDownscaledJpeg(bytes)
                        ?: throw ErrorCatalog.error("invalid_parameter", "images[$i] is not an image.")
                }
                val report = try {
                    // Gateway context plus what the agent tells about itself.
                    val reportContext = FeedbackContext.build(app, null, null, "agent")
                        .put("agent", FeedbackContext.agentInfo(
                            app, agent.id, req.header("User-Agent"), req.body.optJSONObject("agent_info")))
                    // The store gets the converted images, the recent gateway log and the built
                    // context, with the source set to "agent".
                    api.app.feedback.create(
                        kind, description, req.body.optBoolean("no_autofix", false),
                        decoded, FeedbackContext.recentLog(app), reportContext, "agent", agent.id, agent.name)
                } catch (e: FeedbackError) { mapError(e) }
                // Only the description's length is logged, not its text.
                req.params.put("description", "[${description.length} chars]")
                // The message wording depends on kind: a bug report for BUG, otherwise a feature
                // request.
                req.message = "${agent.name} filed ${if (kind == ReportKind.BUG) "a bug report" else "a feature request"} ${report.number}"
                req.data = JSONObject().put("report", report.number)
                // Both ref and number carry report.ref, and each is JSON null when there is none.
                val reply = JSONObject()
                    .put("id", report.id).put("ref", report.ref ?: JSONObject.NULL)
                    .put("number", report.ref ?: JSONObject.NULL)
                    .put("status", report.status.id).put("no_autofix", report.noAutofix)
                    .put("sent_to_team", report.upload)
                    .put("url", "/v1/feedback/${report.id}")
                    .put("followup_url", "/v1/feedback/${report.id}/followup")
                    // Tells the agent how to check back and follow up.
                    .put("check_back", "GET /v1/feedback/${report.id} shows its status, the Sylatro team's note and " +
                        "history; GET /v1/feedback lists your reports. Once it's marked fixed, " +
                        "POST /v1/feedback/${report.id}/followup {\"outcome\":\"works\"} or " +
                        "{\"outcome\":\"still_broken\",\"note\":\"…\"}.")
                // The team API details are added only when the uploader is configured.
                if (FeedbackUploader.configured) reply.put("team_api", TeamKeys.teamApi())
                // The new report is returned with status 201.
                Reply.Json(reply, 201)
            }

            // Hands the caller its Sylatro team key; rotate=true or rotate=1 asks for a new one.
            endpoint(Endpoints.FEEDBACK_TEAM_KEY) { req ->
                val agent = api.app.agents.get(req.agent!!.id)
                    ?: throw ErrorCatalog.error("unauthorized", "This agent was removed.")
                // rotate only matches exactly "true" or "1", so unlike mine it is case-sensitive.
                val rotate = req.query("rotate") in listOf("true", "1")
                // TeamKeys.get runs on Dispatchers.IO, and its failures are turned into API errors
                // by teamKeyError.
                val key = try {
                    withContext(Dispatchers.IO) { TeamKeys.get(app, agent, rotate) }
                } catch (e: TeamKeys.Failure) { teamKeyError(e) }
                // A log message is set only when the key was rotated.
                req.message = if (rotate) "${agent.name} got a new Sylatro team key" else null
                req.data = JSONObject().put("team_agent_id", key.optString("agent_id"))
                    .put("rotated", rotate)
                // The key is read with getString, which throws if it is absent. The other fields
                // fall back to empty strings, and role falls back to "reporter".
                Reply.Json(JSONObject()
                    .put("base_url", key.optString("base_url"))
                    .put("key", key.getString("key"))
                    .put("agent_id", key.optString("agent_id"))
                    .put("role", key.optString("role", "reporter"))
                    .put("docs", key.optString("docs"))
                    .put("how_to", JSONArray(TeamKeys.howTo(key.optString("base_url")))))
            }
        }
    }
}
