package cc.sylatro.app.ui.interactions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders any `interaction_response` data into displayable text: an optional
 * `button` and a list of flattened readable lines.
 *
 * Host-JVM testable by design (pure org.json/Kotlin, no Android).
 */
object AnswerText {
    /** The answer's displayable parts. [button] is null when the payload
     * carried no non-blank `button` value. */
    class Result(val button: String?, val lines: List<String>)

    fun label(key: String): String {
        /**
         * Splits camelCase and '_'/'-' into words, e.g. "zipCode" → "zip code" → "Zip code".
         */
        val cased = key.replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .replace('_', ' ').replace('-', ' ').trim().lowercase()
        val spaced = cased.replaceFirstChar { it.uppercase() }
        /**
         * A key made only of separators, such as "__", keeps its raw form.
         */
        return spaced.ifBlank { key }
    }

    // Long answer values are clipped at the tail with an ellipsis.
    private const val MAX_VALUE = 120
    private const val MAX_LINES = 8

    /**
     * The result never exceeds MAX_VALUE: 119 characters plus the ellipsis make 120.
     */
    private fun clip(s: String) =
        if (s.length > MAX_VALUE) s.take(MAX_VALUE - 1) + "…" else s

    fun of(data: Any?): Result {
        // A non-object payload yields at most one unlabelled line; null or blank yields none.
        val o = data as? JSONObject ?: return Result(null, listOfNotNull(value(data)?.let(::clip)))
        // The null check keeps a JSON null from becoming button text.
        val button = if (o.has("button") && !o.isNull("button")) {
            o.optString("button").ifBlank { null }
        } else null
        val lines = mutableListOf<String>()
        // Only the top-level "button" is skipped; nested "button" keys still render.
        flatten(o, prefix = null, out = lines, skip = setOf("button"))
        // Lines past MAX_LINES are dropped after flattening, with no marker.
        return Result(button, lines.take(MAX_LINES))
    }

    /**
     * Flatten a payload object depth-first into readable lines. A top-level
     * `values` object is transparent — its fields surface without a prefix.
     * Nested scopes join their labels with ", ".
     */
    private fun flatten(o: JSONObject, prefix: String?, out: MutableList<String>, skip: Set<String> = emptySet()) {
        for (key in o.keys()) {
            if (key in skip) continue
            val label = label(key).let {
                // Inner labels are lowercased, e.g. {"address":{"zipCode":"1"}} → "Address, zip
                // code: 1".
                if (prefix == null) it else "$prefix, ${it.lowercase()}"
            }
            when (val v = o.opt(key)) {
                is JSONObject ->
                    flatten(v, if (prefix == null && key == "values") null else label, out)
                else -> value(v)?.let { out.add("$label: ${clip(it)}") }
            }
        }
    }

    /** One value as readable text; null for nulls, blank text and containers
     * with nothing readable. Arrays join with ", "; objects become
     * `key value` pairs joined with ", ". */
    private fun value(v: Any?): String? = when (v) {
        // JSONObject.NULL is org.json's JSON null, distinct from a Kotlin null.
        null, JSONObject.NULL -> null
        is Boolean -> if (v) "yes" else "no"
        is JSONArray ->
            (0 until v.length()).mapNotNull { value(v.opt(it)) }
                .joinToString(", ").ifBlank { null }
        is JSONObject ->
            v.keys().asSequence().mapNotNull { k ->
                value(v.opt(k))?.let { "${label(k).lowercase()} $it" }
            }.joinToString(", ").ifBlank { null }
        else -> v.toString().trim().ifBlank { null }
    }

}
