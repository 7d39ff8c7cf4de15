package cc.sylatro.app.outbound

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Append-only SQLite log of outbound traffic.
 *
 * Writes are fire-and-forget on a single background thread so callers never block on
 * disk. List/detail split: [query] takes a projection so the big request/response
 * previews are excluded from the common list view and only pulled by [get] for the
 * detail view.
 */
class OutboundStore(context: Context, private val retention: Retention = Retention(), dbName: String = "outbound.db") {

    data class Retention(val maxEntries: Int = 10_000, val maxDays: Int = 30)

    private val db: SQLiteDatabase = Helper(context, dbName).writableDatabase
    /**
     * As a daemon thread it does not hold the process open, so queued writes can be lost at exit
     * unless flush() runs first.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sylatro-outbound-writer").apply { isDaemon = true }
    }
    private var writesSinceTrim = 0

    fun append(e: OutboundEntry) {
        writer.execute {
            // Failures are dropped silently, and callers get no signal that a row was lost.
            runCatching {
                db.insert("outbound", null, values(e))
                // Only touched on the single writer thread, so it needs no locking. Trim runs
                // every 100 appends, so the table can go past maxEntries by up to 99 rows until
                // then.
                writesSinceTrim++
                if (writesSinceTrim >= 100) { writesSinceTrim = 0; trim() }
            }
        }
    }

    /** Block until previously-queued writes have landed. */
    fun flush() {
        // The executor runs one task at a time in order, so this empty task finishes only after
        // everything queued before it.
        writer.submit { }.get()
    }

    /**
     * Query outbound rows by [q]. [light] excludes the per-row request/response previews
     * (used by list views); [get] always returns full detail.
     */
    fun query(q: OutboundQuery, light: Boolean = false): List<OutboundEntry> {
        val (sql, args) = q.where()
        val cols = if (light) LIGHT else null
        return db.query("outbound", cols, sql, args, null, null, q.orderBy, q.limit.toString()).use { c ->
            rows(c)
        }
    }

