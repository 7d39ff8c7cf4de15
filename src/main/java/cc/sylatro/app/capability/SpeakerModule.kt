package cc.sylatro.app.capability

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.core.SafeHttp
import cc.sylatro.app.outbound.Outbound
import io.ktor.server.routing.Route
import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Speaker: play audio or read text aloud through the phone's speaker.
 *
 * This module wires the endpoints, validates input and builds the replies.
 * Queueing and playback live in SpeakerQueue, the fetching of audio URLs
 * in SafeHttp, pure rules in SpeakerRules.
 */
class SpeakerModule(app: BridgeApp) : Capability(app) {
    override val id = "speaker"
    override val titleRes = R.string.cap_speaker
    override val descriptionRes = R.string.cap_speaker_desc
    override val group = "talk"
    override val switchKey = "speaker"
    override val endpoints = listOf(
        Endpoints.SPEAKER_PLAY, Endpoints.SPEAKER_SAY,
        Endpoints.SPEAKER_STATUS, Endpoints.SPEAKER_STOP,
    )

    override fun blockedReason(): String? {
        // A non-null string marks the capability unusable; null means usable.
        return if (!app.captureNotificationsOn()) "notifications_off" else null
    }

    override fun details(): JSONObject =
        JSONObject().put("volume_ceiling_percent", app.settings.speakerCeiling)
            .put("queue_per_agent", SpeakerQueue.QUEUE_PER_AGENT).put("plays_per_hour", SpeakerQueue.PLAYS_PER_HOUR)

    /** Validation shared by play and say: the replace mode, the tour
     * anchor, the urgent flag and, when asked, the per-agent budget
     * charge. The charge comes last, so an invalid body isn't charged. */
    private fun common(req: Req, charge: Boolean): Triple<String, String?, Boolean> {
        // A missing or non-string replace falls back to after_current before it is checked against
        // SpeakerRules.REPLACE.
        val replace = req.arg("replace") as? String ?: "after_current"
        if (replace !in SpeakerRules.REPLACE)
            throw ErrorCatalog.error("invalid_parameter",
                "replace must be after_current, now or queue.")
        // A blank tour_id counts as no tour at all.
        val tourId = (req.arg("tour_id") as? String)?.takeIf { it.isNotBlank() }
        if (tourId != null) {
            val tour = app.tours.current()
            // A missing tour, another tour id or a tour owned by another agent all give the same
            // not_found error.
            if (tour == null || tour.id != tourId || tour.agentId != req.agent!!.id)
                throw ErrorCatalog.error("not_found", "No running tour $tourId of yours.")
        }
        // Accepts a JSON boolean or the string "true"; "false", absent or any other value gives
        // false.
        val urgent = req.arg("urgent") as? Boolean ?: (req.arg("urgent") == "true")
        if (charge) app.speaker.admit(req.agent!!.id, replace)
        return Triple(replace, tourId, urgent)
    }

    /**
     * The status text comes from the queue position and whether the speaker is currently quiet.
     */
    private fun reply(item: SpeakerQueue.Item, pos: Int) =
        Reply.Json(JSONObject().put("play_id", item.id).put("position", pos)
            .put("status", SpeakerRules.replyStatus(pos, app.speaker.quiet())))

