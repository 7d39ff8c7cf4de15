/*
 * Stores files that agents upload, with the bytes in a private directory and a JSON metadata
 * record in shared preferences, both under the same random UUID. Each public call is synchronized
 * and prunes stale records first. save streams the input into the directory and checks quota as
 * bytes arrive. It writes the metadata only after the copy finishes, and deletes the file if any
 * step fails.
 */
package cc.sylatro.app.planned

import android.content.Context
import android.content.SharedPreferences
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ErrorCatalog
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

class Transfers(private val app: BridgeApp) {
    private val dir = File(app.filesDir, "transfers").apply { mkdirs() }
    private val prefs = app.getSharedPreferences("transfers", Context.MODE_PRIVATE)

    /**
     * Null filters match everything. Values that fail to parse as JSON are dropped, and results
     * are sorted newest first.
     */
    @Synchronized fun list(agentId: String? = null, kind: String? = null) = run {
        prune()
        prefs.all.values.mapNotNull { runCatching { JSONObject(it as String) }.getOrNull() }
            .filter { (agentId == null || it.optString("agent_id") == agentId) && (kind == null || it.optString("kind") == kind) }
            .sortedByDescending { it.optLong("created_at") }
    }

    @Synchronized fun save(agentId: String, name: String, mime: String, kind: String, input: InputStream): JSONObject = input.use {
        Rules.name(name)
        prune()
        if (kind == "files" && Rules.installable(name, mime))
            throw ErrorCatalog.error("invalid_parameter", "App packages cannot be sent through file transfers. Use the verified updater.")
        if (!Regex("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+").matches(mime))
            throw ErrorCatalog.error("invalid_parameter", "mime must be a valid MIME type.")
        // The totals are taken once, before writing, so fits always compares the existing
        // transfers against the single growing size.
        val entries = list(); val files = entries.filter { it.optString("kind") == "files" }
        val agentFiles = files.filter { it.optString("agent_id") == agentId }
        fun fits(size: Long) = Rules.transferFits(
            entries.sumOf { it.optLong("size_bytes") }, entries.size,
            files.sumOf { it.optLong("size_bytes") }, files.size,
            agentFiles.sumOf { it.optLong("size_bytes") }, agentFiles.size, size, kind == "files")
        // Calling fits(0) rejects the upload before anything is read if the existing transfers
        // alone already fail the check.
        if (!fits(0)) throw ErrorCatalog.error("quota_exceeded", "Remove old transfers. Agent uploads have 25 MB / 25 files each and 50 MB / 50 files together; owner shares reserve the remaining storage.")
        val id = UUID.randomUUID().toString()
        val file = File(dir, id)
        try {
            input.use { stream -> FileOutputStream(file).use { out ->
                var total = 0L; val buffer = ByteArray(8192); while (true) { val n = stream.read(buffer); if (n < 0) break
                    // The check runs after every chunk of up to 8192 bytes with the running total,
                    // so an oversized stream stops partway through.
                    total += n; if (!fits(total)) throw ErrorCatalog.error("payload_too_large", "Transfers are limited to 25 MB each and 100 MB total.")
                    out.write(buffer, 0, n) }
            } }
            // size_bytes comes from the written file's length, and mime is cut to 100 characters.
            JSONObject().put("id", id).put("agent_id", agentId).put("name", name).put("mime", mime.take(100))
                .put("kind", kind).put("size_bytes", file.length()).put("created_at", System.currentTimeMillis()).also {
                    // commit is synchronous and returns false on failure. The resulting throw
                    // reaches the catch, which deletes the written file.
                    if (!prefs.edit().putString(id, it.toString()).commit()) throw IOException("Could not save transfer")
                }
        } catch (error: Exception) { file.delete(); throw error }
    }

    private fun listSize() = prefs.all.values.sumOf { runCatching { JSONObject(it as String).optLong("size_bytes") }.getOrDefault(0L) }
    /**
     * A missing id, or a record owned by a different agent when agentId is given, both raise
     * not_found.
     */
    @Synchronized fun get(id: String, agentId: String? = null) = run { prune(); (prefs.getString(id, null)?.let(::JSONObject)
        ?: throw ErrorCatalog.error("not_found", "No such transfer.")).also { if (agentId != null && it.getString("agent_id") != agentId) throw ErrorCatalog.error("not_found", "No such transfer of yours.") } }
    fun file(o: JSONObject) = File(dir, o.getString("id"))
    /**
     * The preference entry is always removed. The file is deleted only when the id is 36
     * characters of hex digits and dashes.
     */
    @Synchronized fun delete(id: String) { prefs.edit().remove(id).commit(); if (id.matches(Regex("[a-f0-9-]{36}"))) File(dir, id).delete() }
    @Synchronized private fun prune() {
        // 30 days in milliseconds is 2,592,000,000.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        prefs.all.forEach { (id, value) -> val item = runCatching { JSONObject(value as String) }.getOrNull()
            // A record is deleted if it cannot be parsed, is older than the cutoff, or its
            // agent_id no longer resolves to an agent.
            if (item == null || item.optLong("created_at") < cutoff || app.agents.get(item.optString("agent_id")) == null) delete(id) }
    }
}