    /** Count rows matching ([q]). */
    fun count(q: OutboundQuery): Int {
        val (sql, args) = q.where()
        return db.rawQuery("SELECT COUNT(*) FROM outbound WHERE $sql", args).use { c ->
            if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Read every row matching ([q]) in pages of 500, ignoring [q]'s own limit, cursor and order:
     * newest first when [newestFirst]. Stops when a short page comes back or at least [max] rows
     * have been collected.
     */
    fun all(q: OutboundQuery, max: Int = 50_000, light: Boolean = false, newestFirst: Boolean = true): List<OutboundEntry> {
        val out = ArrayList<OutboundEntry>()
        var cursor: Long? = null
        while (out.size < max) {
            // Pages are keyed on the last id seen, in the direction being walked. Because max is
            // only checked between pages, the result can run up to 499 rows past max.
            val page = query(q.copy(limit = 500, ascending = !newestFirst, cursor = cursor), light)
            out.addAll(page)
            if (page.size < 500) break
            cursor = page.last().id
        }
        return out
    }

    /** Earliest `ts` per host for the agents and actors of [q]; its other filters are ignored. */
    fun firstSeen(q: OutboundQuery): Map<String, Long> {
        // Rebuilt from agentIds and actors alone, which drops every other filter in q.
        val (sql, args) = OutboundQuery(agentIds = q.agentIds, actors = q.actors).where()
        return db.rawQuery("SELECT host, MIN(ts) FROM outbound WHERE $sql GROUP BY host", args).use { c ->
            val map = HashMap<String, Long>()
            while (c.moveToNext()) map[c.getString(0)] = c.getLong(1)
            map
        }
    }

    /** Full row by id, previews included, for a detail view. */
    fun get(id: Long): OutboundEntry? =
        db.query("outbound", null, "id = ?", arrayOf(id.toString()), null, null, null).use { c ->
            rows(c).firstOrNull()
        }

    /** Largest row id (0 when empty). */
    fun latestId(): Long =
        db.rawQuery("SELECT MAX(id) FROM outbound", null).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
        }

    /** Run retention now on the writer thread, after any queued writes, and wait for it. */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun trimNow() {
        writer.submit { trim() }.get()
    }

    private fun trim() {
        // The Long literal makes this Long arithmetic. 30 days is 2,592,000,000 ms, which is past
        // Int range.
        val cutoff = System.currentTimeMillis() - retention.maxDays * 86_400_000L
        db.delete("outbound", "ts < ?", arrayOf(cutoff.toString()))
        // Keeps the newest maxEntries rows by id. The subquery finds the id one past that count,
        // so with 10,050 rows the 50 oldest go. With maxEntries rows or fewer it yields NULL, and
        // nothing is deleted.
        db.execSQL(
            "DELETE FROM outbound WHERE id <= (SELECT id FROM outbound ORDER BY id DESC LIMIT 1 OFFSET ${retention.maxEntries})",
        )
    }

    private fun values(e: OutboundEntry) = ContentValues().apply {
        put("ts", e.ts)
        put("host", e.host)
        put("service", e.service)
        put("method", e.method)
        put("path", e.path)
        put("purpose", e.purpose)
        put("agent_id", e.agentId)
        put("agent", e.agent)
        // Every category is wrapped in commas, so ["a","b"] is stored as ",a,b," and an empty list
        // as ",". The split in rows() drops the empty pieces and gives the list back.
        put("categories", if (e.categories.isNotEmpty()) e.categories.joinToString(",", ",", ",") else ",")
        put("bytes_sent", e.bytesSent)
        put("bytes_received", e.bytesReceived)
        put("status", e.status)
        put("error", e.error)
        put("duration_ms", e.durationMs)
        put("transport", e.transport)
        put("query", e.query?.toString())
        put("headers", e.headers?.toString())
        put("request_digest", e.requestDigest)
        put("request_type", e.requestType)
        put("request_preview", e.requestPreview)
        put("response_type", e.responseType)
        put("response_preview", e.responsePreview)
    }

    private fun rows(c: Cursor): List<OutboundEntry> {
        val out = ArrayList<OutboundEntry>(c.count)
        while (c.moveToNext()) {
            fun s(col: String): String? {
                // Columns left out of the projection give index -1 and read as null. This is how
                // the light query leaves the previews, query and headers empty.
                val i = c.getColumnIndex(col); return if (i < 0 || c.isNull(i)) null else c.getString(i)
            }
            fun l(col: String): Long? {
                val i = c.getColumnIndex(col); return if (i < 0 || c.isNull(i)) null else c.getLong(i)
            }
            // Malformed JSON becomes null instead of failing the whole row.
            fun obj(col: String): JSONObject? = s(col)?.let { runCatching { JSONObject(it) }.getOrNull() }
            out.add(
                OutboundEntry(
                    id = l("id")!!,
                    ts = l("ts")!!,
                    host = s("host")!!,
                    service = s("service")!!,
                    method = s("method")!!,
                    path = s("path")!!,
                    purpose = s("purpose")!!,
                    agentId = s("agent_id"),
                    agent = s("agent")!!,
                    categories = s("categories")!!.split(',').filter { it.isNotEmpty() },
                    bytesSent = l("bytes_sent")!!,
                    bytesReceived = l("bytes_received")!!,
                    status = l("status")!!.toInt(),
                    error = s("error"),
                    durationMs = l("duration_ms")!!,
                    transport = s("transport")!!,
                    query = obj("query"),
                    headers = obj("headers"),
                    requestDigest = s("request_digest"),
                    requestType = s("request_type"),
                    requestPreview = s("request_preview"),
                    responseType = s("response_type"),
                    responsePreview = s("response_preview"),
                ),
            )
        }
        return out
    }

    private class Helper(ctx: Context, name: String) : SQLiteOpenHelper(ctx, name, null, 1) {
        override fun onConfigure(db: SQLiteDatabase) {
            // WAL lets reads on caller threads go on while the writer thread inserts.
            db.enableWriteAheadLogging()
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE outbound (
                id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL, host TEXT NOT NULL, service TEXT NOT NULL,
                method TEXT NOT NULL, path TEXT NOT NULL, purpose TEXT NOT NULL, agent_id TEXT, agent TEXT NOT NULL,
                categories TEXT NOT NULL, bytes_sent INTEGER NOT NULL, bytes_received INTEGER NOT NULL, status INTEGER NOT NULL,
                error TEXT, duration_ms INTEGER NOT NULL, transport TEXT NOT NULL, query TEXT, headers TEXT,
                request_digest TEXT, request_type TEXT, request_preview TEXT, response_type TEXT, response_preview TEXT)""",
            )
            db.execSQL("CREATE INDEX outbound_ts ON outbound(ts)")
            db.execSQL("CREATE INDEX outbound_agent ON outbound(agent_id, id)")
            db.execSQL("CREATE INDEX outbound_host ON outbound(host, id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        /** List-view projection: everything except query, headers and the (potentially large) previews. */
        private val LIGHT = arrayOf(
            "id", "ts", "host", "service", "method", "path", "purpose", "agent_id", "agent",
            "categories", "bytes_sent", "bytes_received", "status", "error", "duration_ms", "transport",
            "request_digest", "request_type", "response_type",
        )
    }
}
