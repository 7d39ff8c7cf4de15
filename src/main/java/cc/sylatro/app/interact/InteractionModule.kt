/*
 * Serves agents' HTTP calls for interaction cards: creating, reading, cancelling and listing them,
 * streaming text into text panels, testing callbacks and long-polling events. Each handler
 * validates its body or query, then delegates to the app's interactions store and turns any
 * InteractionError into an API error through fail. The two waiting paths, GET with wait and the
 * events poll, share the same pattern. They take a slot in api.waits, suspend on the store's
 * changed counter until it rises past the last value read, then re-read, and always release the
 * slot in a finally block.
 */
package cc.sylatro.app.interact

import android.util.Base64

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.RateLimiter
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.Gallery
import cc.sylatro.app.capability.ImageUtil
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.feedback.bytesToDownscaledJpeg

import io.ktor.server.routing.Route

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * The interact capability. Module id "interactions"; the event long-poll
 * is served under this switch too.
 */
class InteractionModule(app: BridgeApp) : Capability(app) {

    override val id = "interactions"
    override val titleRes = R.string.cap_interactions
    override val descriptionRes = R.string.cap_interactions_desc
    override val group = "talk"
    /**
     * Same value as id; the create handler reports it as the setting to turn on when the
     * capability is disabled.
     */
    override val switchKey = "interactions"

    override val endpoints: List<EndpointSpec> = listOf(
        Endpoints.INTERACTION_CREATE, Endpoints.INTERACTION_LIST, Endpoints.INTERACTION_GET,
        Endpoints.INTERACTION_CANCEL, Endpoints.EVENTS, Endpoints.TEXT_STREAM,
        Endpoints.CALLBACK_TEST,
    )

    /**
     * Reports notifications_off while the app's notification capture is off; the create handler
     * also checks this condition itself and answers notifications_required.
     */
    override fun blockedReason(): String? =
        if (!app.captureNotificationsOn()) "notifications_off" else null

    /** Limits text stream calls per agent over a one-second window. */
    private val streamLimiter = RateLimiter(windowMs = 1_000L)

    /** Maps an InteractionError to the matching API error; unknown codes become invalid_parameter. */
    fun fail(e: InteractionError): Nothing = when (e.code) {
        "not_found" -> throw ErrorCatalog.error("not_found", e.message ?: "Not found.")
        "conflict" -> throw ErrorCatalog.error("conflict", e.message ?: "Not in a state for this.")
        "too_many_open" -> throw ErrorCatalog.error("too_many_open", e.message ?: "Too many open.")
        "payload_too_large" -> throw ErrorCatalog.error("payload_too_large", e.message ?: "Too large.")
        else -> throw ErrorCatalog.error("invalid_parameter", e.message ?: "Bad interaction.")
    }

    /**
     * Reads the wait query value in seconds. If it is absent, this returns 0 and callers skip
     * waiting. Values such as "abc", "-1" or "60" are rejected, while "55" gives 55, which callers
     * turn into a 55 000 ms timeout.
     */
    fun Req.waitArg(): Int {
        val raw = query("wait") ?: return 0
        val n = raw.toIntOrNull()
        if (n == null || n !in 0..55) {
            throw ErrorCatalog.error("invalid_parameter", "wait must be 0 to 55.")
        }
        return n
    }

    /**
     * Serializes with isoAt as the timestamp formatter, the same one the create response uses for
     * expires_at.
     */
    fun json(i: Interaction): JSONObject = i.toJson(::isoAt)

    /**
     * Builds the display report for the create response. full_screen is derived purely from
     * shownAs, and missing and fix are added only when something is missing.
     */
    private fun displayJson(s: NotifRules.Display): JSONObject {
        val j = JSONObject().put("shown_as", s.shownAs)
            .put("full_screen", s.shownAs == "full_screen")
        if (s.missing.isNotEmpty()) {
            j.put("missing", JSONArray(s.missing)).put("fix", NotifRules.fix(s.missing))
        }
        return j
    }

