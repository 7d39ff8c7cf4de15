package cc.sylatro.app.interact

import org.json.JSONObject

/**
 * A swipe card's left/right answers: the words a swipe fires as.
 */
data class SwipeAnswer(val left: String, val right: String) {

    /**
     * Any direction other than "left", including an unknown one, gets the right answer.
     */
    fun label(dir: String): String = if (dir == "left") left else right

    fun toJson(): JSONObject = JSONObject().put("left", left).put("right", right)

    companion object {
        /** Null when [s] isn't JSON or either answer is empty. */
        fun fromJson(s: String?): SwipeAnswer? {
            // A null string and text that isn't a JSON object both give null.
            val o = runCatching { s?.let { JSONObject(it) } }.getOrNull() ?: return null
            val a = SwipeAnswer(o.optString("left"), o.optString("right"))
            // optString returns "" for an absent key, so a missing answer is rejected.
            return a.takeIf { it.left.isNotEmpty() && it.right.isNotEmpty() }
        }

        /** What a swipe publishes: the direction and that answer's own words. */
        fun data(dir: String, s: SwipeAnswer): JSONObject =
            JSONObject().put("swipe", dir).put("label", s.label(dir))
    }
}
