package cc.sylatro.app.listen

import org.json.JSONObject

/** One wake word: the spoken [phrase], the agent it goes to, and whether the audio after it is sent. */
data class WakeWord(
    val phrase: String,
    val agentId: String,
    val sendClip: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("phrase", phrase).put("agent_id", agentId).put("send_clip", sendClip)

    companion object {
        fun fromJson(o: JSONObject): WakeWord = WakeWord(
            phrase = o.getString("phrase"),
            agentId = o.getString("agent_id"),
            sendClip = o.optBoolean("send_clip", false),
        )
    }
}

/** Sound alerts: the agent told when the room gets loud, how loud counts, and whether the clip is sent. */
data class SoundConfig(
    val agentId: String,
    val sensitivity: String = "normal",
    val sendClip: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("agent_id", agentId).put("sensitivity", sensitivity).put("send_clip", sendClip)

    companion object {
        /** The sensitivities the owner can choose, quietest trigger first. */
        val SENSITIVITIES = listOf("quiet", "normal", "loud")

        /** The stored config; null when none is saved or it can't be read. */
        fun fromJson(s: String?): SoundConfig? = runCatching {
            val o = JSONObject(s!!)
            SoundConfig(
                agentId = o.getString("agent_id"),
                sensitivity = o.optString("sensitivity", "normal").takeIf { it in SENSITIVITIES } ?: "normal",
                sendClip = o.optBoolean("send_clip", true),
            )
        }.getOrNull()
    }
}
