package cc.sylatro.app.capture

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure capture rules: where a capture may go and how long it stays. A capture
 * goes to at most three places, each behind an owner switch:
 *
 *  - MEMORY — the agent's own rolling store, expiring with `keep_minutes`.
 *    Sound clips always land here.
 *  - FILES  — the phone's shared download folder, if the owner allows it.
 *  - UPLOAD — an upload to the URL the agent names, if the owner allows it,
 *    or to the owner's own URL.
 */
object CaptureRules {
    // Destinations.
    const val MEMORY = "memory"
    const val FILES = "files"
    const val UPLOAD = "upload"
    /**
     * The order here fixes the order toJson writes store in.
     */
    val DESTINATIONS = listOf(MEMORY, FILES, UPLOAD)

    // Capture kinds: the local sources, plus the two LAN camera ones.
    const val PHOTO = "camera"
    const val SCREEN = "screen"
    const val MIC = "mic"
    const val SOUND_CLIP = "sounds"
    const val WAKE_CLIP = "wakewords"
    /**
     * The order here fixes the order toJson writes kinds in.
     */
    val KINDS = listOf(PHOTO, SCREEN, MIC, WAKE_CLIP, SOUND_CLIP, "lan_camera", "lan_camera_audio")
    val CLIP_KINDS = setOf(WAKE_CLIP, SOUND_CLIP)

    // Limits.
    const val DEFAULT_KEEP_MINUTES = 10
    /**
     * 10,080 minutes.
     */
    const val MAX_KEEP_MINUTES = 7 * 24 * 60  // 1 week
    const val DEFAULT_MAX_KEEP_MINUTES = 24 * 60
    const val MAX_INDEX = 1000
    /** Dual ceiling on agent memory — counted items AND bytes (it's mobile RAM). */
    const val MAX_MEMORY_ITEMS = 200
    /**
     * 100,663,296 bytes.
     */
    const val MEMORY_BUDGET_BYTES = 96L * 1024 * 1024

    /** The owner's global switches. Defaults: agent files ON, agent upload ON,
     * 24 h keep cap. */
    data class OwnerPolicy(
        val agentFiles: Boolean = true,
        val agentUpload: Boolean = true,
        val maxKeepMinutes: Int = DEFAULT_MAX_KEEP_MINUTES,
        /** LAN: a caller may read ANY agent's clips (default: its own only). */
        val shareAll: Boolean = false,
        /** The owner saves every capture to the phone's files. */
        val ownerFiles: Boolean = false,
        /** The owner's own upload URL, used for every capture. */
        val ownerUploadUrl: String? = null,
    ) {
        /**
         * Any name outside DESTINATIONS is never allowed.
         */
        fun allowed(dest: String): Boolean = when (dest) {
            MEMORY -> true
            FILES -> agentFiles
            UPLOAD -> agentUpload
            else -> false
        }
    }