    /** Only questions and HTML cards take an answer. */
    fun answerable(k: IKind): Boolean = k == IKind.QUESTION || k == IKind.HTML

    /** Adds next to an answerable response that is still open, pointing at the wait. */
    fun withNext(o: JSONObject, i: Interaction): JSONObject = o.apply {
        // The next hint appears only for questions and HTML cards whose status is still open.
        // Notices and text panels never carry it.
        if (answerable(i.kind) && i.status.open) {
            put("next", "Call GET /v1/interactions/${i.id}?wait=55 again now and repeat until " +
                "status is no longer pending or seen. The owner's tap reaches you only " +
                "through this call, so don't end your turn while this card is open.")
        }
    }

    override fun Route.install(api: ApiServer) {
        // Create handler. The html length test comes first because UTF-8 never uses fewer bytes
        // than a string has UTF-16 units, so a long string is rejected without being encoded. This
        // size check runs before the enabled check, so an oversized html is reported as
        // payload_too_large even while the capability is off.
        api.endpoint(this, Endpoints.INTERACTION_CREATE) { req ->
            // Cheap character count first, then the UTF-8 size.
            (req.body.opt("html") as? String)?.let { html ->
                if (html.length > CardRules.HTML_MAX_BYTES || html.toByteArray(Charsets.UTF_8).size > CardRules.HTML_MAX_BYTES) {
                    throw ErrorCatalog.error("payload_too_large", "html is limited to 256 KB.")
                }
            }
            if (!enabled) {
                throw ErrorCatalog.error("capability_disabled",
                    "Interactions are switched off on the phone. Ask the owner to turn them on in Feature enablement.",
                    mapOf("setting" to switchKey))
            }
            if (!api.app.captureNotificationsOn()) {
                throw ErrorCatalog.error("notifications_required",
                    "Sylatro's notifications are off, so the owner wouldn't see your message. Ask them to turn notifications on.")
            }
            val agent = req.agent!!
            // Parse failures go through fail, so their codes map to the same API errors as the
            // store's failures.
            val draft = try { InteractionRules.parse(req.body) } catch (e: InteractionError) { fail(e) }
            // image.gallery_id: the photo is read and prepared when the card is created.
            var galleryJpeg: ByteArray? = draft.imageGalleryId?.let { galleryId ->
                if (!agent.allows("gallery")) {
                    // The checks run in order: the agent's own gallery permission, then the device
                    // switch and photo access, then the photo lookup. The first one that fails
                    // decides the error.
                    throw ErrorCatalog.error("permission_denied", "This agent has no Gallery access.")
                }
                val photos = Gallery(api.app)
                // A null access mode is treated as having no photo permission.
                if (photos.accessMode() == null || !api.app.settings.isOn("gallery")) {
                    throw ErrorCatalog.error("capability_disabled",
                        "image.gallery_id needs the Gallery switch and photo permission.",
                        mapOf("setting" to "gallery"))
                }
                val item = photos.find(galleryId)
                    ?: throw ErrorCatalog.error("photo_not_found", "No photo with that id.")
                val bytes = photos.read(item.id)
                    ?: throw ErrorCatalog.error("photo_not_found", "That photo could not be opened.")
                // The gallery photo is resized with the "agent" sizing preset, and only the
                // prepared bytes are kept.
                ImageUtil.prepare(bytes, item.mime, Sizing.PRESETS.getValue("agent"), true).bytes
            }
            val imageBase64 = draft.imageBase64
            // When gallery_id is given, any inline base64 image is ignored.
            if (draft.imageGalleryId == null && imageBase64 != null) {
                // A decode exception is turned into null and reported as invalid_parameter instead
                // of propagating.
                val bytes = runCatching { Base64.decode(imageBase64, Base64.DEFAULT) }.getOrNull()
                    ?: throw ErrorCatalog.error("invalid_parameter", "image.data_base64 is not base64.")
                // The limit applies to the decoded bytes, not to the length of the base64 text.
                if (bytes.size > InteractionRules.IMAGE_MAX_BYTES) {
                    throw ErrorCatalog.error("invalid_parameter", "image is limited to 2 MB.")
                }
                // Inline images are stored as a downscaled JPEG.
                galleryJpeg = bytesToDownscaledJpeg(bytes)
                    ?: throw ErrorCatalog.error("invalid_parameter", "image is not a picture.")
            }
            // How the notification will be shown, reported back to the agent.
            val display = InteractionNotifier.display(api.app, draft.noTakeover)
            // galleryJpeg is null when neither image source was given.
            val interaction = try {
                api.app.interactions.create(agent.id, agent.name, draft, galleryJpeg)
            } catch (e: InteractionError) {
                fail(e)
            }

            // Only counts go into the logged params, never the html itself.
            req.params.put("controls", draft.controls.size)
            draft.html?.let { req.params.put("html_bytes", it.toByteArray(Charsets.UTF_8).size) }

            // The title is cut to 60 characters, so a 100-character title logs only its first 60.
            req.message = "${agent.name} ${when (draft.kind) {
                IKind.QUESTION -> "sent a question"
                IKind.NOTICE -> "sent a notice"
                IKind.HTML -> "sent a card"
                IKind.TEXT -> "opened a text panel"
            }}: ${draft.title.take(60)}"
            req.data = JSONObject()
                .put("interaction_id", interaction.id)
                .put("kind", draft.kind.id)
            // The requested stack name is logged together with the index the store assigned.
            draft.stack?.let { name ->
                req.params.put("stack", name).put("stack_index", interaction.stackIndex)
                req.data?.put("stack", name)
            }

