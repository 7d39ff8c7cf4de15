package cc.sylatro.app.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * On-device tally of feature usage keys, sent at most once per day as one
 * POST to `/api/usage`.
 *
 * Tallies are kept across restarts in usage_tallies.json. The file is also
 * written the moment a key is seen for the first time, and at least every
 * 30 seconds while counting.
 *
 * pendingCounts/pendingBatch make sending idempotent: the counts snapshot
 * and its batch UUID are saved before the POST and reused for every retry
 * of that same snapshot. Counts are only subtracted once the server has
 * answered (see batchForSend()/acknowledge() below).
 *
 * The user can turn collection off; that also drops everything not yet sent.
 */
class Usage(context: Context, private val base: String = BASE) {

    companion object {
        const val PREF = "usage_tallies_off"
        private const val DAY_MS = 24L * 60 * 60 * 1000
        private const val HOUR_MS = 60L * 60 * 1000
        private const val DEADLINE_MS = 15_000L
        const val MAX_KEYS = 300
        /**
         * A lowercase prefix, a colon, then 1 to 120 allowed characters, e.g. "screen:home".
         */
        val KEY = Regex("^[a-z]+:[A-Za-z0-9 /_{}.:-]{1,120}$")

        const val BASE = "https://sylatro.cc"

        /** Request body for `/api/usage`. */
        fun payload(batch: String, appVersion: Int, counts: Map<String, Int>): JSONObject =
            JSONObject().put("batch", batch).put("app_version", appVersion)
                .put("counts", JSONObject(counts))
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val file = File(context.filesDir, "usage_tallies.json")
    private val counts = HashMap<String, Int>()
    private var lastSent = 0L
    private var pendingBatch: String? = null
    private var pendingCounts: Map<String, Int>? = null
    // Time of the last save; count() saves again once this is 30s old.
    private var savedAt = 0L

    init { load() }

    /** Collection is on unless the stored "off" pref is set. */
    fun enabled(): Boolean = !prefs.getBoolean(PREF, false)

    fun setEnabled(on: Boolean) {
        // The pref stores "off", so a missing pref means enabled.
        prefs.edit().putBoolean(PREF, !on).apply()
        if (!on) synchronized(this) {
            // Drop not just future increments but any already-accumulated,
            // not-yet-sent tallies too -- "off" should mean "stop entirely",
            // not "stop counting new things but still send what's already
            // here".
            counts.clear()
            pendingBatch = null
            pendingCounts = null
            save()
        }
    }

    fun count(key: String) {
        if (!enabled() || !KEY.matches(key)) return
        // Re-check under the same monitor that setEnabled(false) clears under,
        // so a concurrent switch-off can't be undone by a late increment.
        synchronized(this) {
            if (!enabled()) return
            // Past 300 distinct keys, new keys are ignored while known keys still count.
            if (key !in counts && counts.size >= MAX_KEYS) return
            val first = key !in counts
            // Saturates instead of growing without bound.
            val next = ((counts[key] ?: 0) + 1).coerceAtMost(100000)
            counts[key] = next
            // A new key is written at once; further increments may go unsaved for up to 30 s.
            if (first || System.currentTimeMillis() - savedAt > 30_000) save()
        }
    }

    /** A copy of the tallies not yet sent. */
    fun pending(): Map<String, Int> = synchronized(this) { HashMap(counts) }

    /**
     * Sends at most one POST per day, and tries no more than once per hour.
     * A 200 or 400 answer acknowledges the batch; anything else is retried
     * later with the same batch.
     */
    fun flushIfDue(now: Long = System.currentTimeMillis()) {
        if (!enabled()) return
        val (batch, sent) = synchronized(this) {
            if (counts.isEmpty() || now - lastSent < DAY_MS) return
            // triedAt is set under the lock before posting, so a concurrent call or a failed
            // attempt waits an hour before the next try.
            if (now - triedAt < HOUR_MS) return
            triedAt = now
            batchForSend()  // counts are only subtracted on confirmed success --
                            // see acknowledge() and this class's comment above
        }
        // The POST runs outside the lock, so count() is not blocked for up to the 15 s deadline.
        try {
            // 1686 is the app version reported with the batch.
            val status = SafeHttp.post("$base/api/usage",
                SafeHttp.Policy.PUBLIC, mapOf("Content-Type" to "application/json"),
                payload(batch, 1686, sent).toString().toByteArray(),
                DEADLINE_MS)
            // A 400 also acknowledges, so a rejected batch is subtracted and never resent.
            if (status != 200 && status != 400) return
        } catch (_: SafeHttp.Failure) { return }
        acknowledge(batch, sent, now)
    }

    private var triedAt = 0L

    /**
     * Returns the pending batch id and a copy of its counts snapshot,
     * creating and saving them first if there is none yet.
     */
    internal fun batchForSend(): Pair<String, Map<String, Int>> = synchronized(this) {
        // An existing id is reused, so every retry of one snapshot carries the same batch.
        val batch = pendingBatch ?: UUID.randomUUID().toString().also { pendingBatch = it }
        // A snapshot, not the live `counts` -- increments keep arriving while
        // the POST is in flight and must neither be sent-then-also-kept nor lost.
        val snapshot = pendingCounts ?: HashMap(counts).also {
            pendingCounts = it
            // Saved before the POST, so after a restart the same snapshot is retried under the
            // same batch id.
            save()
        }
        batch to HashMap(snapshot)
    }

    /**
     * Subtracts the counts of a sent batch and clears the pending batch.
     * Ignored when [batch] is no longer the pending one.
     */
    internal fun acknowledge(batch: String, sent: Map<String, Int>, now: Long) {
        synchronized(this) {
            // A batch cleared by setEnabled(false) while its POST was in flight no longer matches,
            // so its counts are not subtracted from whatever was counted afterwards.
            if (pendingBatch != batch) return
            for ((k, v) in sent) {
                // Only the snapshot is removed: 5 sent while the tally reached 7 during the POST
                // leaves 2; a key no longer present goes negative and is dropped.
                val left = (counts[k] ?: 0) - v
                if (left > 0) counts[k] = left
                else counts.remove(k)
            }
            pendingBatch = null
            pendingCounts = null
            lastSent = now
            save()
        }
    }

    private fun load() {
        try {
            val o = JSONObject(file.readText())
            o.optJSONObject("counts")?.let { c ->
                for (k in c.keys()) if (KEY.matches(k)) counts[k] = c.optInt(k)
            }
            lastSent = o.optLong("last_sent")
            // optString gives "" for a missing field, which is read as no pending batch.
            pendingBatch = o.optString("batch").takeIf { it.isNotEmpty() }
            if (pendingBatch != null) {
                pendingCounts = o.optJSONObject("pending_counts")?.let { p ->
                    p.keys().asSequence().filter { KEY.matches(it) }.associateWith { p.optInt(it) }
                }
                // A batch without pending_counts: fall back to the current counts.
                ?: HashMap(counts)
            }
        } catch (_: Throwable) { /* fresh install or a corrupt file: start empty */ }
    }

    private fun save() {
        val o = JSONObject().put("counts", JSONObject(counts)).put("last_sent", lastSent)
        pendingBatch?.let { o.put("batch", it).put("pending_counts", JSONObject(pendingCounts ?: counts)) }
        savedAt = System.currentTimeMillis()
        try { file.writeText(o.toString()) } catch (_: Throwable) {}
    }
}