    override fun Route.install(api: ApiServer) {
        with(api) {
            // The first lambda admits the agent with params["replace"], so the handler below calls
            // common with charge = false and play is charged once.
            endpoint(Endpoints.SPEAKER_PLAY, { params, agent ->
                requireUsable(); api.app.speaker.admit(agent!!.id, params["replace"])
            }) { req ->
                requireUsable()
                val (replace, tourId, urgent) = common(req, charge = false)
                val agent = req.agent!!
                // Both are declared outside the try so the finally block can remove a file made
                // before enqueue failed.
                var file: File? = null
                var enqueued = false
                try {
                    val raw = req.header("Content-Type") ?: ""
                    // A raw body without a Content-Type becomes "" and is rejected like any
                    // non-audio type.
                    if (req.hasRawFile() && !raw.startsWith("audio/"))
                        throw ErrorCatalog.error("invalid_parameter",
                            "Send audio/* bytes as the body, or a JSON {\"url\"}.")
                    val upload = req.takeRawFile()
                    if (upload == null) {
                        // URL form: fetch the audio from a public address.
                        val url = req.body.optString("url", "")
                        if (!SpeakerRules.urlAllowed(url))
                            throw ErrorCatalog.error("invalid_parameter",
                                "url must be a public https:// address (or send audio/* bytes as the body).")
                        // From here on the request params hold only the URL's host, not its path
                        // or query.
                        req.params.put("url", URI(url).host)
                        file = api.app.speaker.newFile("audio")
                        fetchPublic(url, file)
                    } else {
                        // "audio/mpeg; codecs=x" gives "mpeg", and "audio/x-wav" gives "xwav";
                        // only letters and digits are kept, at most 8, and an empty result becomes
                        // "bin".
                        val ext = raw.substringAfter('/').substringBefore(';')
                            .filter { it.isLetterOrDigit() }.take(8).ifEmpty { "bin" }
                        file = api.app.speaker.newFile(ext)
                        try {
                            // Rename moves the upload; if it fails the bytes are copied instead.
                            // The delete in finally removes whatever upload path is left either
                            // way.
                            if (!upload.renameTo(file)) upload.copyTo(file, overwrite = true)
                        } finally {
                            upload.delete()
                        }
                    }
                    // The id is the first 12 characters of a random UUID, so it keeps one hyphen,
                    // as in "3f2a9c1e-7b4d". The caption is optional and capped at 500 characters.
                    val item = SpeakerQueue.Item(
                        id = UUID.randomUUID().toString().take(12),
                        agentId = agent.id, agent = agent.name, file = file,
                        caption = (req.arg("text") as? String)?.take(500),
                        tourId = tourId, urgent = urgent)
                    val pos = api.app.speaker.enqueue(item, replace)
                    // Set right after enqueue succeeds: from then on the queue holds the file, so
                    // a later failure in narrated or reply leaves it in place.
                    enqueued = true
                    if (tourId != null) api.app.tours.narrated(tourId, item.caption)
                    req.message = "${agent.name} sent audio to play"
                    reply(item, pos)
                } finally {
                    if (!enqueued) file?.delete()  // drop the audio file unless it was queued
                }
            }

            endpoint(Endpoints.SPEAKER_SAY) { req ->
                requireUsable()
                val (replace, tourId, urgent) = common(req, charge = true)
                val agent = req.agent!!
                val text = req.body.optString("text", "").trim()
                // Trimming comes first, so text made only of whitespace is rejected as empty.
                if (text.isEmpty() || text.length > 4000)
                    throw ErrorCatalog.error("invalid_parameter", "text must be 1 to 4000 characters.")
                val rate = req.body.optDouble("rate", 1.0).toFloat()
                // Both bounds are inclusive, and a missing rate defaults to 1.0.
                if (rate !in 0.5f..2.0f) throw ErrorCatalog.error("invalid_parameter", "rate must be 0.5 to 2.")
                val pitch = req.body.optDouble("pitch", 1.0).toFloat()
                if (pitch !in 0.5f..2.0f) throw ErrorCatalog.error("invalid_parameter", "pitch must be 0.5 to 2.")
                val file = api.app.speaker.newFile("wav")
                var enqueued = false
                try {
                    // Render the speech to a file before queueing it.
                    if (!api.app.speaker.tts.synth(text, file,
                            req.body.optString("language", "").ifEmpty { null }, rate, pitch))
                        throw ErrorCatalog.error("internal_error",
                            "The phone's text-to-speech didn't produce audio.")
                    val item = SpeakerQueue.Item(
                        id = UUID.randomUUID().toString().take(12),
                        agentId = agent.id, agent = agent.name, file = file,
                        caption = text.take(500), tourId = tourId, urgent = urgent,
                        ephemeral = true)
                    val pos = api.app.speaker.enqueue(item, replace)
                    enqueued = true
                    if (tourId != null) api.app.tours.narrated(tourId, text)
                    req.message = "${agent.name} sent speech to read aloud"
                    reply(item, pos)
                } finally { if (!enqueued) file.delete() }
            }

            endpoint(Endpoints.SPEAKER_STATUS) { req ->
                val agent = req.agent!!
                // The agent id goes to SpeakerRules.status together with the current item, the
                // queued items, the quiet flag and the paused state, and that call builds the
                // JSON.
                Reply.Json(SpeakerRules.status(agent.id,
                    api.app.speaker.current?.let(::entryOf),
                    api.app.speaker.queued().map(::entryOf),
                    api.app.speaker.quiet(), api.app.speaker.paused))
            }

            endpoint(Endpoints.SPEAKER_STOP) { req ->
                val agent = req.agent!!
                // The stop is scoped to the calling agent's id.
                api.app.speaker.stop(agent.id)
                Reply.Json(JSONObject().put("stopped", true))
            }
        }
    }

    /**
     * The entry carries the id, agent id, agent name and caption, but not the file.
     */
    private fun entryOf(item: SpeakerQueue.Item) = SpeakerRules.Entry(
        item.id, item.agentId, item.agent, item.caption)

    /**
     * Writes the response body straight into out and throws an ErrorCatalog error on failure,
     * deleting out on each error path first.
     */
    private suspend fun fetchPublic(url: String, out: File) {
        withContext(Dispatchers.IO) {
            try {
                Outbound.hinted(Outbound.Hint("Agent's audio URL",
                    "Fetch audio the agent asked the phone to play")) {
                    // 60 s timeout, 25 MB cap
                    SafeHttp.get(url, SafeHttp.Policy.PUBLIC, 60_000L, 25L * 1024 * 1024,
                        headers = mapOf("User-Agent" to "Sylatro/${appVersion(app)} (Android)"),
                        maxRedirects = 3, out = out)
                }
            } catch (e: SafeHttp.Failure) {
                // A partly written file is removed before the failure reason is mapped to an API
                // error.
                out.delete()
                // Only TOO_LARGE maps to payload_too_large; timeouts and every other reason are
                // reported as invalid_parameter.
                throw when (e.reason) {
                    SafeHttp.Reason.TOO_LARGE -> ErrorCatalog.error("payload_too_large", "Audio is limited to 25 MB.")
                    SafeHttp.Reason.TIMEOUT -> ErrorCatalog.error("invalid_parameter", "The audio URL took longer than 60 seconds.")
                    else -> ErrorCatalog.error("invalid_parameter", "Can't fetch the audio URL: ${e.message}")
                }
            }.let { if (it.status != 200) {
                // Any status other than 200, such as 204 or 206, also discards the file and
                // rejects the URL.
                out.delete()
                throw ErrorCatalog.error("invalid_parameter", "The audio URL answered HTTP ${it.status}.")
            } }
        }
    }
}
