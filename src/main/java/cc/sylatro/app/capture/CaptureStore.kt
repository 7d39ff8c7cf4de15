package cc.sylatro.app.capture

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.core.CallbackRules
import cc.sylatro.app.core.SafeHttp
import cc.sylatro.app.outbound.Outbound
import java.net.URI
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/*
 * Keeps what agents capture, as the capture plan (see CaptureRules) says:
 *
 *  - files: written through MediaStore.Downloads into the agent's folder
 *  - memory: bytes held in this store until the plan's keep window ends
 *  - agent: POSTed to the upload URL the agent registered
 *  - owner: POSTed to the owner's upload URL
 *
 * The index of entries that have a file or an upload record is persisted in
 * shared preferences; memory-only captures live only as long as the process.
 */
class CaptureStore(private val app: BridgeApp) {

    private val prefs = app.getSharedPreferences("captures", Context.MODE_PRIVATE)
    private val index = LinkedHashMap<String, CaptureRules.Entry>()
    private val bytes = HashMap<String, ByteArray>()
    /**
     * SupervisorJob keeps one failed upload from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // An unreadable stored index starts the store empty.
        val arr = runCatching { JSONArray(prefs.getString(KEY_INDEX, "[]")) }.getOrNull()
        for (i in 0 until (arr?.length() ?: 0)) {
            // A single malformed entry is skipped without dropping the rest.
            val e = runCatching { CaptureRules.Entry.fromJson(arr!!.getJSONObject(i)) }.getOrNull()
            if (e != null) index[e.id] = e
        }
    }

    // ---- per-agent preferences ----

    fun prefs(agentId: String): CaptureRules.AgentPrefs? =
        prefs.getString("agent:$agentId", null)?.let {
            runCatching { CaptureRules.AgentPrefs.fromJson(JSONObject(it)) }.getOrNull()
        }

    fun setPrefs(agentId: String, p: CaptureRules.AgentPrefs?) {
        prefs.edit().apply {
            // Passing null removes the agent's stored preferences.
            if (p == null) remove("agent:$agentId") else putString("agent:$agentId", p.toJson().toString())
        }.apply()
    }

    /** An agent-supplied upload URL, judged by the same rules as a webhook
     *  callback. Returns the reason it is refused, or null if it is allowed. */
    fun uploadUrlProblem(url: String): String? =
        when (val c = CallbackRules.check(url, CallbackRules.tailnetDomain(app.listener.value.magicDns),
            allowInternet = app.settings.allowInternetCallbacks)) {
            is CallbackRules.Check.Ok -> null
            is CallbackRules.Check.Bad -> c.reason
        }

    fun plan(agentId: String, kind: String, requested: Set<String>): CaptureRules.Plan =
        CaptureRules.plan(kind, app.settings.capturePolicy(), prefs(agentId), requested)

    // ---- keeping ----

