package cc.sylatro.app.log

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Persistent SQLite store for the one log. Writes never block the caller (a single background writer thread);
 * [append] is safe from any thread. Reads ([query]/[count]/[get]/[forEach]) are synchronous — call them off the main thread.
 * Retention is off by default (all limits 0), so the log never self-trims unless configured.
 *
 * Retention trims the AGENT channels (`audit`/`agent`) by the configured policy; `diagnostic` is a separately bounded debug buffer.
 */
class LogStore(context: Context, private val retention: () -> Retention) {

    data class Retention(val maxEntries: Int = 0, val maxDays: Int = 0, val maxDiagnostic: Int = 0)

    private val db = Helper(context).writableDatabase
    /**
     * A single thread keeps appends in call order, and being a daemon thread it does not keep the
     * process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "sylatro-log-writer").apply { isDaemon = true } }

    private val _latest = MutableStateFlow(queryLatestId())
    /** Emits the id of each committed write — drives [waitFor]. */
    val latestId: StateFlow<Long> = _latest

    /** Invoked on the writer thread after each persisted [append] (never for reads). Read each
     *  call, so it can be wired after construction; a throwing callback can't affect persistence. */
    @Volatile var onAppended: ((LogEntry) -> Unit)? = null

    private var writesSinceTrim = 0

    /** Persist one entry (fire-and-forget). Returns nothing; success/failure is internal (a disk error is dropped, not thrown to a hot path). */
    fun append(e: LogEntry) {
        writer.execute {
            runCatching {
                val id = db.insert("log", null, values(e))
                // insert returns -1 on failure, so only real ids are published and passed on to
                // onAppended.
                if (id > 0) _latest.value = id
                if (id > 0) onAppended?.let { runCatching { it(e) } }
                // Only the writer thread touches this counter, so it needs no locking. Limits are
                // enforced every 200 writes, so the log can exceed them by up to 199 entries in
                // between.
                if (++writesSinceTrim >= 200) { writesSinceTrim = 0; trim() }
            }
        }
    }

    /** Writes one diagnostic entry at level error for [kind]; [cause]'s class and message follow [message]. */
    fun error(kind: String, message: String, cause: Throwable? = null) =
        system("diagnostic", kind, message + (cause?.let { ": ${it.javaClass.simpleName}${it.message?.let { m -> ": $m" } ?: ""}" } ?: ""),
            level = "error")

    /** Convenience helper to write one system entry; the message is passed through [Redactor.string] first. */
    fun system(channel: String, kind: String, message: String, level: String = "info", data: JSONObject? = null) =
        append(LogEntry(ts = System.currentTimeMillis(), channel = channel, kind = kind,
            message = Redactor.string(message, 500), level = level, data = data))

    fun query(q: LogQuery): List<LogEntry> {
        val (sel, args) = q.where()
        db.query("log", null, sel, args, null, null, q.orderBy, q.limit.toString()).use {
            return rows(it)
        }
    }