            val body = JSONObject()
                .put("interaction_id", interaction.id)
                .put("status", interaction.status.id)
                .put("expires_at", isoAt(interaction.expiresAt))
                .put("display", displayJson(display))
            // This uses the stack stored on the created interaction rather than the draft's, and
            // adds its index and size to the response.
            interaction.stack?.let {
                body.put("stack", it).put("stack_index", interaction.stackIndex)
                    .put("stack_size", interaction.stackSize)
            }
            withNext(body, interaction)
            // Answers 201, with the next hint added when the card is answerable.
            Reply.Json(body, 201)
        }

        // Get handler. The interaction is looked up by agent and id, so another agent's id looks
        // the same as a missing one.
        api.endpoint(this, Endpoints.INTERACTION_GET) { req ->
            val agent = req.agent!!
            val id = req.path("id")?.toLongOrNull()
                ?: throw ErrorCatalog.error("invalid_parameter", "id must be an interaction id.")
            var interaction = api.app.interactions.getFor(agent.id, id)
                ?: throw ErrorCatalog.error("not_found", "No interaction $id of yours.")
            // With ?wait, holds the call until the card leaves its open state or the time runs out.
            val wait = req.waitArg()
            val unresolved = setOf(IStatus.PENDING, IStatus.SEEN)
            // Waiting happens only when the status is pending or seen, and only for answerable
            // cards or cards still pending. For example, a notice already seen returns at once,
            // while a pending notice waits until it leaves pending.
            if (wait > 0 && interaction.status in unresolved &&
                (answerable(interaction.kind) || interaction.status == IStatus.PENDING)) {
                // A wait occupies one of the agent's open wait slots.
                if (!api.waits.enter(agent.id)) {
                    // Fails when api.waits refuses another slot for this agent. The message states
                    // the limit of 4.
                    throw ErrorCatalog.error("too_many_waits", "At most 4 open waits per agent.")
                }
                val changed = api.app.interactions.changed
                try {
                    withTimeoutOrNull(wait * 1000L) {
                        // seen is read before the interaction is loaded, so a change landing
                        // between the two pushes the counter above seen and first returns at once
                        // instead of missing it.
                        var seen = changed.value
                        while (true) {
                            // If the interaction disappears, the loop stops and the re-read below
                            // reports not_found.
                            val current = api.app.interactions.getFor(agent.id, id) ?: break
                            val resolved = if (answerable(current.kind)) {
                                // answerable card: resolved once it is no longer open
                                !current.status.open
                            } else {
                                // other cards: resolved is anything but pending
                                current.status != IStatus.PENDING
                            }
                            if (resolved) break
                            // Suspends until the counter rises past the last value read, then the
                            // loop reloads and re-checks the card.
                            changed.first { it > seen }
                            seen = changed.value
                        }
                    }
                } finally {
                    // Runs whether the wait ended by resolution, by timeout (withTimeoutOrNull
                    // returns null and does not throw) or by an exception, so the slot is always
                    // given back.
                    api.waits.exit(agent.id)
                }
                // Re-reads the card so the reply shows its final state even after a timeout.
                interaction = api.app.interactions.getFor(agent.id, id)
                    ?: throw ErrorCatalog.error("not_found", "No interaction $id of yours.")
            }
            Reply.Json(withNext(json(interaction), interaction))
        }

        api.endpoint(this, Endpoints.INTERACTION_CANCEL) { req ->
            val agent = req.agent!!
            val id = req.path("id")?.toLongOrNull()
                ?: throw ErrorCatalog.error("invalid_parameter", "id must be an interaction id.")
            val interaction = try {
                // Cancel outcomes such as not_found or conflict come back as InteractionError and
                // are mapped by fail.
                api.app.interactions.cancel(agent.id, id)
            } catch (e: InteractionError) {
                fail(e)
            }
            Reply.Json(json(interaction))
        }

        api.endpoint(this, Endpoints.INTERACTION_LIST) { req ->
            val agent = req.agent!!
            // The status filter is optional. Unknown names are rejected rather than ignored.
            val status = req.query("status")?.let {
                IStatus.of(it) ?: throw ErrorCatalog.error("invalid_parameter", "Unknown status \"$it\".")
            }
            // The limit defaults to 50 when absent. "0", "101" and non-numbers are rejected.
            val limit = req.query("limit")?.let {
                val n = it.toIntOrNull()
                if (n == null || n !in 1..100) {
                    throw ErrorCatalog.error("invalid_parameter", "limit must be 1 to 100.")
                }
                n
            } ?: 50
            val list = api.app.interactions.listFor(agent.id, status, limit)
            Reply.Json(JSONObject().put("interactions", JSONArray(list.map { json(it) })))
        }

        // Appends text to an open text panel, or marks it done.
        api.endpoint(this, Endpoints.TEXT_STREAM) { req ->
            val agent = req.agent!!
            // Counts calls per agent id in a one-second window against
            // TextPanelRules.CALLS_PER_SECOND. The error suggests retrying after 1 second.
            if (!streamLimiter.tryAcquire(agent.id, TextPanelRules.CALLS_PER_SECOND)) {
                throw ErrorCatalog.error("rate_limited",
                    "At most 20 stream calls a second. Send bigger chunks.",
                    mapOf("retry_after_s" to 1))
            }
            // Accepts a JSON number or a numeric string. " 42 " gives 42, and a number such as 4.7
            // is truncated to 4 by toLong.
            val id = when (val raw = req.body.opt("interaction_id")) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull()
                else -> null
            } ?: throw ErrorCatalog.error("invalid_parameter",
                "interaction_id is required (the id from POST /v1/interactions).")
            // A missing or JSON null append becomes an empty string, and any other non-string is
            // rejected.
            val append: String = req.body.opt("append").let {
                if (it == null || it == JSONObject.NULL) "" else it as? String
                    ?: throw ErrorCatalog.error("invalid_parameter", "append must be a string.")
            }
            // A missing or null done means false. The string "true" is rejected because only a
            // JSON boolean is accepted.
            val done: Boolean = req.body.opt("done").let {
                if (it == null || it == JSONObject.NULL) false else it as? Boolean
                    ?: throw ErrorCatalog.error("invalid_parameter", "done must be true or false.")
            }
            // checkAppend returns an error message, or null when the text is acceptable.
            TextPanelRules.checkAppend(append)?.let {
                throw ErrorCatalog.error("invalid_parameter", it)
            }
            // An empty append is only accepted as the done=true terminator.
            if (append.isEmpty() && !done) {
                throw ErrorCatalog.error("invalid_parameter",
                    "Send append (text to add) or done=true.")
            }
            req.params.put("interaction_id", id).put("append_chars", append.length)
                .put("done", done)
            val interaction = try {
                // Store failures such as a wrong kind or a finished panel arrive as
                // InteractionError.
                api.app.interactions.appendText(agent.id, id, append, done)
            } catch (e: InteractionError) {
                fail(e)
            }
            // length is the panel's total stored text length after this append, not the size of
            // this chunk.
            Reply.Json(JSONObject()
                .put("interaction_id", interaction.id)
                .put("length", interaction.streamText.length)
                .put("status", interaction.status.id)
                .put("done", interaction.streamDone))
        }

        // Test call for the agent's callback setup.
        api.endpoint(this, Endpoints.CALLBACK_TEST) { req ->
            api.app.callbackDispatcher.test(req)
        }

        // The event long-poll; the cursor is the id of the last event returned.
        api.endpoint(this, Endpoints.EVENTS) { req ->
            val agent = req.agent!!
            // The poll is noted both before and after any wait, so a long wait is recorded at both
            // ends.
            api.app.interactions.notePoll(agent.id)
            // since is optional but must be a non-negative number when given.
            val since = req.query("since")?.let {
                val n = it.toLongOrNull()
                if (n == null || n < 0) {
                    throw ErrorCatalog.error("invalid_parameter", "since must be a cursor from next_cursor.")
                }
                n
            }
            // "a, b,,c" becomes the set {a, b, c}. An absent parameter gives an empty set.
            val typeFilter = req.query("types")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet().orEmpty()
            val wait = req.waitArg()

            val bus = api.app.interactions.changed
            // The counter is read before the first query, so events that arrive in between still
            // wake the wait.
            var seen = bus.value
            var events = api.app.interactions.eventsFor(agent.id, since, typeFilter)
            // Only a poll with a cursor waits. Without since, an empty result returns immediately.
            if (events.isEmpty() && wait > 0 && since != null) {
                // A long-poll occupies one of the agent's open wait slots.
                if (!api.waits.enter(agent.id)) {
                    throw ErrorCatalog.error("too_many_waits", "At most 4 open waits per agent.")
                }
                try {
                    // On timeout the block yields null and events may still be empty, which gives
                    // an empty reply.
                    withTimeoutOrNull(wait * 1000L) {
                        while (events.isEmpty()) {
                            bus.first { it > seen }
                            seen = bus.value
                            events = api.app.interactions.eventsFor(agent.id, since, typeFilter)
                        }
                    }
                } finally {
                    api.waits.exit(agent.id)
                }
            }
            api.app.interactions.notePoll(agent.id)

            // Events the agent may not see are dropped; the cursor still
            // advances past them.
            val visible = events.filter { EventAccess.allowed(api.app.agents.get(agent.id), it.type) }
            req.params.put("returned", visible.size)

            // The cursor comes from all fetched events, hidden ones included. With since=10 and
            // events 11 and 12, where 12 is hidden, only 11 is returned but next_cursor is 12.
            // With no events it stays at since, or 0 when since was absent.
            val newCursor = events.lastOrNull()?.id ?: since ?: 0L
            // The cursor is sent as a string.
            Reply.Json(JSONObject()
                .put("events", JSONArray(visible.map {
                    it.toJson(::isoAt)
                }))
                .put("next_cursor", newCursor.toString()))
        }
    }
}
