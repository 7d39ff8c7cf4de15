package cc.sylatro.app.feedback

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local queue for captured reports, with their history and upload state, kept in SQLite.
 * Screenshots are stored as files next to the database.
 */
class FeedbackStore(
    private val context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
    private val uploadEnabled: () -> Boolean = { true },
) {
    // The database is opened here, so creating or upgrading the schema runs on first construction,
    // not on first use.
    private val db = Helper(context).writableDatabase
    private val dir = File(context.filesDir, "feedback").apply { mkdirs() }
    private val _changed = MutableStateFlow(0L)
    val changed: StateFlow<Long> get() = _changed
    private val listeners = mutableListOf<(Report) -> Unit>()
    private val created = mutableListOf<(Report) -> Unit>()
    private val historyAdded = mutableListOf<() -> Unit>()

    /** Called after a history entry was queued for upload. Failures of a callback are ignored. */
    fun onHistoryQueued(l: () -> Unit) = synchronized(historyAdded) { historyAdded += l }

    /** Called with each newly created report. Failures of a callback are ignored. */
    fun onCreated(l: (Report) -> Unit) = synchronized(created) { created += l }

    /**
     * Called after a status change with the row AFTER the move, including its history.
     * Failures of a callback are ignored.
     */
    fun onStatusChange(l: (Report) -> Unit) = synchronized(listeners) { listeners += l }

    @Synchronized
    fun create(
        kind: ReportKind, description: String, noAutofix: Boolean,
        images: List<ByteArray>, log: JSONArray, ctx: JSONObject,
        captureSource: String, agentId: String? = null, agent: String? = null,
    ): Report {
        val text = description.trim()
        if (text.isEmpty()) throw FeedbackError("invalid_parameter", "Please describe the problem before sending.")
        if (text.length > FeedbackLimits.MAX_DESCRIPTION) throw FeedbackError("invalid_parameter", "The description is limited to 10,000 characters.")
        if (images.size > FeedbackLimits.MAX_IMAGES) throw FeedbackError("invalid_parameter", "Up to 5 screenshots per report.")
        // created_at must be strictly greater than this. For example, with clock() = 10,000,000
        // the window keeps rows after 6,400,000.
        val hourAgo = (clock() - 3_600_000L).toString()
        // Per-hour rate limits: per kind for the form, per agent for everything else.
        if (captureSource == "form") {
            // The per-hour limit for the form counts form reports of this kind only.
            if (count("capture_source = 'form' AND kind = ? AND created_at > ?", kind.id, hourAgo) >= FeedbackLimits.FORM_PER_HOUR_PER_KIND)
                throw FeedbackError("rate_limited", "That's 10 reports this hour. Try again later.")
        } else {
            if (count("agent_id = ? AND created_at > ?", agentId ?: "", hourAgo) >= FeedbackLimits.API_PER_HOUR_PER_AGENT)
                throw FeedbackError("rate_limited", "At most 50 reports per hour per agent.")
        }
        // The time is read again after the rate checks, so stored timestamps come from this read,
        // not from the window calculation.
        val now = clock()
        // no_autofix is stored as 1 for features even when noAutofix is false.
        val autofix = if (noAutofix || kind == ReportKind.FEATURE) 1 else 0
        // Files are written inside the transaction and DELETED if it rolls back, so a failed
        // insert never strands orphan blobs on the device.
        val written = mutableListOf<File>()
        val id: Long
        db.beginTransaction()
        try {
            val cv = ContentValues().apply {
                put("kind", kind.id); put("description", text); put("no_autofix", autofix)
                put("status", ReportStatus.NEW.id); put("created_at", now); put("updated_at", now)
                put("capture_source", captureSource); put("agent_id", agentId); put("agent", agent)
                put("context_json", ctx.toString()); put("log_json", log.toString())
                put("images_json", "[]"); put("last_by", agent ?: "owner")
                put("upload_state", if (uploadEnabled()) "pending" else "off")
            }
            id = db.insertOrThrow("reports", null, cv)
            val names = mutableListOf<String>()
            images.forEachIndexed { i, b ->
                val name = "$id-${i + 1}.jpg"; val f = File(dir, name); f.writeBytes(b)
                written += f; names += name
            }
            // images_json starts as "[]" and is filled in only after every file was written.
            db.update("reports", ContentValues().apply { put("images_json", JSONArray(names).toString()) },
                "id = ?", arrayOf(id.toString()))
            // The creation entry is always 'skipped', so it is never queued for upload on its own.
            addHistory(id, ReportStatus.NEW, agent ?: "owner", null, now,
                actor = if (captureSource == "agent") Actor.REPORTER else Actor.OWNER, upload = "skipped")
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // Nothing committed, so nothing in the queue references these names.
            written.forEach { it.delete() }
            // Any failure, including a file write, is reported as 'internal'. endTransaction
            // without setTransactionSuccessful rolls back the insert.
            throw FeedbackError("internal", "The report couldn't be saved: ${e.javaClass.simpleName}")
        } finally { db.endTransaction() }
        _changed.value += 1
        val report = get(id)!!
        // Callbacks run while this store's lock is still held. The list is copied first, so a
        // callback may register another one without a concurrent modification.
        synchronized(created) { created.toList() }.forEach { runCatching { it(report) } }
        return report
    }

    fun get(id: Long): Report? {
        db.query("reports", null, "id = ?", arrayOf(id.toString()), null, null, null).use { c ->
            if (!c.moveToFirst()) return null
            return row(c, history(id))
        }
    }

    /** Pass [agentId] to scope a list to exactly what one agent sent. */
    fun list(
        status: ReportStatus? = null, kind: ReportKind? = null,
        sinceTs: Long? = null, limit: Int = 100, agentId: String? = null,
    ): List<Report> {
        val sel = mutableListOf<String>(); val args = mutableListOf<String>()
        // Scoping by agent also excludes form reports, even when their agent_id matches.
        if (agentId != null) { sel += "agent_id = ? AND capture_source = 'agent'"; args += agentId }
        status?.let { sel += "status = ?"; args += it.id }
        kind?.let { sel += "kind = ?"; args += it.id }
        // This filters on updated_at, so a report that only received a note since sinceTs is
        // included.
        sinceTs?.let { sel += "updated_at > ?"; args += it.toString() }
        db.query("reports", null, if (sel.isEmpty()) null else sel.joinToString(" AND "),
            args.toTypedArray(), null, null, "id DESC", limit.toString()).use { c ->
            val out = mutableListOf<Report>()
            // Listed reports carry no history; [get] loads it for a single report.
            while (c.moveToNext()) out += row(c, emptyList())
            return out
        }
    }

    /** Moves a report to [to] when [StatusMachine] allows it for [actor], and records it in the history. */
    @Synchronized
    fun move(id: Long, to: ReportStatus, actor: Actor, by: String, note: String?): Report {
        val r = get(id) ?: throw FeedbackError("not_found", "No report $id.")
        // A repeated non-auto move to the current status returns the report unchanged, with no
        // history row, no timestamp bump and no callbacks. AUTO moves always write a history
        // entry.
        if (r.status == to && actor != Actor.AUTO) return r  // idempotent no-op EXCEPT for auto moves
        if (!StatusMachine.allowed(r.status, to, actor)) {
            val devNext = if (actor == Actor.DEVELOPER) StatusMachine.nextForDeveloper(r.status).joinToString { it.id } else ""
            throw FeedbackError(
                "invalid_parameter",
                "A report that is ${r.status.id} can't move to ${to.id}" +
                    if (devNext.isNotEmpty()) ". Allowed: $devNext." else ".",
            )
        }
        val now = clock()
        db.update("reports", ContentValues().apply {
            put("status", to.id); put("updated_at", now); put("last_by", by)
        }, "id = ?", arrayOf(id.toString()))
        // The note is trimmed and cut to 500 characters. A blank note is stored as NULL.
        val n = note?.trim()?.take(FeedbackLimits.NOTE)?.takeIf { it.isNotEmpty() }
        // The upload state is decided from r, the report as it was before this move.
        val pending = addHistory(id, to, by, n, now, actor = actor, upload = historyUploadState(r, actor))
        _changed.value += 1
        val updated = get(id)!!
        // Status listeners run before the uploader is woken, as addHistory requires.
        synchronized(listeners) { listeners.toList() }.forEach { runCatching { it(updated) } }
        if (pending) historyQueued()
        return updated
    }

    /**
     * A comment or a reporter's outcome on ONE of the reporter's own reports. Notes carry no status;
     * an outcome doubles as the corresponding status move. Owner moves never come through here.
     */
    @Synchronized
    fun followUp(
        id: Long, agentId: String, by: String, note: String?, outcome: String?,
    ): Report {
        // A report filed through the form or by another agent gives the same not_found answer as
        // an id that does not exist.
        val r = get(id)?.takeIf { it.captureSource == "agent" && it.agentId == agentId }
            ?: throw FeedbackError("not_found", "No report $id filed by you.")
        val text = note?.trim()?.takeIf { it.isNotEmpty() }
        if (text != null && text.length > FeedbackLimits.NOTE)
            throw FeedbackError("invalid_parameter", "note is limited to 500 characters.")
        val outcomeStatus = outcome?.let {
            StatusMachine.outcome(it)
                ?: throw FeedbackError("invalid_parameter", "outcome must be works or still_broken.")
        }
        if (text == null && outcomeStatus == null)
            throw FeedbackError("invalid_parameter", "Send a note, an outcome (works or still_broken), or both.")
        // At most 20 reporter entries per hour on one report, counted on the history itself.
        // [followUp] is synchronized, so the count cannot race past the cap.
        val hourAgo = (clock() - 3_600_000L).toString()
        // Outcome moves are also written with actor REPORTER, so they count toward this cap along
        // with plain notes.
        val notesLastHour = db.rawQuery(
            "SELECT COUNT(*) FROM history WHERE report_id = ? AND actor = ? AND at > ?",
            arrayOf(id.toString(), Actor.REPORTER.id, hourAgo),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        if (notesLastHour >= FeedbackLimits.FOLLOWUPS_PER_HOUR_PER_REPORT) throw FeedbackError("rate_limited", "At most 20 follow-ups per hour on one report.")
        return if (outcomeStatus != null) {
            if (!StatusMachine.allowed(r.status, outcomeStatus, Actor.REPORTER))
                throw FeedbackError("invalid_parameter", "Report ${r.number} is ${r.status.id}. \"works\" and \"still_broken\" are for a report marked fixed, wont_fix or duplicate; send just a note until then.")
            // move is synchronized on the same monitor, which this thread already holds, so the
            // call re-enters without blocking. The note was already checked against 500
            // characters, so move's truncation does not cut it.
            move(id, outcomeStatus, Actor.REPORTER, by, text)
        } else {
            // A note leaves the status as it is; it does not reopen the report.
            val now = clock()
            db.update("reports", ContentValues().apply {
                put("updated_at", now); put("last_by", by)
            }, "id = ?", arrayOf(id.toString()))
            val pending = addHistory(
                id, r.status, by, text, now, kind = "comment", actor = Actor.REPORTER, upload = historyUploadState(r, Actor.REPORTER),
            )
            _changed.value += 1
            if (pending) historyQueued()
            get(id)!!
        }
    }

    // ---- Upload lifecycle ----
    private fun historyUploadState(r: Report, actor: Actor): String = when {
        // Team-originated history and a report that was never queued upload neither.
        actor == Actor.TEAM -> "skipped"
        !uploadEnabled() -> "off"
        // History follows its report: only a report that is pending or already sent gets its
        // entries queued; failed, off or skipped reports leave them 'skipped'.
        r.upload == "pending" || r.upload == "sent" -> "pending"
        else -> "skipped"
    }

    // The list is copied under its lock and the callbacks run outside it.
    private fun historyQueued() = synchronized(historyAdded) { historyAdded.toList() }.forEach { runCatching { it() } }

    fun pendingUploads(limit: Int = 20): List<Report> = db.query("reports", null, "upload_state = ?",
        arrayOf("pending"), null, null, "id ASC", limit.toString()).use { c ->
        val out = mutableListOf<Report>(); while (c.moveToNext()) out += row(c, emptyList()); out
    }

    fun markUploaded(id: Long, remoteId: Long) { val cv = ContentValues().apply {
        put("upload_state", "sent"); put("remote_id", remoteId); put("uploaded_at", clock()); putNull("upload_error")
    }; setUpload(id, cv) }
    fun markUploadError(id: Long, error: String, permanent: Boolean) { val cv = ContentValues().apply {
        put("upload_error", error.take(300)); if (permanent) put("upload_state", "failed")
    }; setUpload(id, cv) }

    /** Stop shipping and forget the queued (not-yet-sent) opt-ins; anything already sent
     *  stays exactly where it is. */
    fun stopPendingUploads() { val cv = ContentValues().apply { put("upload_state", "off") }
        // Only 'pending' rows change; 'sent' and 'failed' rows keep their state.
        db.update("reports", cv, "upload_state = ?", arrayOf("pending"))
        // Queued history rides on a report that will never be uploaded: it goes with it.
        db.update("history", cv, "upload_state = ?", arrayOf("pending"))
    }

    /**
     * Queued history entries, each paired with its report's upload state and remote id, so the
     * caller can tell whether the parent report exists remotely yet. Read in one query so a page
     * is internally consistent.
     */
    fun pendingHistory(limit: Int = 50): List<PendingHistory> = db.rawQuery(
        "SELECT h.*, r.upload_state AS r_upload, r.remote_id AS r_remote FROM history h JOIN reports r ON r.id = h.report_id" +
            " WHERE h.upload_state = ? ORDER BY h.id ASC LIMIT $limit", arrayOf("pending"),
    ).use { c -> val out = mutableListOf<PendingHistory>(); while (c.moveToNext()) {
        out += PendingHistory(
            reportId = c.getLong(c.getColumnIndexOrThrow("report_id")),
            reportUpload = c.getString(c.getColumnIndexOrThrow("r_upload")) ?: "skipped",
            remoteId = c.getColumnIndexOrThrow("r_remote").let { i -> if (c.isNull(i)) null else c.getLong(i) },
            item = historyRow(c),
        )
    }; out }

    /** Sets the upload state of one history entry. */
    fun markHistory(historyId: Long, state: String) { val cv = ContentValues().apply {
        put("upload_state", state) }
        db.update("history", cv, "id = ?", arrayOf(historyId.toString())) }

    data class PendingHistory(val reportId: Long, val reportUpload: String, val remoteId: Long?, val item: HistoryItem)

    private fun setUpload(id: Long, v: ContentValues) { db.update("reports", v, "id = ?", arrayOf(id.toString())); _changed.value += 1 }

    /** Resolve an image by its stored name, refusing anything that is not a direct child of the dir. */
    fun imageFile(name: String): File? = File(dir, name)
        .takeIf { it.exists() && it.parentFile == dir }

    fun counts(): Map<ReportStatus, Int> {
        db.rawQuery("SELECT status, COUNT(*) FROM reports GROUP BY status", null).use { c ->
            val m = mutableMapOf<ReportStatus, Int>()
            // Statuses that ReportStatus.of does not know are left out of the map rather than
            // failing.
            while (c.moveToNext()) ReportStatus.of(c.getString(0))?.let { m[it] = c.getInt(1) }
            return m
        }
    }
    // where is put directly into the SQL; callers pass fixed clauses and send values only through
    // args.
    private fun count(where: String, vararg args: String): Int =
        db.rawQuery("SELECT COUNT(*) FROM reports WHERE $where", args).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /** True when the entry must be uploaded (the caller wakes the uploader AFTER its own enqueue). */
    private fun addHistory(
        id: Long, s: ReportStatus, by: String, note: String?, at: Long,
        kind: String = "status", actor: Actor, upload: String,
    ): Boolean {
        db.insert("history", null, ContentValues().apply {
            put("report_id", id); put("at", at); put("status", s.id)
            put("by", by); put("note", note); put("kind", kind)
            put("actor", actor.id); put("upload_state", upload)
        }); return upload == "pending"
    }

    private fun history(id: Long): List<HistoryItem> = db.query("history", null, "report_id = ?",
        arrayOf(id.toString()), null, null, "id ASC").use { c ->
        val out = mutableListOf<HistoryItem>(); while (c.moveToNext()) out += historyRow(c); out
    }

    private fun historyRow(c: Cursor) = HistoryItem(
        at = c.getLong(c.getColumnIndexOrThrow("at")),
        status = ReportStatus.of(c.str("status"))!!,
        by = c.str("by") ?: "", note = c.str("note"),
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        // kind NULL is read as a status move.
        kind = c.str("kind") ?: "status",
        actor = Actor.of(c.str("actor")),
    )

    private fun Cursor.str(col: String) = getColumnIndexOrThrow(col).let { if (isNull(it)) null else getString(it) }

    private fun row(c: Cursor, history: List<HistoryItem>) = Report(
        id = c.getLong(c.getColumnIndexOrThrow("id")),
        kind = ReportKind.of(c.str("kind"))!!,
        description = c.str("description") ?: "",
        noAutofix = c.getLong(c.getColumnIndexOrThrow("no_autofix")) == 1L,
        status = ReportStatus.of(c.str("status"))!!,
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
        updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at")),
        captureSource = c.str("capture_source") ?: "form",
        agentId = c.str("agent_id"), agent = c.str("agent"),
        context = JSONObject(c.str("context_json") ?: "{}"),
        log = JSONArray(c.str("log_json") ?: "[]"),
        images = JSONArray(c.str("images_json") ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) } },
        lastBy = c.str("last_by"), history = history,
        upload = c.str("upload_state") ?: "skipped",
        remoteId = c.getColumnIndexOrThrow("remote_id").let { if (c.isNull(it)) null else c.getLong(it) },
        uploadedAt = c.getColumnIndexOrThrow("uploaded_at").let { if (c.isNull(it)) 0L else c.getLong(it) },
        uploadError = c.str("upload_error"),
    )

    // onCreate builds the version 3 schema by running the same column helpers as onUpgrade, so
    // fresh and upgraded databases end up with identical tables and indexes.
    private class Helper(ctx: Context) : SQLiteOpenHelper(ctx, "feedback.db", null, 3) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE reports (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, description TEXT NOT NULL,
                no_autofix INTEGER NOT NULL, status TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
                capture_source TEXT NOT NULL, agent_id TEXT, agent TEXT, context_json TEXT, log_json TEXT, images_json TEXT, last_by TEXT)""")
            db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, report_id INTEGER NOT NULL, at INTEGER NOT NULL, status TEXT NOT NULL, by TEXT NOT NULL, note TEXT)")
            db.execSQL("CREATE INDEX reports_status ON reports(status, id)")
            db.execSQL("CREATE INDEX history_report ON history(report_id, id)")
            addUploadColumns(db)
            addHistoryColumns(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Rows that existed before the upload columns are marked 'skipped', so an upgrade
            // never uploads existing data.
            if (oldVersion < 2) { addUploadColumns(db); db.execSQL("UPDATE reports SET upload_state = 'skipped'") }
            // Pre-version-3 history is marked 'skipped' with kind 'status'; actor stays NULL for
            // those rows.
            if (oldVersion < 3) { addHistoryColumns(db); db.execSQL("UPDATE history SET upload_state = 'skipped', kind = 'status'") }
        }

        private fun addHistoryColumns(db: SQLiteDatabase) {
            db.execSQL("ALTER TABLE history ADD COLUMN kind TEXT")
            db.execSQL("ALTER TABLE history ADD COLUMN actor TEXT")
            db.execSQL("ALTER TABLE history ADD COLUMN upload_state TEXT")
            // CREATE INDEX has no IF NOT EXISTS, so this helper must run only once per database; a
            // second run throws.
            db.execSQL("CREATE INDEX history_upload ON history(upload_state, id)")
        }

        private fun addUploadColumns(db: SQLiteDatabase) {
            db.execSQL("ALTER TABLE reports ADD COLUMN upload_state TEXT")
            db.execSQL("ALTER TABLE reports ADD COLUMN remote_id INTEGER")
            db.execSQL("ALTER TABLE reports ADD COLUMN uploaded_at INTEGER")
            db.execSQL("ALTER TABLE reports ADD COLUMN upload_error TEXT")
            db.execSQL("CREATE INDEX reports_upload ON reports(upload_state, id)")
        }
    }
}
