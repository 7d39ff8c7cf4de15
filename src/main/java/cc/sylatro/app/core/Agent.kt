package cc.sylatro.app.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * An agent — a client application acting on an operator's behalf through the REST API.
 *
 * Each agent has its own key: [keyHash] is the stored key hash, [keySalt] its salt, and [keyPrefix]
 * the first few chars kept for display only.
 *
 * @param createdAt epoch-millis when the agent was issued.
 * @param lastUsedAt epoch-millis of the most recent use; 0 = never used.
 * @param lastSourceIp the IP the most recent request came from; null when unknown.
 * @param requestCount number of requests made by this agent.
 * @param connection how this agent is reaching the hub (see [Connection]).
 * @param notes operator-written note about this agent. Default empty.
 * @param fixer Fixer mode ([Power.FIXER]).
 * @param superPowers Super powers ([Power.SUPER]).
 * @param keyCreatedAt epoch-millis the key was last minted; defaults to [createdAt].
 * @param knownApiRevision the highest platform API revision this agent has caught up to; 0 by default.
 * @param model the model the agent reported; null until a report.
 * @param harness the client the agent works in (e.g. "claude-code"); null when not reported.
 * @param modelReportedAt epoch-millis of the last model report; 0 = never.
 * @param caps capability ids this agent is allowed — an allow-list; null = unrestricted.
 * @param paused whether the agent is paused. Default false.
 */
data class Agent(
    val id: String,
    val name: String,
    val keyHash: String,
    val keySalt: String,
    val keyPrefix: String,
    val createdAt: Long,
    val lastUsedAt: Long = 0L,
    val lastSourceIp: String? = null,
    val requestCount: Long = 0,
    val connection: Connection = Connection.DIRECT,
    val notes: String = "",
    val fixer: Boolean = false,
    val superPowers: Boolean = false,
    val keyCreatedAt: Long = createdAt,
    val knownApiRevision: Int = 0,
    val model: String? = null,
    val harness: String? = null,
    val modelReportedAt: Long = 0L,
    val caps: Set<String>? = null,
    val paused: Boolean = false,
) {
    /** Whether a request whose action is [capability] is permitted: [ALWAYS_ALLOWED] never gates,
     * and a null [caps] is unrestricted. */
    fun allows(capability: String): Boolean =
        capability in ALWAYS_ALLOWED || caps == null || capability in caps

    /** Whether this agent has been granted [p]. */
    fun has(p: Power): Boolean = when (p) {
        // This when has no else branch, so a new Power value won't compile until it is mapped
        // here.
        Power.FIXER -> fixer
        Power.SUPER -> superPowers
    }

    /** The model label — "model · harness" when a harness is known, the model otherwise; null when
     * no model is reported. */
    val modelLabel: String? get() = model?.let { harness?.let { h -> "$it · $h" } ?: it }

    /**
     * Null fields are written as JSONObject.NULL so their keys stay present and read back as null
     * in fromJson. An empty caps set is written as [] and so stays distinct from null. Caps are
     * sorted to give stable output. Only the split fixer_mode and super_powers flags are written,
     * never developer.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("key_hash", keyHash).put("key_salt", keySalt)
        .put("key_prefix", keyPrefix).put("created_at", createdAt).put("last_used_at", lastUsedAt)
        .put("last_source_ip", lastSourceIp ?: JSONObject.NULL).put("request_count", requestCount)
        .put("connection", connection.id).put("notes", notes)
        .put("fixer_mode", fixer).put("super_powers", superPowers)
        .put("key_created_at", keyCreatedAt).put("known_api_revision", knownApiRevision)
        .put("caps", caps?.let { JSONArray(it.sorted()) } ?: JSONObject.NULL)
        .put("model", model ?: JSONObject.NULL).put("harness", harness ?: JSONObject.NULL)
        .put("model_reported_at", modelReportedAt).put("paused", paused)

    /**
     * ALWAYS_ALLOWED is checked before caps, so even an empty caps set still permits these.
     */
    companion object {
        /** Capabilities every agent may use regardless of its grants. */
        val ALWAYS_ALLOWED: Set<String> = setOf("status", "feedback", "captures", "outbound")

        // Missing id, name, key_hash, key_salt or created_at makes getString/getLong throw; every
        // other field falls back to its default. The isNull checks on last_source_ip, model and
        // harness keep a JSON null from becoming the text "null", and an empty string also reads
        // as null. A missing or null caps stays null (unrestricted), but an empty array gives an
        // empty set, which allows only ALWAYS_ALLOWED. Duplicate cap ids collapse into one.
        fun fromJson(o: JSONObject): Agent = Agent(
            id = o.getString("id"),
            name = o.getString("name"),
            keyHash = o.getString("key_hash"),
            keySalt = o.getString("key_salt"),
            keyPrefix = o.optString("key_prefix", ""),
            createdAt = o.getLong("created_at"),
            lastUsedAt = o.optLong("last_used_at", 0L),
            lastSourceIp = if (o.isNull("last_source_ip")) null else o.optString("last_source_ip", "").ifEmpty { null },
            requestCount = o.optLong("request_count", 0L),
            connection = Connection.of(o.optString("connection")),
            notes = o.optString("notes", ""),
            // Records without the split flags fall back to the single `developer` flag for both grants.
            fixer = if (o.has("fixer_mode")) o.optBoolean("fixer_mode")
                else o.optBoolean("developer", false),
            superPowers = if (o.has("super_powers")) o.optBoolean("super_powers")
                else o.optBoolean("developer", false),
            keyCreatedAt = o.optLong("key_created_at", o.getLong("created_at")),
            knownApiRevision = o.optInt("known_api_revision", 0),
            model = o.optString("model", "").takeIf { it.isNotEmpty() && !o.isNull("model") },
            harness = o.optString("harness", "").takeIf { it.isNotEmpty() && !o.isNull("harness") },
            modelReportedAt = o.optLong("model_reported_at", 0L),
            caps = o.optJSONArray("caps")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() },
            paused = o.optBoolean("paused", false),
        )
    }
}