    /**
     * Execute a plan: write the file, hold the memory copy, start the
     * uploads. Returns the "stored" block of the envelope (file: null when the
     * file write failed, with the reason), or null when the plan keeps nothing.
     */
    fun keep(
        agentId: String,
        kind: String,
        data: ByteArray,
        mime: String,
        at: Long,
        plan: CaptureRules.Plan,
        meta: JSONObject = JSONObject(),
        id: String = newId(),
    ): JSONObject? {
        if (!plan.kept) return null
        val agentName = app.agents[agentId]?.name ?: agentId
        // A failed file write is kept as a Result rather than thrown, so memory and uploads still
        // go ahead and the error is reported in the envelope.
        val file = if (plan.files) runCatching { saveFile(agentName, kind, data, mime, at, id) } else null
        val e = CaptureRules.Entry(
            id = id, agentId = agentId, kind = kind, mime = mime, size = data.size,
            at = at, keepUntil = at + plan.keepMs, memory = plan.memory,
            fileUri = file?.getOrNull()?.first?.toString(), filePath = file?.getOrNull()?.second,
            meta = meta,
            upload = buildMap {
                if (plan.agentUploadUrl != null) put("agent", "pending")
                if (plan.ownerUploadUrl != null) put("owner", "pending")
            },
        )
        // The entry must be in the index before any upload starts, because the upload's result is
        // only recorded if index[id] still exists.
        synchronized(this) {
            index[id] = e
            if (plan.memory) bytes[id] = data
            pruneLocked()
            save()
        }
        plan.agentUploadUrl?.let {
            // Only the agent's upload gets its stored extra headers; the owner's upload gets none.
            upload(id, "agent", it, prefs(agentId)?.uploadHeaders ?: emptyMap(), data, mime, kind, agentId, agentName, at)
        }
        plan.ownerUploadUrl?.let {
            upload(id, "owner", it, emptyMap(), data, mime, kind, agentId, agentName, at)
        }
        app.log.system(
            "audit", "capture_stored",
            "Kept a $kind capture for $agentName: ${plan.destinations().joinToString(", ")}" +
                (file?.exceptionOrNull()?.let { " (file failed: ${it.message ?: "couldn't save"})" } ?: ""),
        )
        // memory_until is JSON null when the plan keeps no memory copy.
        return JSONObject()
            .put("capture_id", id)
            .put("stored", JSONArray(plan.destinations()))
            .put("url", "/v1/captures/$id")
            .put("memory_until", if (plan.memory) isoAt(e.keepUntil) else JSONObject.NULL)
            .put("file", file?.getOrNull()?.second ?: JSONObject.NULL)
            .apply { file?.exceptionOrNull()?.let { put("file_error", it.message ?: "couldn't save") } }
    }

    /** A file write that fails at the end deletes its own half-file. */
    private fun saveFile(agentName: String, kind: String, data: ByteArray, mime: String, at: Long, id: String): Pair<Uri, String> {
        val folder = CaptureRules.folder(agentName)
        val name = CaptureRules.fileName(kind, at, id, mime)
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, folder.trimEnd('/'))
            // IS_PENDING = 1 keeps the entry hidden from other apps until the bytes are written;
            // it is cleared to 0 only after the write succeeds.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Android refused the file")
        try {
            // use closes the stream before IS_PENDING is cleared, so the file is only published
            // once it is complete.
            resolver.openOutputStream(uri)?.use { it.write(data) }
                ?: throw IllegalStateException("Couldn't open the file")
            resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            // A failed cleanup is swallowed so the original write error is the one rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
        return uri to folder + name
    }

    // ---- uploads ----

    /**
     * POST the capture bytes to an upload URL. Up to three attempts (now,
     * after 10 seconds, after another minute), each with a 120-second timeout;
     * a URL the rules refuse is not tried at all. The outcome is recorded in
     * the entry's upload map and in the audit log.
     */
    private fun upload(
        id: String, who: String, url: String, extra: Map<String, String>,
        data: ByteArray, mime: String, kind: String, agentId: String, agentName: String, at: Long,
    ): Job = scope.launch {
        val headers = extra.toMutableMap().apply {
            this["Content-Type"] = mime
            this["User-Agent"] = "Sylatro (Android) captures"
            this["X-Sylatro-Capture-Id"] = id
            this["X-Sylatro-Kind"] = kind
            // Header values keep only printable ASCII (codes 32 to 126), so a name with control
            // characters or CR/LF can't break the request's headers.
            this["X-Sylatro-Agent"] = agentName.filter { it.code in 32..126 }
            this["X-Sylatro-Captured-At"] = isoAt(at)
        }
        // The host is used only in the audit line; "?" stands for an unparseable URL.
        val host = runCatching { URI(url).host }.getOrNull() ?: "?"
        // The owner's upload URL may always reach the internet; an agent's
        // only when internet callbacks are allowed.
        val checked = CallbackRules.check(url,
            CallbackRules.tailnetDomain(app.listener.value.magicDns),
            allowInternet = who == "owner" || app.settings.allowInternetCallbacks)
        // Starts as the refusal reason for a refused URL (e.g. "failed: " + reason). Otherwise
        // each attempt overwrites it, so the last attempt's outcome is recorded.
        var result = "failed: " + (checked as? CallbackRules.Check.Bad)?.reason.orEmpty()
        if (checked is CallbackRules.Check.Ok) {
            // Worst case is about 70 s of waiting plus three 120 s timeouts.
            for (wait in listOf(0L, 10_000L, 60_000L)) {
                if (wait > 0) delay(wait)
                try {
                    val code = Outbound.on(Outbound.Actor.agent(agentId, agentName),
                        Outbound.Hint(who.let { "${if (it == "owner") "Owner's" else "Agent's"} capture upload URL" },
                            "Upload a $kind capture")) {
                        SafeHttp.post(url, checked.policy, headers, data, 120_000L, checked.extraPort)
                    }
                    result = if (code in 200..299) "sent" else "failed: HTTP $code"
                    // Any non-2xx answer is retried like a thrown failure; only a 2xx stops the
                    // loop.
                    if (result == "sent") break
                } catch (f: SafeHttp.Failure) {
                    result = "failed: ${f.message}"
                }
            }
        }
        synchronized(this@CaptureStore) {
            // Overwriting "pending" matters: pruneLocked keeps an unlisted entry while any upload
            // is pending. An entry deleted or pruned meanwhile is not brought back.
            index[id]?.let { index[id] = it.copy(upload = it.upload + (who to result)) }
            save()
        }
        app.log.system("audit", "capture_upload", "Upload of a $kind capture to $host ($who): $result")
    }

    // ---- serving ----

    class Found(val entry: CaptureRules.Entry, val data: ByteArray)

    fun get(id: String, callerId: String, kind: String? = null): Found? {
        /**
         * Pruning first means a memory copy past its window is never served.
         */
        val e = synchronized(this) { pruneLocked(); index[id] } ?: return null
        if (kind != null && e.kind != kind) return null
        /**
         * A refused caller gets the same null as a missing id or a wrong kind.
         */
        if (!mayFetch(e, callerId)) return null
        /**
         * The memory copy is preferred. Otherwise the file is read, and an unreadable or deleted
         * file also yields null.
         */
        val data = synchronized(this) { bytes[id] }
            ?: e.fileUri?.let { runCatching { app.contentResolver.openInputStream(Uri.parse(it))?.use { s -> s.readBytes() } }.getOrNull() }
            ?: return null
        return Found(e, data)
    }

    private fun mayFetch(e: CaptureRules.Entry, callerId: String): Boolean {
        // A caller that isn't a known agent may never fetch.
        val caller = app.agents[callerId] ?: return false
        return CaptureRules.canFetch(e.agentId, e.kind, callerId, { caller.allows(it) }, app.settings.capturesShareAll)
    }

    /** The list endpoint: listed entries the caller may fetch, newest first. */
    fun list(callerId: String, kind: String? = null, limit: Int = 50): List<CaptureRules.Entry> =
        synchronized(this) { pruneLocked(); index.values.toList().asReversed() }
            .filter { CaptureRules.listed(it) && (kind == null || it.kind == kind) }
            .filter { mayFetch(it, callerId) }
            .take(limit)

    fun delete(id: String, callerId: String): Boolean {
        val e = synchronized(this) { index[id] } ?: return false
        // The owning agent always; with sharing on, also any agent that may fetch it.
        if (e.agentId != callerId && !app.settings.capturesShareAll) return false
        // Sharing alone is not enough; a non-owner must also pass the same fetch rules as get.
        if (e.agentId != callerId && !mayFetch(e, callerId)) return false
        // A failed file delete is ignored and the entry is removed anyway.
        e.fileUri?.let { runCatching { app.contentResolver.delete(Uri.parse(it), null, null) } }
        synchronized(this) { index.remove(id); bytes.remove(id); save() }
        return true
    }

    fun forgetAgent(agentId: String) {
        synchronized(this) {
            // Memory copies go for all the agent's entries, including those that also have a file.
            index.values.filter { it.agentId == agentId }.forEach { bytes.remove(it.id) }
            // Captures without a file existed only in this index, so they go
            // with their agent. Files stay on disk.
            index.entries.removeAll { it.value.agentId == agentId && it.value.fileUri == null }
            prefs.edit().remove("agent:$agentId").apply()
            save()
        }
    }

    fun prune() { synchronized(this) { pruneLocked(); save() } }

    private fun pruneLocked() {
        // Memory copies past their window are dropped; the entry stays,
        // marked as no longer held in memory.
        for (id in CaptureRules.memoryToDrop(index.values.toList(), System.currentTimeMillis())) {
            bytes.remove(id)
            index[id]?.let { index[id] = it.copy(memory = false) }
        }
        // Entries no longer listed go once none of their uploads is pending.
        index.entries.removeAll { (_, e) ->
            !CaptureRules.listed(e) && e.upload.values.none { it == "pending" }
        }
        // Cap the index at 1000 entries, oldest first out (LinkedHashMap
        // keeps insertion order). Files past the cap stay on disk.
        while (index.size > CaptureRules.MAX_INDEX) {
            // Replacing an existing key, as the upload and prune updates do, keeps its place, so
            // first() is still the earliest inserted entry.
            val oldest = index.keys.first()
            index.remove(oldest); bytes.remove(oldest)
        }
    }

    private fun save() {
        val arr = JSONArray()
        // Only entries with a file or an upload record are persisted, and
        // never as held in memory.
        for (e in index.values.filter { it.fileUri != null || it.upload.isNotEmpty() }) arr.put(e.copy(memory = false).toJson())
        prefs.edit().putString(KEY_INDEX, arr.toString()).apply()
    }

    fun view(e: CaptureRules.Entry): JSONObject = CaptureRules.view(e) { isoAt(it) }

    companion object {
        private const val KEY_INDEX = "index"
        fun newId(): String {
            // 9 random bytes give 18 hex characters, so ids look like "c" followed by 18 hex
            // digits (19 characters).
            val b = ByteArray(9); SecureRandom().nextBytes(b)
            return "c" + b.joinToString("") { "%02x".format(it) }
        }
    }
}