    /** One agent's saved choices. Everything is optional; absent means the
     * per-kind defaults and a 10 min keep. */
    data class AgentPrefs(
        val store: Set<String>? = null,
        val kinds: Set<String>? = null,
        val uploadUrl: String? = null,
        val uploadHeaders: Map<String, String> = emptyMap(),
        val keepMinutes: Int? = null,
    ) {
        /** The full stored form, header values included. */
        fun toJson(): JSONObject = JSONObject()
            .put("store", store?.let { JSONArray(DESTINATIONS.filter { d -> d in it }) } ?: JSONObject.NULL)
            .put("kinds", kinds?.let { JSONArray(KINDS.filter { k -> k in it }) } ?: JSONObject.NULL)
            .put("upload_url", uploadUrl ?: JSONObject.NULL)
            .put("upload_headers", JSONObject(uploadHeaders))
            .put("keep_minutes", keepMinutes ?: JSONObject.NULL)

        /** Credential-safe view: only the header names, not their values. */
        fun publicJson(): JSONObject = toJson()
            .put("upload_headers", JSONArray(uploadHeaders.keys.sorted()))

        companion object {
            // Unknown store or kind names are silently dropped here, unlike parseStore/parseKinds,
            // which throw. A JSON null upload_url reads as "null" and is discarded.
            fun fromJson(o: JSONObject): AgentPrefs = AgentPrefs(
                store = o.optJSONArray("store")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }.filter { it in DESTINATIONS }.toSet()
                },
                kinds = o.optJSONArray("kinds")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }.filter { it in KINDS }.toSet()
                },
                uploadUrl = o.optString("upload_url").takeIf { it.isNotBlank() && it != "null" },
                uploadHeaders = o.optJSONObject("upload_headers")?.let { h ->
                    h.keys().asSequence().associateWith { h.getString(it) }
                } ?: emptyMap(),
                keepMinutes = if (o.has("keep_minutes") && !o.isNull("keep_minutes"))
                    o.optInt("keep_minutes") else null,
            )
        }
    }

    /** What a capture will actually do, once owner policy + agent prefs +
     * per-call overrides are folded. FILES and UPLOAD need the owner switch
     * (or the owner's own setting); an upload needs a URL (agent's or the owner's). */
    data class Plan(
        val memory: Boolean,
        val files: Boolean,
        val agentUploadUrl: String?,
        val ownerUploadUrl: String?,
        val keepMs: Long,
    ) {
        /** True when the capture goes anywhere at all. */
        val kept: Boolean get() = memory || files || agentUploadUrl != null || ownerUploadUrl != null
        /**
         * UPLOAD appears once even when both URLs are set.
         */
        fun destinations(): List<String> = listOfNotNull(
            if (memory) MEMORY else null,
            if (files) FILES else null,
            if (agentUploadUrl != null || ownerUploadUrl != null) UPLOAD else null,
        )
    }

    // ---- parsing / options -------------------------------------------------

    /** Parse a `store` parameter. Accepts a JSON array or a comma-separated
     * string; null/absent → null. Throws [Refused] on a bad value. */
    fun parseStore(v: Any?): Set<String>? {
        // JSON null counts as absent, same as Kotlin null.
        if (v == null || v == JSONObject.NULL) return null
        val items = when (v) {
            is JSONArray -> (0 until v.length()).map { v.opt(it)?.toString().orEmpty() }
            is String -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            else -> throw Refused("invalid_parameter", "store must be a list like [\"memory\",\"files\",\"upload\"].")
        }
        // "none" counts only on its own; mixed with other names it is rejected as a bad value. An
        // empty string or empty array also gives the empty set.
        if (items == listOf("none")) return emptySet()
        val bad = items.filter { it !in DESTINATIONS }
        if (bad.isNotEmpty()) throw Refused(
            "invalid_parameter",
            "store can hold memory, files and upload (or \"none\"), not ${bad.joinToString(", ")}.",
        )
        // Duplicates collapse.
        return items.toSet()
    }

    /**
     * Same input forms as parseStore, but with no "none" keyword. An empty list gives the empty
     * set.
     */
    fun parseKinds(v: Any?): Set<String>? {
        if (v == null || v == JSONObject.NULL) return null
        val items = when (v) {
            is JSONArray -> (0 until v.length()).map { v.opt(it)?.toString().orEmpty() }
            is String -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            else -> throw Refused("invalid_parameter", "kinds must be a list of ${KINDS.joinToString(", ")}.")
        }
        val bad = items.filter { it !in KINDS }
        if (bad.isNotEmpty()) throw Refused(
            "invalid_parameter",
            "kinds can hold ${KINDS.joinToString(", ")}, not ${bad.joinToString(", ")}.",
        )
        return items.toSet()
    }

    const val MAX_UPLOAD_HEADERS = 8
    const val MAX_HEADER_VALUE = 4096
    /** Sylatro's own transport headers — a private header can't shadow these. */
    val RESERVED_HEADERS = setOf("host", "content-length", "content-type", "transfer-encoding", "connection")

    /** Validate the upload headers an agent wants sent on every upload: at most
     * [MAX_UPLOAD_HEADERS], names of letters, digits and hyphens that can't shadow
     * the transport (reserved names, `x-sylatro-*`), bounded single-line values. */
    fun checkHeaders(h: Map<String, String>): Map<String, String> {
        if (h.size > MAX_UPLOAD_HEADERS) throw Refused("invalid_parameter", "At most $MAX_UPLOAD_HEADERS upload headers.")
        val token = Regex("^[A-Za-z0-9-]{1,64}$")
        // Names are trimmed here but counted before trimming. Two names that trim to the same text
        // collapse into one, and the later value wins. Values are kept untrimmed.
        return h.mapKeys { (name, value) ->
            val n = name.trim()
            if (!token.matches(n)) throw Refused("invalid_parameter", "Header name \"$n\" isn't allowed.")
            // Locale.ROOT keeps the reserved-name check independent of the device language.
            val lower = n.lowercase(java.util.Locale.ROOT)
            if (lower in RESERVED_HEADERS || lower.startsWith("x-sylatro-"))
                throw Refused("invalid_parameter", "Sylatro sets $n itself.")
            // CR or LF would let a value start another header line. The length is counted in
            // chars, not bytes.
            if (value.length > MAX_HEADER_VALUE || value.any { it == '\r' || it == '\n' })
                throw Refused("invalid_parameter", "The value of $n isn't allowed.")
            n
        }
    }

    /** Enforce the owner's switches + keep cap on an explicit per-call request.
     * Files/upload need an enabled owner switch; the keep cap bounds keep_minutes. */
    fun checkAllowed(store: Set<String>?, keepMinutes: Int?, owner: OwnerPolicy) {
        // Only the first disallowed destination is reported. MEMORY is always allowed, so anything
        // that isn't FILES gets the upload message.
        store?.firstOrNull { !owner.allowed(it) }?.let {
            throw Refused("owner_disallowed", if (it == FILES)
                "The owner doesn't let agents save captures to the phone's files." else
                "The owner doesn't let agents upload captures.")
        }
        // If the owner cap is below 1, every explicit keep_minutes is refused.
        if (keepMinutes != null && keepMinutes !in 1..owner.maxKeepMinutes)
            throw Refused("invalid_parameter", "keep_minutes must be 1 to ${owner.maxKeepMinutes} (the owner's limit).")
    }

    /** THE reconciliation — pure and total. Explicit per-call [requested]
     * wins over the agent's saved prefs (checked, not silently dropped, when it
     * names something owner-disabled); saved prefs apply only to the kinds they
     * name; otherwise the defaults. Owner switches filter the result, and the
     * owner's own files and upload URL apply regardless. Sound clips always
     * keep memory. */
    fun plan(
        kind: String,
        owner: OwnerPolicy,
        prefs: AgentPrefs?,
        requested: Set<String>? = null,
    ): Plan {
        // An explicit request naming an owner-disabled destination is refused here. Saved or
        // default destinations are only filtered below.
        requested?.let { checkAllowed(it, null, owner) }
        // Saved prefs count only when they name no kinds or name this one; otherwise the per-kind
        // defaults apply. A saved empty store is kept as "nowhere", not treated as absent.
        val saved = if (prefs?.kinds?.let { kind !in it } == true) null else prefs?.store
        // An explicit empty set (from "none") is not null, so it wins over saved prefs and
        // defaults. The capture then goes nowhere except where the owner's own settings or the
        // clip rule add it.
        val dests = requested ?: saved ?: defaults(kind)
        val want = dests.filterTo(mutableSetOf()) { owner.allowed(it) }
        // Clips get memory even when the request or saved store excluded it.
        if (kind in CLIP_KINDS) want += MEMORY  // never silently expire
        // The agent's URL is used only if UPLOAD survived the owner filter. UPLOAD with no saved
        // URL yields null, so the plan lists no upload unless the owner has a URL.
        val agentUpload = if (UPLOAD in want) prefs?.uploadUrl else null
        // coerceAtLeast(1) keeps the range non-empty; coerceIn throws when min > max. Example: a
        // cap of 1440 turns a saved 2000 into 1440 and a saved 0 into 1. 10 minutes gives 600_000
        // ms.
        val keep = (prefs?.keepMinutes ?: DEFAULT_KEEP_MINUTES)
            .coerceIn(1, owner.maxKeepMinutes.coerceAtLeast(1))
        return Plan(
            memory = MEMORY in want,
            files = FILES in want || owner.ownerFiles,
            agentUploadUrl = agentUpload,
            ownerUploadUrl = owner.ownerUploadUrl?.takeIf { it.isNotBlank() },
            keepMs = keep * 60_000L,
        )
    }

    /** Per-kind defaults: clips live in memory for the local trigger; other
     * captures are opt-in. */
    fun defaults(kind: String): Set<String> =
        if (kind in CLIP_KINDS) setOf(MEMORY) else emptySet()

    /** May a LAN caller read this entry? Only its own entries, or any agent's
     * when the owner shared everything — and in both cases only a kind the
     * caller may see. */
    fun canFetch(
        ownerAgentId: String,
        kind: String,
        callerId: String,
        callerAllows: (String) -> Boolean,
        shareAll: Boolean,
    ): Boolean = (callerId == ownerAgentId || shareAll) && callerAllows(kind)

    // ---- file placement ----------------------------------------------------

    /** The agent's folder under the phone's shared download folder, inside
     * the app's own `Sylatro/` subtree. */
    fun folder(agentName: String): String =
        "Download/Sylatro/${safeName(agentName).ifEmpty { "agent" }}/"

    /** A bounded, filesystem-safe filename — no newlines, no traversal, no
     * over-long pieces of agent-supplied text in the stored path. The zone is a
     * parameter so tests are deterministic. */
    fun fileName(
        kind: String,
        at: Long,
        id: String,
        mime: String,
        zone: java.time.ZoneId = java.time.ZoneId.systemDefault(),
    ): String {
        // Hyphens replace colons in the time so the name stays valid on filesystems that reject
        // ':'.
        val stamp = java.time.format.DateTimeFormatter
            .ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(zone)
            .format(java.time.Instant.ofEpochMilli(at))
        // Example in UTC: at=0, kind "camera", id "abc123456", image/jpeg gives
        // "1970-01-01_00-00-00_camera_123456.jpg". An id shorter than 6 chars is used whole.
        return "${stamp}_${kind}_${id.takeLast(6)}.${extension(mime)}"
    }

    /**
     * Fallback: "video/mp4" gives "mp4". A mime with no '/' uses the whole string. Anything with
     * no letters or digits gives "bin". The result is capped at 8 chars.
     */
    fun extension(mime: String): String = when (mime) {
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/heic", "image/heif" -> "heic"
        "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
        "audio/wav", "audio/x-wav" -> "wav"
        else -> mime.substringAfter('/').filter { it.isLetterOrDigit() }.take(8).ifEmpty { "bin" }
    }

    /** Keep only safe characters, so an agent name can't inject a path. */
    fun safeName(s: String): String =
        s.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == ' ' }.trim().take(40)

    // ---- memory eviction (dual ceiling) ------------------------------------

    class Refused(val reason: String, message: String) : Exception(message)

    /** A capture's index entry. */
    data class Entry(
        val id: String,
        val agentId: String,
        val kind: String,
        val mime: String,
        val size: Int,
        val at: Long,
        val keepUntil: Long,
        val memory: Boolean,
        val fileUri: String? = null,
        val filePath: String? = null,
        val upload: Map<String, String> = emptyMap(),
        val meta: JSONObject = JSONObject(),
    ) {
        /** Stored form of the index. The file/upload/meta fields ride along so
         * a restored entry still lists and carries its provenance. */
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("agent_id", agentId).put("kind", kind).put("mime", mime)
            .put("size", size).put("at", at).put("keep_until", keepUntil).put("memory", memory)
            .put("file_uri", fileUri ?: JSONObject.NULL)
            .put("file_path", filePath ?: JSONObject.NULL)
            .put("upload", JSONObject(upload))
            .put("meta", meta)

        // JSON null comes back from optString as the text "null", hence the checks below. memory
        // is forced false because the bytes don't survive a restore.
        companion object {
            /** A restored entry is never in memory. */
            fun fromJson(o: JSONObject): Entry = Entry(
                id = o.getString("id"), agentId = o.getString("agent_id"),
                kind = o.getString("kind"), mime = o.getString("mime"),
                size = o.getInt("size"), at = o.getLong("at"),
                keepUntil = o.getLong("keep_until"), memory = false,
                fileUri = o.optString("file_uri").takeIf { it.isNotEmpty() && it != "null" },
                filePath = o.optString("file_path").takeIf { it.isNotEmpty() && it != "null" },
                upload = o.optJSONObject("upload")?.let { u ->
                    u.keys().asSequence().associateWith { u.getString(it) }
                } ?: emptyMap(),
                meta = o.optJSONObject("meta") ?: JSONObject(),
            )
        }
    }

    /** The ids to EVICT so memory stays under the ceiling and expired entries
     * are dropped. Pure: expired in-memory entries first, then the remaining
     * ones in list order until both the item and the byte counts fit. */
    fun memoryToDrop(
        entries: List<Entry>,
        now: Long,
        maxItems: Int = MAX_MEMORY_ITEMS,
        budget: Long = MEMORY_BUDGET_BYTES,
    ): Set<String> {
        val mem = entries.filter { it.memory }
        val drop = mutableSetOf<String>()
        // An entry whose keepUntil equals now counts as expired. Only in-memory entries are
        // considered.
        mem.filter { it.keepUntil <= now }.forEach { drop += it.id }
        val live = mem.filter { it.id !in drop }
        // Bytes are summed as Long because 200 Int sizes can overflow Int.
        var items = live.size
        var bytes = live.sumOf { it.size.toLong() }
        // Budget pass over what hasn't expired, in list order.
        for (e in live) {
            // The limits are checked before each drop, so dropping stops as soon as both fit.
            // Entries go from the front of the list. Example: 205 live items under budget drop the
            // first 5.
            if (items <= maxItems && bytes <= budget) break
            drop += e.id; items--; bytes -= e.size
        }
        return drop
    }

    /** The agent-facing metadata projection (no bytes). */
    fun view(e: Entry, iso: (Long) -> String): JSONObject = JSONObject()
        .put("id", e.id).put("kind", e.kind).put("agent_id", e.agentId).put("mime", e.mime)
        .put("size_bytes", e.size).put("captured_at", iso(e.at))
        .put("in_memory", e.memory)
        .put("memory_until", if (e.memory) iso(e.keepUntil) else JSONObject.NULL)
        .put("file", e.filePath ?: JSONObject.NULL)
        .put("upload", JSONObject(e.upload))
        .put("url", "/v1/captures/${e.id}")
        .put("meta", e.meta)

    /** Whether an entry is still held somewhere: in memory, in a file or by
     * an upload. */
    fun listed(e: Entry): Boolean = e.memory || e.fileUri != null || e.upload.isNotEmpty()
}
