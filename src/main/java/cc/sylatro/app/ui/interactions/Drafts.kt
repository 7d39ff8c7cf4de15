package cc.sylatro.app.ui.interactions

import cc.sylatro.app.interact.Control
import cc.sylatro.app.interact.Interaction

/**
 * The cards' in-progress field values, keyed by interaction id and control id.
 */
class Drafts {
    /**
     * Keys are "id/control", e.g. interaction 12 with control "name" gives "12/name".
     */
    private val map = HashMap<String, String>()

    operator fun get(id: Long, control: String): String? = map["$id/$control"]

    /** Setting null or "" removes the key. */
    operator fun set(id: Long, control: String, v: String?) {
        // An empty value is removed, never stored.
        if (v.isNullOrEmpty()) map.remove("$id/$control") else map["$id/$control"] = v
    }

    /** Drops every value drafted under [id]. */
    fun clear(id: Long) { map.keys.removeAll { it.startsWith("$id/") } }

    /**
     * The response for one interaction, keyed by control id: trimmed, non-empty text values and the
     * chosen value of each choice control.
     */
    fun values(i: Interaction): Map<String, String> = buildMap {
        // Whitespace-only text is left out. Choices are kept untrimmed, and other controls add
        // nothing.
        for (c in i.controls) when (c) {
            is Control.Text -> get(i.id, c.id)?.trim()?.takeUnless { it.isEmpty() }?.let { put(c.id, it) }
            is Control.Choice -> get(i.id, c.id)?.let { put(c.id, it) }
            else -> {}
        }
    }
}
