package cc.sylatro.app.log

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Base64
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.core.Keys
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/** Non-root local diagnostics: `logcat` limited to this app's UID and this app's
 *  process exit history from ApplicationExitInfo. */
object DeviceDiagnostics {
    /**
     * Accepted logcat buffer names; command rejects anything else before a process is started.
     */
    val BUFFERS = setOf("main", "system", "crash", "events", "all")
    /**
     * Byte cap applied both to captured logcat output in appLog and to the total trace bytes of
     * one exitPage call.
     */
    const val MAX_BYTES = 2 * 1024 * 1024

    /**
     * Validates both inputs, then builds the argument list, where -d dumps the buffer and exits
     * and -t keeps only the last `lines` lines.
     */
    fun command(buffer: String, lines: Int): List<String> {
        if (buffer !in BUFFERS) throw ErrorCatalog.error("invalid_parameter", "buffer must be main, system, crash, events or all.")
        if (lines !in 1..10_000) throw ErrorCatalog.error("invalid_parameter", "lines must be 1-10000.")
        return listOf("logcat", "-d", "-v", "threadtime", "-b", buffer, "-t", lines.toString())
    }

    /**
     * After Keys.scrub, masks bearer tokens and key=value or key: value secrets while keeping the
     * prefix through $1, so "token=abc123;" becomes "token=[redacted];".
     */
    fun scrub(s: String): String = Keys.scrub(s)
        .replace(Regex("(?i)(Bearer\\s+)[^\\s\"']+"), "$1[redacted]")
        .replace(Regex("(?i)((?:password|passwd|token|secret|api_key)\\s*[=:]\\s*)[^\\s,;\"']+"), "$1[redacted]")

    /**
     * Runs logcat on the IO dispatcher and returns its scrubbed, size-capped output with exit
     * status, timeout and truncation flags.
     */
    suspend fun appLog(buffer: String, lines: Int): JSONObject = withContext(Dispatchers.IO) {
        val process = ProcessBuilder(command(buffer, lines)).redirectErrorStream(true).start()
        val captured = ByteArrayOutputStream()
        var truncated = false
        // A separate daemon thread drains the merged stdout and stderr so the child cannot block
        // on a full pipe while this coroutine waits on it.
        val reader = Thread {
            runCatching {
                process.inputStream.use { input ->
                    val buf = ByteArray(8 * 1024); while (true) {
                        val n = input.read(buf); if (n < 0) break
                        synchronized(captured) {
                            // Once the cap is reached, reads still drain the pipe but write
                            // nothing; for example, with 152 bytes left and an 8192-byte read, 152
                            // bytes are kept and truncated becomes true.
                            val remaining = MAX_BYTES - captured.size()
                            if (n > remaining) truncated = true
                            if (remaining > 0) captured.write(buf, 0, minOf(n, remaining))
                        }
                    }
                }
            }
        }.apply { isDaemon = true; start() }
        try {
            // After 10 seconds the process is killed, and exit_code is reported as null with
            // timed_out true.
            val completed = process.waitFor(10, TimeUnit.SECONDS)
            if (!completed) process.destroyForcibly()
            // Gives the reader up to one second to copy remaining output; the lock below keeps the
            // snapshot consistent if it is still writing.
            reader.join(1000)
            JSONObject().put("scope", "app_uid").put("buffer", buffer)
                .put("output", synchronized(captured) { scrub(captured.toString("UTF-8")) })
                .put("exit_code", if (completed) process.exitValue() else JSONObject.NULL)
                .put("truncated", truncated).put("timed_out", !completed)
                .put("retention", "Android rotating buffers; app UID only. Use /v1/adb/logcat for system logs.")
        } finally { process.destroy(); runCatching { process.inputStream.close() } }
    }

    /**
     * Below API 30 this returns an empty list; pid 0 and maxNum 0 ask for every recorded exit of
     * this package.
     */
    fun exits(ctx: Context): List<ApplicationExitInfo> =
        if (Build.VERSION.SDK_INT < 30) emptyList() else
            ctx.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(ctx.packageName, 0, 0)

    /**
     * The id joins timestamp, pid and reason and is the key archiveExits uses to deduplicate.
     */
    fun exitJson(e: ApplicationExitInfo): JSONObject = JSONObject()
        .put("id", "${e.timestamp}:${e.pid}:${e.reason}")
        .put("timestamp_ms", e.timestamp).put("process", scrub(e.processName)).put("pid", e.pid)
        .put("reason", e.reason).put("status", e.status).put("description", e.description?.let(::scrub) ?: JSONObject.NULL)
        .put("importance", e.importance).put("pss_kib", e.pss).put("rss_kib", e.rss)

