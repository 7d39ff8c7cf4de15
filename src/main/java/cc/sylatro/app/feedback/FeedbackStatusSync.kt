package cc.sylatro.app.feedback

import android.os.Build
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.update.UpdateLogic
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Pulls the Sylatro team's status changes for submitted reports and applies them to the local
 * reports. The request is signed like the other feedback calls; a refusal is handed to
 * FeedbackUploader.onSignedRefusal.
 */
internal object FeedbackStatusSync {

    const val BY = "Sylatro team"

    // The shared client with a short call timeout, so an opportunistic pull can't stall for long.
    private val quick by lazy {
        FeedbackUploader.client.newBuilder()
            .callTimeout(4, TimeUnit.SECONDS).build()
    }
    // freshen() pulls at most once per FRESH_MS.
    private const val FRESH_MS = 60_000L
    @Volatile private var lastFresh = 0L

    /** Best-effort single-page pull. Skipped when one ran within FRESH_MS or when another
     *  pull currently holds the lock; failures are swallowed. */
    fun freshen(app: BridgeApp) {
        if (!FeedbackUploader.configured || !app.settings.feedbackUpload) return
        synchronized(this) {
            val now = System.currentTimeMillis()
            // Checking and stamping inside one lock lets only one caller through per window. The
            // stamp is set before pulling, so a failed pull still blocks retries for FRESH_MS.
            if (now - lastFresh < FRESH_MS) return
            lastFresh = now
        }
        // Don't wait for a pull that is already running: it fetches the same answer.
        if (!lock.tryLock()) return
        try {
            // The Outcome is dropped: a RETRY here is only picked up by the next freshen or the
            // worker.
            runCatching { pull(app, quick, maxPages = 1) }
        } finally {
            lock.unlock()
        }
    }

    /** DONE when the run is over, RETRY on a retryable failure — offline, timeout, throttle,
     *  5xx, unreadable body. Refusals settle as DONE without retrying. */
    enum class Outcome { DONE, RETRY }

    // One pull at a time: concurrent pulls would read the same persisted cursor, apply the
    // same moves and interleave the cursor writes.
    private val lock = ReentrantLock()

    // Persisted watermark of the last applied update.
    private const val CURSOR = "team_cursor"
    private const val CURSOR_ID = "team_cursor_id"

    /** Full pull for the worker; waits for any pull already running. */
    fun run(app: BridgeApp): Outcome = lock.withLock { pull(app, FeedbackUploader.client, maxPages = 5) }

    /** One pull, called with the lock held. maxPages bounds how many update pages a single
     *  call fetches. */
    private fun pull(app: BridgeApp, client: OkHttpClient, maxPages: Int): Outcome {
        val p = FeedbackUploader.prefs(app)
        repeat(maxPages) {
            // Re-read on every page, because the previous page has just written the cursor back.
            val since = p.getLong(CURSOR, 0)
            // A stored id of -1 or none means no id, and the since_id parameter is left out.
            val sinceId = p.getLong(CURSOR_ID, -1L).takeIf { it >= 0 }
            val cursorQ = sinceId?.let { "&since_id=$it" } ?: ""
            val url = ("https://status-relay.example".trimEnd('/') +
                "/v1/reports/updates?since=$since$cursorQ").toHttpUrl()
            // The body is read inside use {}: execute() returns once the headers arrive, and a
            // stalled body only surfaces as an IOException from the read.
            var body = ""
            try {
                // No signing possible: nothing to pull.
                val auth = FeedbackUploader.auth(app, "GET", url, ByteArray(0), false)
                    ?: return Outcome.DONE
                client.newCall(
                    Request.Builder().url(url)
                        .also { b -> auth.forEach { (k, v) -> b.header(k, v) } }
                        .header(
                            "User-Agent",
                            UpdateLogic.userAgent(appVersion(app), Build.VERSION.RELEASE)
                        )
                        .get().build()
                ).execute().use { r ->
                    body = r.body?.string() ?: ""
                    // The body is read before the status check so that a refusal can pass it to
                    // onSignedRefusal.
                    if (r.code != 200) {
                        // 429 / 5xx are throttling and outages — the worker's retry is the right
                        // answer. Everything else is a refusal and settles without retrying.
                        if (r.code == 429 || r.code >= 500) return Outcome.RETRY
                        FeedbackUploader.onSignedRefusal(app, r.code, body)
                        return Outcome.DONE
                    }
                }
            } catch (e: IOException) {
                return Outcome.RETRY
            }
            // An unparseable body must not move the cursor.
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return Outcome.RETRY
            val updates = json.optJSONArray("updates") ?: JSONArray()
            // Updates are applied before the cursor is saved, so an interruption here fetches them
            // again rather than skipping them.
            for (i in 0 until updates.length()) apply(app, updates.getJSONObject(i))
            // A missing "cursor" keeps the current value. A missing or null "cursor_id" clears the
            // stored id.
            p.edit().putLong(CURSOR, json.optLong("cursor", since)).apply {
                if (json.has("cursor_id") && !json.isNull("cursor_id")) {
                    putLong(CURSOR_ID, json.getLong("cursor_id"))
                } else remove(CURSOR_ID)
            }.apply()
            // A missing "more" ends the run.
            if (!json.optBoolean("more", false)) return Outcome.DONE
        }
        // Pages exhausted: the cursor advanced through the pages fetched, so the next pull
        // picks up where this one left off.
        return Outcome.DONE
    }

    /** Applies one team update to the matching local report, if it exists and the status
     *  machine allows the move; a successful move is written to the audit log. */
    private fun apply(app: BridgeApp, u: JSONObject) {
        // Updates for reports not held locally are dropped, and the cursor still moves past them.
        val report = app.feedback.get(u.optLong("phone_report_id", -1L)) ?: return
        // fromTeam returning null means the move isn't allowed, so the update is ignored.
        val to = StatusMachine.fromTeam(report.status, u.optString("status")) ?: return
        // The isNull check is needed because optString returns a JSON null as the text "null".
        val note = u.optString("team_note", "").takeIf { it.isNotBlank() && !u.isNull("team_note") }
        // A failed move is swallowed without an audit line, and the remaining updates are still
        // applied.
        runCatching { app.feedback.move(report.id, to, Actor.TEAM, BY, note) }
            .onSuccess {
                app.log.system(
                    "audit", "feedback",
                    "The Sylatro team marked report ${report.number} ${to.id}",
                )
            }
    }

}
