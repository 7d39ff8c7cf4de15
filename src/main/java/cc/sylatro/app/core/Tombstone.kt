/*
 * Holds a removed member's id, name, key hash and salt, removal reason and time, and converts it
 * to and from a JSON object with snake_case keys.
 */
package cc.sylatro.app.core

import org.json.JSONObject

// A removed member, with the hash and salt of its key.
data class Tombstone(
    val agentId: String,
    val agentName: String,
    val keyHash: String,
    val keySalt: String,
    val reason: String,
    val at: Long,
) {
    /**
     * The keys must match fromJson so that a round trip gives back an equal value.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("agent_id", agentId)
        .put("agent_name", agentName)
        .put("key_hash", keyHash)
        .put("key_salt", keySalt)
        .put("reason", reason)
        .put("at", at)

    companion object {
        // Every field is required: getString and getLong throw JSONException if a key is missing
        // or can't be converted.
        fun fromJson(o: JSONObject): Tombstone = Tombstone(
            agentId = o.getString("agent_id"),
            agentName = o.getString("agent_name"),
            keyHash = o.getString("key_hash"),
            keySalt = o.getString("key_salt"),
            reason = o.getString("reason"),
            at = o.getLong("at"),
        )
    }
}
