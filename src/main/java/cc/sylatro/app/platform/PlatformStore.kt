/*
 * Keeps an agent platform's state in one SQLite database: per-agent JSON records, an event log
 * read by cursor, scope grants with expiry times, idempotency keys and plain settings. The store
 * methods lock the store instance, so calls from several threads run one at a time. reserve links
 * the requests table to operation records through save inside one transaction, and emit appends
 * events that events later pages through by sequence number. The extension functions at the end
 * check fields of incoming JSON and throw ApiError with status 422 when a field is wrong.
 */
package cc.sylatro.app.platform

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import cc.sylatro.app.api.ApiError
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens the named database at schema version 1.
 */
class PlatformStore(context: Context, name: String = "agent-platform.db") :
    SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Each record keeps its whole JSON in value, while agent, kind and created are copied into
        // columns so list and trimFinished can filter and sort, helped by the record_owner index.
        db.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY, agent TEXT NOT NULL, kind TEXT NOT NULL, value TEXT NOT NULL, created INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX record_owner ON records(agent,kind,created)")
        // With AUTOINCREMENT, SQLite never reuses a seq after rows are pruned, so event cursors
        // only ever move forward.
        db.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY AUTOINCREMENT, agent TEXT NOT NULL, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE grants(agent TEXT NOT NULL, scope TEXT NOT NULL, expires INTEGER NOT NULL, PRIMARY KEY(agent,scope))")
        // Maps an agent's idempotency key to the digest of its input and the id of the operation
        // it created.
        db.execSQL("CREATE TABLE requests(agent TEXT NOT NULL, key TEXT NOT NULL, digest TEXT NOT NULL, operation TEXT NOT NULL, PRIMARY KEY(agent,key))")
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Returns fallback only when no row exists for the key.
     */
    @Synchronized fun setting(key: String, fallback: String = ""): String =
        readableDatabase.rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else fallback
        }

    /**
     * The write argument must be true, or Kotlin's require throws IllegalArgumentException; it
     * only keeps this overload apart from the read with a fallback.
     */
    @Synchronized fun setting(key: String, value: String, write: Boolean) {
        require(write)
        writableDatabase.execSQL("INSERT OR REPLACE INTO settings VALUES(?,?)", arrayOf(key, value))
    }

    /**
     * When no device id is stored, a random UUID is created and saved; the lock keeps two threads
     * from saving different ids.
     */
    val deviceId: String get() = synchronized(this) {
        setting("device_id").ifEmpty { UUID.randomUUID().toString().also { setting("device_id", it, true) } }
    }

    /**
     * A second grant for the same agent and scope replaces the earlier expiry.
     */
    @Synchronized fun grant(agent: String, scope: String, expires: Long) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO grants VALUES(?,?,?)", arrayOf(agent, scope, expires))
    }

    /**
     * A null scope deletes every grant the agent has.
     */
    @Synchronized fun revoke(agent: String, scope: String? = null) {
        if (scope == null) writableDatabase.delete("grants", "agent=?", arrayOf(agent))
        else writableDatabase.delete("grants", "agent=? AND scope=?", arrayOf(agent, scope))
    }

    /**
     * The expiry must be strictly later than now, so with expires 1000 and now 1000 the result is
     * false.
     */
    @Synchronized fun allowed(agent: String, scope: String, now: Long = System.currentTimeMillis()): Boolean =
        readableDatabase.rawQuery("SELECT expires FROM grants WHERE agent=? AND scope=?",
            arrayOf(agent, scope)).use { it.moveToFirst() && it.getLong(0) > now }

    /**
     * Maps each scope to its expiry, and expired grants are included because no time filter is
     * applied.
     */
    @Synchronized fun grants(agent: String): JSONObject {
        val result = JSONObject()
        readableDatabase.rawQuery("SELECT scope,expires FROM grants WHERE agent=?",
            arrayOf(agent)).use {
            while (it.moveToNext()) result.put(it.getString(0), it.getLong(1))
        }
        return result
    }

    /**
     * Takes the id from value or makes a UUID. If a record with that id belongs to another agent
     * or kind, it throws 409. On an update, created_at comes from the old record, so the record
     * keeps its place in the newest-first order. value itself is changed by the puts.
     */
    @Synchronized fun save(agent: String, kind: String, value: JSONObject): JSONObject {
        val id = value.optString("id").ifEmpty { UUID.randomUUID().toString() }
        // find is called without an agent or kind, so records owned by other agents are found too.
        val old = find(id)
        if (old != null && (old.optString("agent_id") != agent || old.optString("kind") != kind))
            throw ApiError(409, "resource_conflict", "Resource identity cannot change")
        value.put("id", id).put("agent_id", agent).put("kind", kind)
            .put("created_at", old?.optLong("created_at") ?: System.currentTimeMillis())
        writableDatabase.execSQL("INSERT OR REPLACE INTO records VALUES(?,?,?,?,?)",
            arrayOf(id, agent, kind, value.toString(),
                value.getLong("created_at")))
        // The caller gets a copy, so later changes to it do not touch value.
        return copy(value)
    }

    /**
     * Returns null both when no row exists and when the agent or kind filter does not match, so
     * callers cannot tell the two cases apart.
     */
    @Synchronized fun find(id: String, agent: String? = null, kind: String? = null): JSONObject? =
        readableDatabase.rawQuery("SELECT value FROM records WHERE id=?", arrayOf(id)).use {
            if (!it.moveToFirst()) return null
            JSONObject(it.getString(0)).takeIf { record ->
                (agent == null || record.optString("agent_id") == agent) &&
                    (kind == null || record.optString("kind") == kind)
            }
        }

    /**
     * Turns any null from find into a 404, including records that belong to another agent.
     */
    fun require(id: String, agent: String, kind: String? = null): JSONObject =
        find(id, agent, kind) ?: throw ApiError(404, "resource_not_found",
            "No such resource for this agent")

    /**
     * Returns records newest first with the limit clamped to 1..1000, so 0 becomes 1 and 5000
     * becomes 1000; a null filter is left out of the WHERE clause.
     */
    @Synchronized fun list(agent: String? = null, kind: String? = null,
                           limit: Int = 100): List<JSONObject> {
        val filter = ArrayList<String>(); val args = ArrayList<String>()
        if (agent != null) { filter.add("agent=?"); args.add(agent) }
        if (kind != null) { filter.add("kind=?"); args.add(kind) }
        val where = if (filter.isEmpty()) "" else " WHERE " + filter.joinToString(" AND ")
        readableDatabase.rawQuery("SELECT value FROM records$where ORDER BY created DESC " +
            "LIMIT ${limit.coerceIn(1, 1_000)}", args.toTypedArray()).use {
            val result = ArrayList<JSONObject>()
            while (it.moveToNext()) result.add(JSONObject(it.getString(0)))
            return result
        }
    }

    /**
     * LIMIT -1 means no limit in SQLite, so with keep 50 and 80 matching records the 30 oldest are
     * checked and only those whose status is in finished are deleted.
     */
    @Synchronized fun trimFinished(
        agent: String,
        kind: String,
        keep: Int,
        finished: Set<String>
    ) {
        val purge = ArrayList<String>()
        // Skips the newest `keep` records and removes only the older ones whose status is finished.
        readableDatabase.rawQuery(
            "SELECT id, value FROM records WHERE agent=? AND kind=? " +
                "ORDER BY created DESC LIMIT -1 OFFSET $keep",
            arrayOf(agent, kind)
        ).use {
            while (it.moveToNext()) {
                if (JSONObject(it.getString(1)).optString("status") in finished) {
                    purge.add(it.getString(0))
                }
            }
        }
        // Deletes run only after the cursor is closed, using the collected ids.
        for (id in purge) writableDatabase.delete("records", "id=?", arrayOf(id))
    }

    @Synchronized fun delete(id: String, agent: String) {
        writableDatabase.delete("records", "id=? AND agent=?", arrayOf(id, agent))
    }

    /**
     * Stores the event JSON with a timestamp and returns its seq. Afterwards it deletes every
     * event whose seq is more than 2000 below the highest one, so with a maximum of 2500, rows
     * below 500 go.
     */
    @Synchronized fun emit(agent: String, type: String, resource: String = "",
                           payload: JSONObject? = null): Long {
        val event = JSONObject().put("type", type).put("resource_id", resource)
            .put("at", System.currentTimeMillis())
        if (payload != null) event.put("data", payload)
        writableDatabase.execSQL("INSERT INTO events(agent,value) VALUES(?,?)",
            arrayOf(agent, event.toString()))
        // last_insert_rowid reads the seq of the insert just made on this connection.
        val sequence = readableDatabase.rawQuery("SELECT last_insert_rowid()", null).use {
            it.moveToFirst(); it.getLong(0)
        }
        // Keeps only the most recent 2000 events.
        writableDatabase.execSQL("DELETE FROM events WHERE seq < (SELECT COALESCE(MAX(seq),0)-2000 FROM events)")
        return sequence
    }

    /**
     * Covers all agents and returns 0 when the log is empty.
     */
    @Synchronized fun latestCursor(): Long =
        readableDatabase.rawQuery("SELECT COALESCE(MAX(seq),0) FROM events", null).use {
            it.moveToFirst(); it.getLong(0)
        }

    /**
     * Returns up to 100 of the agent's events after the given cursor, each tagged with its own seq
     * as cursor.
     */
    @Synchronized fun events(agent: String, after: Long): JSONObject {
        // Both bounds cover every agent's events, not just this agent's.
        val bounds = readableDatabase.rawQuery("SELECT COALESCE(MIN(seq),0),COALESCE(MAX(seq),0) FROM events", null).use {
            it.moveToFirst(); it.getLong(0) to it.getLong(1)
        }
        val events = JSONArray()
        // With after 10 and a global maximum of 40, no matching events give cursor 40, while
        // events 12 and 30 give cursor 30.
        var cursor = maxOf(after, bounds.second)
        readableDatabase.rawQuery("SELECT seq,value FROM events WHERE agent=? AND seq>? ORDER BY seq LIMIT 100",
            arrayOf(agent, after.toString())).use {
            while (it.moveToNext()) {
                cursor = it.getLong(0)
                events.put(JSONObject(it.getString(1)).put("cursor", cursor))
            }
        }
        // A gap means events after the caller's cursor were already pruned.
        return JSONObject().put("events", events).put("cursor", cursor)
            .put("gap", after > 0 && bounds.first > after + 1)
    }

    /**
     * Returns the operation together with true when it is new, or false when it is a replay. The
     * digest covers both command and body, so the same body under another command counts as
     * different input.
     */
    @Synchronized fun reserve(agent: String, key: String, command: String,
                              body: JSONObject): Pair<JSONObject, Boolean> {
        if (!key.matches(Regex("[A-Za-z0-9_-]{8,128}")))
            throw ApiError(422, "idempotency_required", "Use an 8–128 character Idempotency-Key")
        val envelope = JSONObject().put("command", command).put("body", body)
        val digest = digest(envelope)
        // The lookup and the insert share one transaction, which is only committed when no
        // exception is thrown.
        val db = writableDatabase; db.beginTransaction()
        return try {
            val existing = db.rawQuery("SELECT digest,operation FROM requests WHERE agent=? AND key=?",
                arrayOf(agent, key)).use {
                if (it.moveToFirst()) it.getString(0) to it.getString(1) else null
            }
            // A reused key replays its operation only when the input is identical.
            if (existing != null) {
                // When the digest matches, the stored operation is returned, or a stub with status
                // history_removed if that record was deleted.
                if (existing.first != digest)
                    throw ApiError(409, "idempotency_conflict", "This key was used for different input")
                (find(existing.second, agent, "operation")
                    ?: JSONObject().put("id", existing.second).put("status", "history_removed")
                        .put("agent_id", agent)) to false
            } else {
                // The quota counts pages in use times page size against 50 MiB: 14000 pages with
                // 1000 free at 4096 bytes gives 53,248,000 bytes, which is above 52,428,800, so a
                // 429 is thrown.
                val pages = readableDatabase.rawQuery("PRAGMA page_count", null).use {
                    it.moveToFirst(); it.getLong(0)
                }
                val free = readableDatabase.rawQuery("PRAGMA freelist_count", null).use {
                    it.moveToFirst(); it.getLong(0)
                }
                val pageSize = readableDatabase.rawQuery("PRAGMA page_size", null).use {
                    it.moveToFirst(); it.getLong(0)
                }
                if ((pages - free) * pageSize > 50L * 1024L * 1024L)
                    throw ApiError(429, "storage_quota",
                        "Review platform history and remove old data on the phone")
                // list never returns more than 1000, so reaching 1000 means the cap is hit;
                // operations of every status count toward it.
                if (list(agent, "operation", 1_000).size >= 1_000)
                    throw ApiError(429, "operation_limit",
                        "Review and remove completed operations before creating more")
                // The new operation starts as accepted. Its id comes from save and is stored in
                // requests in the same transaction.
                val operation = JSONObject().put("command", command).put("input", body)
                    .put("digest", digest).put("status", "accepted")
                save(agent, "operation", operation).also {
                    db.execSQL("INSERT INTO requests VALUES(?,?,?,?)",
                        arrayOf(agent, key, digest, it.getString("id")))
                } to true
            }.also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    companion object {
        /**
         * Deep copy made by writing the object out as text and parsing it again.
         */
        fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

        /**
         * Lowercase hex SHA-256 of the canonical text, which is always 64 characters.
         */
        fun digest(value: JSONObject): String =
            MessageDigest.getInstance("SHA-256").digest(canonical(value).toByteArray()).joinToString("") {
                "%02x".format(it)
            }

        // Serializes JSON with sorted object keys so equal content yields equal text.
        fun canonical(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
                JSONObject.quote(it) + ":" + canonical(value.get(it))
            }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
            // A Kotlin null and JSONObject.NULL both serialize as null.
            null, JSONObject.NULL -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }
}

/**
 * fallback applies only when the key is absent. A present value that is not a string, or a missing
 * key with no fallback, throws 422, and so does a string longer than max.
 */
fun JSONObject.text(key: String, max: Int = 4096, fallback: String? = null): String =
    when (val value = if (!has(key) && fallback != null) fallback else opt(key)) {
        is String -> value.also {
            if (it.length > max) throw ApiError(422, "invalid_parameter", "$key is too long")
        }
        else -> throw ApiError(422, "invalid_parameter", "$key must be text")
    }

/**
 * An absent key returns fallback without a range check. A value of 5.5 is rejected as not whole,
 * and a Long outside min..max is rejected before toInt could truncate it.
 */
fun JSONObject.whole(key: String, fallback: Int, min: Int, max: Int): Int {
    if (!has(key)) return fallback
    // Only integral JSON numbers are accepted; fractional values are rejected.
    val value = opt(key).takeIf { it is Int || it is Long } as? Number
        ?: throw ApiError(422, "invalid_parameter", "$key must be a whole number")
    if (value.toLong() !in min.toLong()..max.toLong()) {
        throw ApiError(422, "invalid_parameter", "$key must be $min–$max")
    }
    return value.toInt()
}

/**
 * Any key not listed throws 422, and the message does not name the field.
 */
fun JSONObject.only(vararg keys: String) {
    this.keys().asSequence().forEach {
        if (it !in keys) throw ApiError(422, "invalid_parameter", "Unknown field")
    }
}

/**
 * Each item must be a string of 1 to 256 characters, and max limits the raw count, so duplicates
 * are removed only after checking: ["a","a"] passes and becomes ["a"].
 */
fun JSONObject.strings(key: String, max: Int = 32): List<String> {
    val array = optJSONArray(key) ?: throw ApiError(422, "invalid_parameter", "$key must be a list")
    if (array.length() > max) throw ApiError(422, "invalid_parameter", "Too many $key")
    return (0 until array.length()).map {
        (array.opt(it) as? String)?.takeIf { item -> item.length in 1..256 }
            ?: throw ApiError(422, "invalid_parameter", "Invalid $key value")
    }.distinct()
}