    /** Writes every process exit not yet seen to the log; the ids of the exits
     *  currently reported by Android are kept in preferences for deduplication. */
    fun archiveExits(ctx: Context, log: LogStore) {
        // Without exit history there is nothing to archive, and the seen set is left unchanged.
        if (Build.VERSION.SDK_INT < 30) return
        val prefs = ctx.getSharedPreferences("diagnostic_exits", Context.MODE_PRIVATE)
        val seen = prefs.getStringSet("seen", emptySet())!!.toSet()
        val current = exits(ctx).sortedBy { it.timestamp }
        val next = mutableSetOf<String>()
        for (e in current) {
            // Every current id goes into next, so the stored set only tracks exits Android still
            // reports and drops ones it has discarded.
            val json = exitJson(e); val id = json.getString("id"); next += id
            if (id !in seen) log.append(LogEntry(
                ts = e.timestamp, channel = "diagnostic",
                level = if (e.reason in setOf(ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR)) "error" else "info", kind = "crash",
                message = "Android process exit: ${e.reason} (status ${e.status})", data = json))
        }
        // Flushing before committing the seen set means a failure in between repeats entries
        // rather than losing them.
        log.flush()
        prefs.edit().putStringSet("seen", next).commit()
    }

    fun exitPage(ctx: Context, before: Long?, limit: Int, trace: Boolean): JSONObject {
        if (Build.VERSION.SDK_INT < 30) throw ErrorCatalog.error("not_supported", "Android exit history needs Android 11 or later.")
        // Newest first, limited to exits strictly older than the before cursor.
        val exits = exits(ctx).filter { before == null || it.timestamp < before }.sortedByDescending { it.timestamp }
        // The page is extended to every exit sharing the limit-th timestamp, so the strict cursor
        // never skips ties; with timestamps 50, 40, 40, 30 and limit 2 it returns three. A limit
        // above the count, or below 1, returns all.
        val requested = exits.getOrNull(limit - 1)?.timestamp?.let { boundary -> exits.takeWhile { it.timestamp >= boundary } } ?: exits
        var remaining = MAX_BYTES
        val entries = requested.map { e ->
            val json = exitJson(e)
            // The byte budget is shared by the whole page, so later entries lose their traces once
            // earlier ones use it up.
            if (trace && remaining <= 0) json.put("trace_omitted", "page_byte_budget")
            if (trace && remaining > 0) {
                val bytes = runCatching {
                    e.traceInputStream?.use { input ->
                        val out = ByteArrayOutputStream(); val buf = ByteArray(8 * 1024)
                        // With 100 bytes left, reading stops at 101 bytes, which is enough to
                        // prove truncation while only 100 are kept.
                        while (out.size() <= remaining) { // read at most one byte past budget to prove truncation.
                            val n = input.read(buf, 0, minOf(buf.size, remaining + 1 - out.size()))
                            if (n < 0) break; out.write(buf, 0, n)
                        }
                        out.toByteArray()
                    }
                }.getOrElse { json.put("trace_error", it::class.java.simpleName); null }
                json.put("trace_available", bytes != null)
                if (bytes != null) {
                    val included = bytes.copyOf(minOf(bytes.size, remaining))
                    val truncated = bytes.size > remaining; remaining -= included.size
                    json.put("trace_truncated", truncated)
                    // Native crash traces are binary protobuf, so they are base64-encoded; other
                    // traces are treated as text and scrubbed.
                    if (e.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        json.put("trace_encoding", "base64-protobuf").put("trace", Base64.encodeToString(included, Base64.NO_WRAP))
                    } else {
                        json.put("trace_encoding", "utf-8").put("trace", scrub(String(included, Charsets.UTF_8)))
                    }
                }
            }
            json
        }
        // next_before is set only when exits remain past this page, and equals the oldest
        // timestamp returned.
        return JSONObject().put("entries", JSONArray(entries))
            .put("next_before", if (requested.size < exits.size) requested.last().timestamp else JSONObject.NULL)
            .put("retention", "Android-managed recent exits; persistent summaries: /v1/log?channel=diagnostic&kind=crash")
    }
}
