package cc.sylatro.app.log

import org.json.JSONObject

/**
 * Builders for the facts individual log events carry.
 */
object LogFacts {

    /**
     * The input action an `adb shell` command performs (tap, swipe, text, keyevent), read from its
     * words alone. Anything else, including commands containing shell metacharacters, is "shell".
     */
    fun adbAction(command: String): String {
        val trimmed = command.trim()
        // This is checked on the whole string before splitting, so "input tap 5 5; reboot" or a
        // command using `$(` yields "shell" rather than "tap".
        if (trimmed.isEmpty() || Regex("[;&|\\n`]|\\$\\(").containsMatchIn(trimmed)) return "shell"
        val words = trimmed.split(Regex("\\s+")).toMutableList()
        // Strip a leading `adb shell`.
        if (words.firstOrNull() == "adb" && words.getOrNull(1) == "shell") repeat(2) { words.removeAt(0) }
        if (words.firstOrNull() != "input") return "shell"
        var at = 1
        // "-d" takes a display argument, so the option and its value are both skipped. It is
        // accepted before or after the source, so "input -d 1 touchscreen tap 10 20" gives "tap".
        if (words.getOrNull(at) == "-d") at += 2
        // An optional input source may precede the verb.
        val candidate = words.getOrNull(at)?.lowercase()
        if (candidate in INPUT_SOURCES) at += 1
        if (words.getOrNull(at) == "-d") at += 2
        // Aliases collapse onto four actions: draganddrop to swipe, motionevent to tap, and press
        // and keycombination to keyevent. A missing or unknown verb gives "shell".
        return INPUT_ACTIONS[words.getOrNull(at)?.lowercase()] ?: "shell"
    }

    private val INPUT_SOURCES = setOf(
        "keyboard", "mouse", "joystick", "touchnavigation", "touchpad", "trackball",
        "stylus", "dpad", "gamepad", "touchscreen", "rotaryencoder",
    )

    private val INPUT_ACTIONS = mapOf(
        "tap" to "tap", "swipe" to "swipe", "draganddrop" to "swipe", "motionevent" to "tap",
        "text" to "text", "keyevent" to "keyevent", "keycombination" to "keyevent", "press" to "keyevent",
    )

    fun played(agentId: String, spoken: Boolean, fromApi: Boolean, caption: String?, tour: Boolean): JSONObject {
        val body = JSONObject()
            .put("agent_id", agentId)
            .put("action", if (spoken) "speak" else "play")
            .put("source", if (fromApi) "api" else "sylatro")
            .put("tour", tour)
        // Only the caption's length is recorded, never its text.
        if (spoken && caption != null) body.put("chars", caption.length)
        return body
    }

    fun jevNotice(agentId: String, actionId: String, reason: String, interactionId: Long?): JSONObject =
        JSONObject()
            .put("agent_id", agentId)
            .put("action", "notice")
            .put("source", "jev")
            .put("action_id", actionId)
            .put("reason", Redactor.string(reason))
            .put("interaction_id", interactionId ?: JSONObject.NULL)

    /**
     * The `message` for a shown card; the title is screened and capped at 80 characters.
     */
    fun jevNoticeMessage(agent: String, title: String): String =
        "Jev showed a card for $agent: \"${Redactor.string(title, 80)}\""

    fun wakeHeard(agentId: String, endedBy: String, clip: Boolean, transcript: String, recogniser: String): JSONObject =
        JSONObject()
            .put("agent_id", agentId)
            .put("ended_by", endedBy)
            .put("clip", clip)
            .put("has_transcript", transcript.isNotBlank())
            .put("transcript", transcript)
            .put("recogniser", recogniser)

}
