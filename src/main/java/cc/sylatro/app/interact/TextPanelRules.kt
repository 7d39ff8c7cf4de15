package cc.sylatro.app.interact

import kotlin.text.Charsets

/**
 * Pure limits for the text panel: the kept-text cap, the append cap and the
 * rate limit.
 */
object TextPanelRules {
    /** Characters kept per pane. */
    const val KEEP_CHARS = 200 * 1024
    /** One append's cap. */
    const val APPEND_MAX_BYTES = 16 * 1024
    /** Updates per second the rate limit allows. */
    const val CALLS_PER_SECOND = 20
    /** How far the cut searches for a line start before cutting at a character. */
    const val LINE_SEARCH = 4096

    /**
     * Keep the last [max] characters of [text], starting at a line when one
     * begins within [LINE_SEARCH] characters of the cut; otherwise cut at a
     * character, never inside a surrogate pair.
     */
    fun keepTail(text: String, max: Int = KEEP_CHARS): String {
        // At or under the cap, the text is returned unchanged.
        if (text.length <= max) return text
        val start = text.length - max
        // Here start is at least 1. When the character before the cut is a newline, the cut
        // already begins a line.
        if (text[start - 1] == '\n') return text.substring(start)
        val nl = text.indexOf('\n', start)
        // A newline as the last character would leave an empty tail, so that case cuts at a
        // character. Example: length 30, max 10, start 20, newline at 22 keeps 23 onward (7
        // characters).
        return if (nl < 0 || nl >= text.length - 1 || nl - start > LINE_SEARCH) {
            // A low surrogate here means its high half fell before the cut. Skipping it keeps max
            // - 1 characters.
            val cut = if (text[start].isLowSurrogate()) start + 1 else start
            text.substring(cut)
        } else text.substring(nl + 1)
    }

    /** The reason an append breaks the cap, or null when it's fine. */
    fun checkAppend(append: String): String? =
        if (append.toByteArray(Charsets.UTF_8).size > APPEND_MAX_BYTES) {
            "append is limited to 16 KB per call."
        } else null
}
