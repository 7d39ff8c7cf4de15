package cc.sylatro.app.interact

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cc.sylatro.app.tour.TourPrivacy
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's memory of Interact — questions, notices, their answers, and the event
 * log.
 *
 * Images are kept off the database: the JPEG is written to filesDir/interactions/<id>.jpg
 * and the filename is stored in the row.
 */
class InteractionStore(
    context: Context,
    /** Injectable clock; defaults to the system clock. */
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Opening the database here runs onCreate or onUpgrade on whichever thread builds the store.
     */
    private val db = Helper(context).writableDatabase
    private val dir = File(context.filesDir, "interactions").also { it.mkdirs() }

    /** Bumped on every change. */
    private val _changed = MutableStateFlow(0L)
    val changed: StateFlow<Long> get() = _changed

    // Change listeners, told (interaction, what happened) after a create, seen, answer,
    // finished stream or close. A failing listener is ignored.
    private val listeners = mutableListOf<(Interaction, String) -> Unit>()
    fun addListener(l: (Interaction, String) -> Unit) { synchronized(listeners) { listeners.add(l) } }
    fun removeListener(l: (Interaction, String) -> Unit) { synchronized(listeners) { listeners.remove(l) } }
    private fun tell(i: Interaction, what: String) {
        // The copy lets a listener add or remove listeners while being told.
        val snapshot = synchronized(listeners) { listeners.toList() }
        for (l in snapshot) runCatching { l(i, what) }
    }

    // --- create ---

    /**
     * Checks the draft against the open-question and notice limits, stores it, and writes
     * `imageJpeg` to disk if non-null.
     */
    @Synchronized
    fun create(agentId: String, agent: String, d: Draft, imageJpeg: ByteArray?): Interaction {
        // Overdue cards are expired first, so they no longer count as open in the limit checks.
        expireDue()
        val now = clock()
        // A stack grows at most 10 cards. Cancelled cards don't count.
        d.stack?.let { s ->
            val deck = count("agent_id = ? AND stack = ? AND status != 'cancelled'", agentId, s)
            // Cancelled cards don't count. With cards 0..9 live, the eleventh is refused.
            if (deck >= InteractionRules.STACK_MAX)
                throw InteractionError("invalid_parameter",
                    "Stack \"$s\" already has 10 cards. Use a new stack id for a new series.")
        }
        // A card joining an already-open stack doesn't count against the open-question cap.
        val joinsOpenStack = d.stack != null && count(
            "agent_id = ? AND stack = ? AND status IN ('pending','seen')", agentId, d.stack) > 0

        // openQuestionCount keys each row as 's:'+stack or, when stack is NULL ('s:'||NULL is
        // NULL), 'i:'+id. The prefixes keep a stack named "5" apart from row id 5.
        when (d.kind) {
            IKind.QUESTION, IKind.HTML -> {
                // At most 5 open questions; a stack counts as one.
                if (!joinsOpenStack && openQuestionCount(agentId) >= InteractionRules.OPEN_QUESTIONS_PER_AGENT)
                    throw InteractionError("too_many_open",
                        "You have 5 open questions (a stack counts as one). Wait for answers or cancel one.")
            }
            else -> {
                // At most 30 notices an hour.
                val hourAgo = now - 3_600_000L
                // Every status counts here, cancelled included, for anything created in the last
                // 3,600,000 ms.
                val recent = count("agent_id = ? AND kind IN ('notice','text') AND created_at > ?",
                    agentId, hourAgo.toString())
                if (recent >= InteractionRules.NOTICES_PER_HOUR) throw InteractionError("too_many_open", "At most 30 notices an hour.")
            }
        }

        // The limit checks above run outside this transaction. Only @Synchronized keeps another
        // create from slipping in between a check and the insert.
        db.beginTransaction()
        var id = -1L
        var imageFile: String? = null
        try {
            val row = ContentValues().apply {
                put("agent_id", agentId)
                put("agent", agent)
                put("kind", d.kind.id)
                put("title", d.title)
                put("text", d.text)
                put("controls_json", JSONArray(d.controls.map { it.toJson() }).toString())
                put("html", d.html)
                put("no_takeover", if (d.noTakeover) 1 else 0)
                put("priority", d.priority)
                put("speak", if (d.speak) 1 else 0)
                put("status", IStatus.PENDING.id)
                put("created_at", now)
                // expiresInS is in seconds. 600 gives now + 600,000 ms.
                put("expires_at", now + d.expiresInS * 1000)
                if (d.kind == IKind.TEXT) {
                    // A streaming panel starts with its seed text and keeps appending.
                    put("stream_text", TextPanelRules.keepTail(d.text ?: ""))
                    put("stream_done", 0)
                }
                if (d.stack != null) {
                    put("stack", d.stack)
                    // Cards land in the order the agent wrote them unless one says otherwise.
                    put("stack_index", d.stackIndex
                        ?: nextStackIndex(agentId, d.stack))
                    d.swipe?.let { put("swipe_json", it.toJson().toString()) }
                }
            }
            // The row must exist first, because the image file is named after its id.
            id = db.insertOrThrow("interactions", null, row)
            if (imageJpeg != null) {
                imageFile = "$id.jpg"
                File(dir, imageFile).writeBytes(imageJpeg)
                db.update("interactions", ContentValues().apply { put("image", imageFile) },
                    "id = ?", arrayOf(id.toString()))
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // The file is deleted and the error rethrown. endTransaction then rolls the row back,
            // so neither the row nor the jpg survives a failed write.
            imageFile?.let { File(dir, it).delete() }   // don't orphan a jpg on failure
            throw e
        } finally {
            db.endTransaction()
        }
        bump()
        return get(id)!!.also { tell(it, "created") }
    }

    /** Open tickets: one per open question, counting a stack as one ticket. */
    private fun openQuestionCount(agentId: String): Int = db.rawQuery(
        "SELECT COUNT(DISTINCT COALESCE('s:' || stack, 'i:' || id)) FROM interactions " +
        "WHERE agent_id = ? AND kind IN ('question','html') AND status IN ('pending','seen')",
        arrayOf(agentId)
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * MAX+1 over every card of the stack, cancelled ones included, so indices are not reused.
     * Indices 0,1,2 give 3. An empty stack gives NULL from MAX, hence 0.
     */
    private fun nextStackIndex(agentId: String, stack: String): Int = db.rawQuery(
        "SELECT MAX(stack_index) FROM interactions WHERE agent_id = ? AND stack = ?",
        arrayOf(agentId, stack)
    ).use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) + 1 else 0 }

    // --- read ---

    /**
     * Every card of a stack — answered and dismissed included — ordered by stack index,
     * then id. Cancelled cards are left out. Un-stacked cards are a stack of one.
     */
    fun stackOf(i: Interaction): List<Interaction> {
        // Un-stacked cards skip both the query and expireDue.
        if (i.stack == null) return listOf(i)
        expireDue()
        return db.query("interactions", null,
            "agent_id = ? AND stack = ? AND status != 'cancelled'",
            arrayOf(i.agentId, i.stack), null, null, "stack_index ASC, id ASC")
            .use { c -> buildList { while (c.moveToNext()) add(row(c)) } }
            .ifEmpty { listOf(i) }
    }

    /**
     * Answers a swipe card: checks that the card takes swipes and the direction is left or
     * right, then records it as a card answer. Dismiss is not an answer; callers dismiss.
     */
    @Synchronized
    fun answerSwipe(id: Long, dir: String): Interaction {
        val i = get(id) ?: throw InteractionError("not_found", "No interaction $id.")
        val spec = i.swipe ?: throw InteractionError("invalid_parameter",
            "This card isn't answered by swiping.")
        if (dir != "left" && dir != "right")
            throw InteractionError("invalid_parameter", "Swipe left or right.")
        // answerCard refuses anything but an html card, so a swipe spec on another kind still
        // fails there.
        return answerCard(id, SwipeAnswer.data(dir, spec))
    }

    /** Dismisses every open or expired card of the interaction's stack (the whole-deck dismiss). */
    @Synchronized
    fun dismissStack(i: Interaction): List<Interaction> =
        stackOf(i)
            .filter { it.status.open || it.status == IStatus.EXPIRED }
            .mapNotNull { dismiss(it.id) }

    /** Like [get], but null unless the interaction belongs to `agentId` — the agent API's check. */
    fun getFor(agentId: String, id: Long): Interaction? =
        get(id)?.takeIf { it.agentId == agentId }

    fun get(id: Long): Interaction? {
        expireDue()
        return db.query("interactions", null, "id = ?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) row(it) else null }
    }

    /** Newest first. `status` null = all. */
    fun listFor(agentId: String, status: IStatus?, limit: Int): List<Interaction> =
        list("agent_id = ?" + (status?.let { " AND status = ?" } ?: ""),
            listOfNotNull(agentId, status?.id).toTypedArray(), limit)

    /** Phone Inbox: open tickets first, then newest. */
    fun listAll(limit: Int = 300): List<Interaction> {
        expireDue()
        // Sorting key 0 covers open rows of any kind plus expired questions and html cards, which
        // still take a late answer. Everything else is 1, and within each group the newest comes
        // first.
        return db.query("interactions", null, null, null, null, null,
            "CASE WHEN status IN ('pending','seen') OR (kind IN ('question','html') AND status IN ('pending','seen','expired')) THEN 0 ELSE 1 END, id DESC",
            limit.toString()).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }
    }

    /** Red-dot counter: open and expired questions awaiting an answer, plus unseen notices. */
    fun unreadCount(): Int = db.rawQuery(
        // A stack counts once.
        "SELECT COUNT(DISTINCT COALESCE('s:' || agent_id || '/' || stack, 'i:' || id)) " +
        "FROM interactions WHERE (kind IN ('question','html') AND status IN ('pending','seen','expired')) OR (kind IN ('notice','text') AND status = 'pending')",
        null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun waitingQuestions(limit: Int = 100): List<Interaction> =
        list("kind IN ('question','html') AND status IN ('pending','seen','expired')", emptyArray(), limit)

    private fun list(where: String, args: Array<String>, limit: Int): List<Interaction> {
        expireDue()
        return db.query("interactions", null, where, args, null, null, "id DESC", limit.toString())
            .use { c -> buildList { while (c.moveToNext()) add(row(c)) } }
    }

    // --- writes ---

    /** Marks a pending interaction seen; anything else comes back unchanged. */
    fun markSeen(id: Long): Interaction? = synchronized(this) {
        val i = get(id) ?: return null
        // Only PENDING moves to SEEN, so seen_at keeps the first sighting.
        if (i.status != IStatus.PENDING) return i      // seen / answered / closed: leave it
        update(id, ContentValues().apply {
            put("status", IStatus.SEEN.id); put("seen_at", clock())
        })
        event(i.agentId, "interaction.seen", JSONObject().put("interaction_id", id))
        return get(id)!!.also { tell(it, "seen") }
    }

    /**
     * Validates `button` (+ `values`) against the interaction's controls and records the
     * answer. Answering an already-answered question is a *resubmission*: the event says so
     * and carries the prior answer. Returns the updated interaction.
     */
    @Synchronized
    fun answer(id: Long, button: String?, values: Map<String, String>,
               resubmission: Boolean = false): Interaction {
        val i = get(id) ?: throw InteractionError("not_found", "No interaction $id.")
        // The status is checked before the kind, so an answered notice reports its status rather
        // than "Only questions".
        if (!i.status.acceptsAnswer(resubmission)) {
            throw InteractionError("invalid_parameter",
                "This ${i.kind.id} is already ${i.status.id}.")
        }
        if (i.kind != IKind.QUESTION) {
            throw InteractionError("invalid_parameter", "Only questions take answers.")
        }
        val answerJson = InteractionRules.checkAnswer(i.controls, button, values)

        val now = clock()
        update(id, ContentValues().apply {
            put("status", IStatus.ANSWERED.id)
            put("answer_json", answerJson.toString())
            put("answered_at", now); put("closed_at", now)
        })

        // Event: answered, or resubmitted if it had already been answered.
        val data = JSONObject().put("interaction_id", id).put("answer", answerJson)
        // `i` holds the state before the update, so status and previous_answer describe what was
        // replaced.
        if (i.status == IStatus.ANSWERED) {
            data.put("resubmission", true).put("previous_answer", i.answer)
        }
        if (i.status == IStatus.EXPIRED) data.put("late", true)   // agent may have moved on
        event(i.agentId, "interaction.answered", data)
        return get(id)!!.also { tell(it, "answered") }
    }

    /**
     * Accepts an html card's answer. The control rules don't apply (there are no controls or
     * button) — the data is stored and handed to the agent whole. A late answer on an
     * expired card is flagged, and a resubmission over an answer says what it replaced.
     */
    @Synchronized
    fun answerCard(id: Long, data: Any, resubmission: Boolean = false): Interaction {
        val i = get(id) ?: throw InteractionError("not_found", "No interaction $id.")
        if (i.kind != IKind.HTML)
            throw InteractionError("invalid_parameter", "Only html cards take a card answer.")
        if (!i.status.acceptsAnswer(resubmission))
            throw InteractionError("conflict", "This card is already ${i.status.id}.")
        val answerJson = JSONObject()
            .put("button", JSONObject.NULL).put("values", JSONObject()).put("data", data)
        val now = clock()
        update(id, ContentValues().apply {
            put("status", IStatus.ANSWERED.id)
            put("answer_json", answerJson.toString())
            put("answered_at", now); put("closed_at", now)
        })
        // `button`/`values` ride along as null/empty so events keep the question answer's
        // shape — `data` is the card's own answer.
        val payload = JSONObject().put("interaction_id", id).put("answer", answerJson)
        if (i.status == IStatus.ANSWERED)
            payload.put("resubmission", true).put("previous_answer", i.answer)
        if (i.status == IStatus.EXPIRED) payload.put("late", true)
        // Say which stack the card belongs to, so the agent can tell decks apart.
        if (i.stack != null) payload.put("stack", i.stack).put("stack_index", i.stackIndex)
        event(i.agentId, "interaction.answered", payload)
        return get(id)!!.also { tell(it, "answered") }
    }

    /**
     * Appends to / closes a STREAMING text panel. `append` is added to the panel's display
     * text (overlong buffers keep the recent tail — TextPanelRules); `done` finishes the
     * stream (no further appends). Owner-scoped like the rest of the agent verbs: a panel
     * you didn't open reads not_found. Unlike a question answer, this is NOT
     * resubmission-gated.
     */
    @Synchronized
    fun appendText(agentId: String, id: Long, append: String, done: Boolean): Interaction {
        val i = getFor(agentId, id)
            ?: throw InteractionError("not_found", "No interaction $id of yours.")
        if (i.kind != IKind.TEXT)
            throw InteractionError("invalid_parameter",
                "Interaction $id is a ${i.kind.id}, not a text panel.")
        if (!i.status.open)
            throw InteractionError("conflict", "This text panel is ${i.status.id}; create a new one.")
        if (i.streamDone)
            throw InteractionError("conflict", "This text panel is finished (done was sent); create a new one.")
        // An empty append leaves the text as it is, so `done` can finish a panel without adding
        // anything.
        val next = if (append.isEmpty()) i.streamText
                   else TextPanelRules.keepTail(i.streamText + append)
        update(id, ContentValues().apply {
            put("stream_text", next)
            if (done) put("stream_done", 1)
        })
        // Plain appends only bump `changed`; listeners hear nothing until done.
        return get(id)!!.also {
            // Tell listeners a panel finished, so it can be closed right away.
            if (done) tell(it, "stream_done")
        }
    }

    /** The newest OPEN text panel, any owner. Null = no panel showing. */
    fun latestOpenText(): Interaction? {
        expireDue()
        return db.query("interactions", null, "kind = 'text' AND status IN ('pending','seen')",
            null, null, null, "id DESC", "1")
            .use { if (it.moveToFirst()) row(it) else null }
    }

    /** Dismiss: an open ticket closes without an answer; already-closed stays closed. */
    @Synchronized
    fun dismiss(id: Long): Interaction? = close(id, IStatus.DISMISSED, "interaction.dismissed")

    /** Cancel: the agent withdraws its own open interaction — never someone else's. */
    @Synchronized
    fun cancel(agentId: String, id: Long): Interaction {
        val i = getFor(agentId, id) ?: throw InteractionError("not_found", "No interaction $id of yours.")
        // close() returns null only if the row is gone. It returns an already-closed row
        // unchanged.
        return close(i.id, IStatus.CANCELLED, null) ?: i   // no event, current state back
    }

    /**
     * Cancels every open interaction of `agentId` at once, expired questions included
     * (status → cancelled, no per-item event — same rule as `cancel`). Returns how many.
     */
    @Synchronized
    fun closeAllFor(agentId: String): Int {
        val now = clock()
        // Expired notices are not picked up, only expired questions and html cards. This writes
        // through update() rather than close(), so no event is logged. Listeners are told
        // "cancelled".
        val ids = db.query("interactions", arrayOf("id"),
            "agent_id = ? AND (status IN ('pending','seen') OR (kind IN ('question','html') AND status IN ('pending','seen','expired')))",
            arrayOf(agentId), null, null, null)
            .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        for (id in ids) {
            update(id, ContentValues().apply {
                put("status", IStatus.CANCELLED.id); put("closed_at", now)
            })
            // row() rather than get(), so expireDue isn't rerun for every id.
            row(id)?.let { tell(it, IStatus.CANCELLED.id) }
        }
        return ids.size
    }

    /**
     * Which agents have something open (pending, seen, or an expired question awaiting a
     * late answer). One DISTINCT scan, no per-agent work.
     */
    fun agentsWithOpen(): Set<String> = db.rawQuery(
        "SELECT DISTINCT agent_id FROM interactions WHERE status IN ('pending','seen') OR (kind IN ('question','html') AND status IN ('pending','seen','expired'))",
        null
    ).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    private fun close(id: Long, to: IStatus, eventType: String?): Interaction? {
        val i = get(id) ?: return null
        // Dismiss is also accepted on an EXPIRED question or html card, which is still
        // waiting for a late answer.
        val deadQuestion = to == IStatus.DISMISSED && i.status == IStatus.EXPIRED &&
            i.kind in setOf(IKind.QUESTION, IKind.HTML)
        // An EXPIRED notice or text panel is closed already and stays as it is.
        if (!i.status.open && !deadQuestion) return i      // already closed: return as-is, no event
        update(id, ContentValues().apply {
            put("status", to.id); put("closed_at", clock())
        })
        eventType?.let { event(i.agentId, it, JSONObject().put("interaction_id", id)) }
        // Tell listeners about the close.
        return get(id)!!.also { tell(it, to.id) }
    }

    /**
     * Flips overdue pending/seen interactions to expired (emitting the event) and prunes
     * what's old enough. Run lazily at the head of reads, so no timer is needed.
     */
    @Synchronized
    fun expireDue() {
        val now = clock()
        // Only rows strictly past due expire, so one with expires_at equal to now stays open until
        // the next call. Setting closed_at here starts the 30-day prune clock, even for an expired
        // question that still takes a late answer.
        for ((id, agentId) in db.query("interactions", arrayOf("id", "agent_id"),
            "status IN ('pending','seen') AND expires_at < ?", arrayOf(now.toString()), null, null, null)
            .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) } }
        ) {
            update(id, ContentValues().apply {
                put("status", IStatus.EXPIRED.id); put("closed_at", now)
            })
            event(agentId, "interaction.expired", JSONObject().put("interaction_id", id))
            // Tell listeners the moment a ticket lapses.
            row(id)?.let { tell(it, "expired") }
        }

        // Once an hour, drop closed interactions (and their images) older than 30 days, and
        // events older than 7 days.
        if (now - lastPrune > 3_600_000L) {
            // lastPrune starts at 0 and lives only in memory, so the first call after each process
            // start always prunes.
            lastPrune = now
            // 30 days = 2,592,000,000 ms. A closed row whose closed_at is NULL never matches `<`
            // and is never pruned.
            val cutoff = now - 30L * 24 * 60 * 60 * 1000
            for ((id, image) in db.query("interactions", arrayOf("id", "image"),
                "status NOT IN ('pending','seen') AND closed_at < ?", arrayOf(cutoff.toString()), null, null, null)
                .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) } }
            ) {
                // The jpg goes first. If the row were deleted first, the file name would be lost.
                image?.let { File(dir, it).delete() }
                db.delete("interactions", "id = ?", arrayOf(id.toString()))
            }
            db.delete("events", "at < ?", arrayOf((now - EVENT_KEEP_MS).toString()))
        }
    }

    private var lastPrune = 0L
    // Throttle for the per-insert age prune, by clock time.
    private var lastEventAgePrune = 0L

    /**
     * Appends an agent-bound event. Returns the inserted [Event] with its row id, and hands
     * it to every event listener.
     */
    @Synchronized
    fun event(agentId: String, type: String, data: JSONObject): Event {
        val now = clock()
        // `at` uses the same clock as the pruning below, so an injected clock drives both.
        val id = db.insert("events", null, ContentValues().apply {
            put("agent_id", agentId); put("type", type); put("at", now)
            put("data", data.toString())
        })
        // Bound each agent's event log to its newest EVENTS_PER_AGENT rows. Eviction is
        // strictly per-agent — one agent's flood only ever trims its own history.
        db.execSQL(
            "DELETE FROM events WHERE agent_id = ? AND id <= " +
            "(SELECT id FROM events WHERE agent_id = ? ORDER BY id DESC LIMIT 1 OFFSET $EVENTS_PER_AGENT)",
            arrayOf(agentId, agentId)
        )
        // Age-based prune of all events older than 7 days, at most once a minute.
        if (now - lastEventAgePrune > 60_000L) {
            lastEventAgePrune = now
            db.delete("events", "at < ?", arrayOf((now - EVENT_KEEP_MS).toString()))
        }
        bump()
        return Event(id, agentId, type, now, data).also { ev ->
            for (l in synchronized(eventListeners) { eventListeners.toList() }) {
                runCatching { l(ev) }
            }
        }
    }

    // Fresh-event listeners, fired once per [event] insert (NOT on every bump), so a caller
    // can watch a specific type like `interaction.answered` without re-reading the log.
    private val eventListeners = mutableListOf<(Event) -> Unit>()
    fun addEventListener(l: (Event) -> Unit) { synchronized(eventListeners) { eventListeners.add(l) } }

    /**
     * Scrubs the captured tour lines (the [TourPrivacy.EVENT_TYPES]) of one tour, in place,
     * with [TourPrivacy.scrub]. A line whose data can't be parsed is deleted; a line the
     * scrub returns null for is left as it is.
     */
    @Synchronized
    fun scrubTourEvents(agentId: String, tourId: String) {
        val types = TourPrivacy.EVENT_TYPES.toList()
        // LIKE is only a rough filter. It matches substrings, and `%` or `_` in the tour id act as
        // wildcards. The exact tour_id check below decides which rows are scrubbed. An unparseable
        // row is deleted even if the substring match was accidental.
        val rows = db.query("events", arrayOf("id", "data"),
            "agent_id = ? AND type IN (${types.joinToString(",") { "?" }}) AND data LIKE ?",
            (listOf(agentId) + types + "%$tourId%").toTypedArray(), null, null, null)
            .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) } }
        for ((eid, json) in rows) {
            val obj = runCatching { org.json.JSONObject(json) }.getOrNull()
            if (obj == null) { db.delete("events", "id = ?", arrayOf(eid.toString())); continue }
            if (obj.optString("tour_id") != tourId) continue
            val scrubbed = TourPrivacy.scrub(obj) ?: continue
            db.update("events", ContentValues().apply { put("data", scrubbed.toString()) },
                "id = ?", arrayOf(eid.toString()))
        }
    }

    /**
     * Startup recovery: scrubs the captured lines of every tour in the log and emits ONE
     * `tour.ended` (reason=restart) for every tour that began without ending. Call once per
     * process start.
     */
    @Synchronized
    fun recoverInterruptedTours() {
        val rows = db.query("events", arrayOf("agent_id", "type", "data"),
            "type LIKE 'tour.%'", null, null, null, "id ASC")
            .use { c -> buildList {
                while (c.moveToNext()) {
                    val data = runCatching { org.json.JSONObject(c.getString(2)) }.getOrNull()
                        ?: continue
                    add(Triple(c.getString(0), c.getString(1), data))
                }
            } }
        // Any tour.* line with a non-blank tour_id counts as a start, not just a start event.
        // Lines whose data doesn't parse are skipped.
        val started = rows.mapNotNull { (agentId, _, data) ->
            data.optString("tour_id").takeIf { it.isNotBlank() }?.let { agentId to it }
        }.toSet()
        val ended = rows.filter { it.second == "tour.ended" }
            .map { it.first to it.third.optString("tour_id") }.toSet()
        // Every tour is scrubbed, ended or not. Only unended ones get a tour.ended. That line is
        // written through event(), so a later run sees it and does not emit again.
        for ((agentId, tourId) in started) {
            scrubTourEvents(agentId, tourId)
            if ((agentId to tourId) !in ended) {
                event(agentId, "tour.ended", org.json.JSONObject()
                    .put("tour_id", tourId).put("reason", "restart"))
            }
        }
    }

    /** One event by id, ONLY if it belongs to `agentId`. */
    @Synchronized
    fun eventById(id: Long, agentId: String): Event? =
        db.query("events", null, "id = ? AND agent_id = ?", arrayOf(id.toString(), agentId), null, null, null)
            .use { c ->
                if (c.moveToFirst()) Event(
                    c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), JSONObject(c.getString(4)))
                else null
            }

    /** Last events-poll time per agent, kept in memory only. */
    private val polledAt = ConcurrentHashMap<String, Long>()
    /**
     * This is lost on restart. lastPoll then reports 0, meaning never polled.
     */
    fun notePoll(agentId: String) { polledAt[agentId] = clock() }
    fun lastPoll(agentId: String): Long = polledAt[agentId] ?: 0L

    /**
     * Events for an agent from the last 7 days: with `sinceId`, up to [limit] after it
     * (ascending); without, the latest 50 (ascending, so the caller reads forward) — an
     * agent starting fresh gets the recent timeline, not the whole backlog.
     */
    fun eventsFor(agentId: String, sinceId: Long?, types: Set<String>, limit: Int = 100): List<Event> {
        // The 7-day window applies with or without sinceId. A sinceId older than that still skips
        // events past the cutoff.
        val where = StringBuilder("agent_id = ? AND at >= ?")
        val args = mutableListOf(agentId, (clock() - EVENT_KEEP_MS).toString())
        if (sinceId != null) { where.append(" AND id > ?"); args.add(sinceId.toString()) }
        if (types.isNotEmpty()) {
            where.append(" AND type IN (${types.joinToString(",") { "?" }})")
            args.addAll(types)
        }
        // Without sinceId, `limit` is ignored. The newest 50 are read descending, then reversed.
        // With ids 1..200 in range, the caller gets 151..200 in ascending order.
        val latest = sinceId == null
        val rows = db.query("events", null, where.toString(), args.toTypedArray(),
            null, null, if (latest) "id DESC" else "id ASC", (if (latest) 50 else limit).toString())
            .use { c -> buildList {
                // Columns are read by position, so this depends on the CREATE TABLE order: id,
                // agent_id, type, at, data.
                while (c.moveToNext()) add(Event(
                    c.getLong(0), c.getString(1), c.getString(2), c.getLong(3), JSONObject(c.getString(4))))
            } }
        return if (latest) rows.reversed() else rows
    }

    // --- image files ---

    fun imageFile(name: String?): File? =
        name?.let { File(dir, it) }?.takeIf { it.exists() && it.parentFile == dir }  // no path games

    // --- helpers ---

    private fun bump() { _changed.value = _changed.value + 1 }

    /**
     * Every row write bumps `changed`, so one create with an image bumps twice.
     */
    private fun update(id: Long, v: ContentValues) {
        db.update("interactions", v, "id = ?", arrayOf(id.toString())); bump()
    }

    /**
     * `where` is pasted into the SQL, so only fixed clauses belong there; values go in args.
     */
    private fun count(where: String, vararg args: String): Int =
        db.rawQuery("SELECT COUNT(*) FROM interactions WHERE $where", args)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Fetch one row by id WITHOUT triggering [expireDue] — callable from inside it. */
    private fun row(id: Long): Interaction? =
        db.query("interactions", null, "id = ?", arrayOf(id.toString()), null, null, null)
            .use { if (it.moveToFirst()) row(it) else null }

    private fun row(c: Cursor): Interaction {
        fun s(col: String): String? {
            val index = c.getColumnIndexOrThrow(col)
            return if (c.isNull(index)) null else c.getString(index)
        }
        fun l(col: String): Long? {
            val index = c.getColumnIndexOrThrow(col)
            return if (c.isNull(index)) null else c.getLong(index)
        }
        // Deck position for the dots: total non-cancelled siblings + how many are answered.
        val stack = s("stack")
        val agent = s("agent_id")!!
        // Every read of a stacked row runs this extra count. `of` is never below 1, even if every
        // sibling is cancelled.
        val (of, answered) = if (stack == null) 1 to 0
        else db.rawQuery(
            "SELECT COUNT(*), SUM(CASE WHEN status = 'answered' THEN 1 ELSE 0 END) " +
            "FROM interactions WHERE agent_id = ? AND stack = ? AND status != 'cancelled'",
            arrayOf(agent, stack)
        ).use { cc -> if (cc.moveToFirst()) cc.getInt(0).coerceAtLeast(1) to cc.getInt(1) else 1 to 0 }
        // A kind or status string that IKind.of or IStatus.of returns null for makes this row
        // throw when read.
        return Interaction(
            id = l("id")!!, agentId = agent, agent = s("agent") ?: "",
            kind = IKind.of(s("kind"))!!, title = s("title") ?: "", text = s("text"),
            image = s("image"),
            controls = JSONArray(s("controls_json") ?: "[]").let { a ->
                (0 until a.length()).map { Control.fromJson(a.getJSONObject(it)) }
            },
            html = s("html"),
            priority = s("priority") ?: "normal",
            speak = l("speak") == 1L,
            status = IStatus.of(s("status"))!!,
            answer = s("answer_json")?.let(::JSONObject),
            createdAt = l("created_at")!!, expiresAt = l("expires_at")!!,
            seenAt = l("seen_at"), answeredAt = l("answered_at"), closedAt = l("closed_at"),
            streamText = s("stream_text") ?: "", streamDone = l("stream_done") == 1L,
            stack = stack, stackIndex = (l("stack_index") ?: 0L).toInt(),
            stackSize = of, stackAnswered = answered,
            swipe = SwipeAnswer.fromJson(s("swipe_json")),
            noTakeover = l("no_takeover") == 1L,
        )
    }

    /**
     * onCreate already has every column, so fresh installs never run onUpgrade.
     */
    class Helper(ctx: Context, name: String = "interactions.db") :
        SQLiteOpenHelper(ctx, name, null, 3) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE interactions (id INTEGER PRIMARY KEY AUTOINCREMENT, agent_id TEXT NOT NULL, agent TEXT, kind TEXT NOT NULL,
                title TEXT NOT NULL, text TEXT, image TEXT, controls_json TEXT, html TEXT, priority TEXT, speak INTEGER, status TEXT NOT NULL,
                answer_json TEXT, created_at INTEGER NOT NULL, expires_at INTEGER NOT NULL, seen_at INTEGER, answered_at INTEGER, closed_at INTEGER,
                stream_text TEXT, stream_done INTEGER, stack TEXT, stack_index INTEGER, swipe_json TEXT, no_takeover INTEGER NOT NULL DEFAULT 0)""")
            db.execSQL(STACK_INDEX)
            db.execSQL("CREATE INDEX interactions_agent ON interactions(agent_id, id)")
            db.execSQL("CREATE INDEX interactions_status ON interactions(status, expires_at)")
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, agent_id TEXT NOT NULL, type TEXT NOT NULL, at INTEGER NOT NULL, data TEXT NOT NULL)")
            db.execSQL("CREATE INDEX events_agent ON events(agent_id, id)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Each step adds distinct columns. A version-1 database runs both blocks, and their
            // order doesn't matter.
            if (oldVersion < 3) {
                // Old rows default to 0 (takeover allowed).
                db.execSQL("ALTER TABLE interactions ADD COLUMN no_takeover INTEGER NOT NULL DEFAULT 0")
            }
            if (oldVersion < 2) {
                // Version 1 had no stacks.
                db.execSQL("ALTER TABLE interactions ADD COLUMN stack TEXT")
                db.execSQL("ALTER TABLE interactions ADD COLUMN stack_index INTEGER")
                db.execSQL("ALTER TABLE interactions ADD COLUMN swipe_json TEXT")
                // This index is also in onCreate; upgrades from version 1 need it added here.
                db.execSQL(STACK_INDEX)
            }
        }

        private companion object {
            const val STACK_INDEX = "CREATE INDEX interactions_stack ON interactions(agent_id, stack)"
        }
    }

    companion object {
        /** Newest events kept per agent; older rows are evicted on each insert (per-agent FIFO). */
        const val EVENTS_PER_AGENT = 1000
        /** Age cap for events: 7 days. */
        const val EVENT_KEEP_MS = 7L * 24 * 60 * 60 * 1000
        // Questions and html cards still waiting for an answer, expired ones included (they
        // take a late answer).
        const val WAITING_QUESTION = "kind IN ('question','html') AND status IN ('pending','seen','expired')"
    }
}