    fun count(q: LogQuery): Int {
        val (sel, args) = q.where()
        db.rawQuery("SELECT COUNT(*) FROM log WHERE $sel", args).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun get(id: Long): LogEntry? {
        db.query("log", null, "id = ?", arrayOf(id.toString()), null, null, null).use {
            return rows(it).firstOrNull()
        }
    }

    /** Stream matching entries in bounded, ascending pages — never loads the whole range into memory. */
    fun forEach(q: LogQuery, block: (LogEntry) -> Unit) {
        // Caps the range at the id committed when the call starts, so entries appended while
        // paging are not streamed and the loop cannot chase the writer.
        val until = minOf(q.untilId ?: Long.MAX_VALUE, latestId.value + 1)
        var cursor = q.cursor
        while (true) {
            val page = query(q.copy(untilId = until, limit = 500, ascending = true, cursor = cursor))
            for (e in page) block(e)
            // A short page means the range is exhausted. A final page of exactly 500 costs one
            // more, empty, query.
            if (page.size < 500) break
            cursor = page.last().id
        }
    }

    /** Returns the entries with id > [afterId] matching [q]; if there are none yet, suspends up to [waitMs] for one to arrive. */
    suspend fun waitFor(q: LogQuery, afterId: Long, waitMs: Long): List<LogEntry> {
        // The caller's cursor is dropped so paging state cannot skip entries after afterId.
        val filtered = q.copy(sinceId = afterId, ascending = true, cursor = null)
        // Taken before the first query so a write landing in between still wakes the wait below.
        var seen = latestId.value
        val now = query(filtered)
        if (now.isNotEmpty()) return now
        withTimeoutOrNull(waitMs) {
            // Suspend until a write committed (id > seen), then re-query; repeat until something matching arrives or timeout.
            latestId.first { it > seen }
            while (true) {
                // Recorded before re-querying, so a write committed during the query still wakes
                // the next wait instead of being missed.
                seen = latestId.value
                if (query(filtered).isNotEmpty()) return@withTimeoutOrNull
                latestId.first { it > seen }
            }
        }
        // On timeout this returns whatever matches now, which may be empty. After a wake-up it
        // returns the same match the loop found.
        return query(filtered)
    }

    /** Wipe the agent-facing channels (audit+agent — diagnostics are kept) and record a `setting` entry
     *  (`by` = triggering client). Returns the number of entries removed. */
    fun clear(by: String): Int {
        // Runs on the caller's thread. The `setting` entry is appended afterwards, so the wipe
        // never removes it.
        val n = db.delete("log", "channel IN ('audit','agent')", null)
        append(LogEntry(ts = System.currentTimeMillis(), channel = "audit", kind = "setting",
            message = "$by cleared the log ($n entries)", data = JSONObject().put("cleared", n)))
        return n
    }

    /** Drain pending writes. */
    fun flush() { writer.submit {}.get() }

    private fun trim() {
        val r = retention()
        // Only the agent channels and the diagnostic buffer are trimmed; a limit of 0 disables that rule.
        if (r.maxDays > 0) {
            // Long arithmetic is needed because 30 days is 2,592,000,000 ms, which is past
            // Int.MAX_VALUE.
            val cutoff = System.currentTimeMillis() - r.maxDays * 86_400_000L
            db.delete("log", "channel IN ('audit','agent') AND ts < ?", arrayOf(cutoff.toString()))
        }
        if (r.maxEntries > 0) {
            // OFFSET picks the (maxEntries+1)-th newest id, and deleting at or below it keeps the
            // newest maxEntries. With maxEntries = 3 and ids 1..10, the cut is 7, so ids 8, 9 and
            // 10 remain. With too few rows the subquery is NULL and nothing is deleted.
            val cut = "(SELECT id FROM log WHERE channel IN ('audit','agent') ORDER BY id DESC LIMIT 1 OFFSET ${r.maxEntries})"
            db.execSQL("DELETE FROM log WHERE channel IN ('audit','agent') AND id <= $cut")
        }
        if (r.maxDiagnostic > 0) {
            val cut = "(SELECT id FROM log WHERE channel = 'diagnostic' ORDER BY id DESC LIMIT 1 OFFSET ${r.maxDiagnostic})"
            db.execSQL("DELETE FROM log WHERE channel = 'diagnostic' AND id <= $cut")
        }
    }

    /**
     * Reads the AUTOINCREMENT counter rather than MAX(id), so the value stays at the highest id
     * ever issued after clear or trim delete rows, and latestId never moves backwards. A fresh
     * database has no sqlite_sequence row, which gives 0.
     */
    private fun queryLatestId(): Long =
        db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name = 'log'", null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    private fun values(e: LogEntry) = ContentValues().apply {
        put("ts", e.ts); put("channel", e.channel); put("level", e.level); put("kind", e.kind)
        put("agent_id", e.agentId); put("agent", e.agent); put("source_ip", e.sourceIp)
        put("method", e.method); put("endpoint", e.endpoint); put("params", e.params?.toString())
        put("http", e.http); put("result", e.result); put("bytes_in", e.bytesIn); put("bytes_out", e.bytesOut)
        put("duration_ms", e.durationMs); put("request_id", e.requestId); put("message", e.message); put("data", e.data?.toString())
    }

    private fun rows(c: Cursor): List<LogEntry> {
        val out = ArrayList<LogEntry>(c.count)
        // `!!` matches the NOT NULL columns. Malformed params or data JSON reads as null rather
        // than failing the whole page.
        while (c.moveToNext()) out += LogEntry(
            id = c.lOrNull("id")!!, ts = c.lOrNull("ts")!!,
            channel = c.sOrNull("channel")!!, level = c.sOrNull("level")!!,
            kind = c.sOrNull("kind")!!,
            agentId = c.sOrNull("agent_id"), agent = c.sOrNull("agent"), sourceIp = c.sOrNull("source_ip"),
            method = c.sOrNull("method"), endpoint = c.sOrNull("endpoint"),
            params = c.sOrNull("params")?.let { runCatching { JSONObject(it) }.getOrNull() },
            http = c.iOrNull("http"), result = c.sOrNull("result"),
            bytesIn = c.lOrNull("bytes_in"), bytesOut = c.lOrNull("bytes_out"), durationMs = c.lOrNull("duration_ms"),
            requestId = c.sOrNull("request_id"), message = c.sOrNull("message").orEmpty(),
            data = c.sOrNull("data")?.let { runCatching { JSONObject(it) }.getOrNull() })
        return out
    }

    private fun Cursor.sOrNull(col: String): String? { val i = getColumnIndexOrThrow(col); return if (isNull(i)) null else getString(i) }
    private fun Cursor.lOrNull(col: String): Long? { val i = getColumnIndexOrThrow(col); return if (isNull(i)) null else getLong(i) }
    private fun Cursor.iOrNull(col: String): Int? { val i = getColumnIndexOrThrow(col); return if (isNull(i)) null else getLong(i).toInt() }

    private class Helper(ctx: Context) : SQLiteOpenHelper(ctx, "log.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""CREATE TABLE log (
                id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL, channel TEXT NOT NULL, level TEXT NOT NULL,
                kind TEXT NOT NULL, agent_id TEXT, agent TEXT, source_ip TEXT, method TEXT, endpoint TEXT, params TEXT,
                http INTEGER, result TEXT, bytes_in INTEGER, bytes_out INTEGER, duration_ms INTEGER, request_id TEXT,
                message TEXT, data TEXT)""")
            db.execSQL("CREATE INDEX log_ts ON log(ts)")
            db.execSQL("CREATE INDEX log_agent ON log(agent_id, id)")
            db.execSQL("CREATE INDEX log_channel ON log(channel, id)")
            db.execSQL("CREATE INDEX log_result ON log(result, id)")
        }
        /**
         * WAL lets synchronous reads on other threads run alongside the writer thread.
         */
        override fun onConfigure(db: SQLiteDatabase) { db.enableWriteAheadLogging() }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
