/*
 * Builds log-safe copies of JSON parameters and strings. params walks each key: it redacts values
 * under secret-like names, shrinks media strings to a length marker, and limits nesting depth,
 * array size and key count. string passes text through Keys.scrub and then truncates it. data runs
 * params and swaps the whole result for a size marker when the output is too big.
 */
package cc.sylatro.app.log

import cc.sylatro.app.core.Keys
import org.json.JSONArray
import org.json.JSONObject

object Redactor {
    /**
     * Matched as a case-insensitive substring of the key name, so names such as apiKey or Cookie
     * also count.
     */
    private val SECRET_NAME = Regex(
        "(?i)(key|token|secret|password|passwd|authorization|bearer|cookie|code|signature)"
    )
    private val MEDIA_NAME = Regex(
        "(?i)(data_base64|base64|bytes|html|body|text|answer|clipboard)"
    )
    const val MAX_DATA_BYTES = 4096
    const val MAX_STRING = 200

    /** Secrets redacted; strings capped; media reduced to a length marker. */
    fun params(src: JSONObject, depth: Int = 0): JSONObject {
        val out = JSONObject()
        var seen = 0
        for (k in src.keys()) {
            // Only the first 40 keys are copied; with 45 keys, a final "…" entry holds "5 more".
            if (++seen > 40) {
                out.put("…", "${src.length() - 40} more"); break
            }
            // Long names are cut to 39 characters plus "…" before the name tests run, so only that
            // prefix is matched.
            val keyName = string(k, 40)
            val value: Any? = src.opt(k)
            val cleaned: Any? = when {
                // The secret test comes first, so a value of any type under a matching name is
                // redacted; only the exact name idempotency is exempt.
                SECRET_NAME.containsMatchIn(keyName) && keyName != "idempotency" ->
                    "[redacted]"
                // Media names hide content only for string values; a 1000-char body becomes "[1000
                // chars]", while a media-named object falls through to the later branches.
                MEDIA_NAME.containsMatchIn(keyName) && value is String -> "[${value.length} chars]"
                value == null || value === JSONObject.NULL -> JSONObject.NULL
                value is String -> string(value)
                value is Number || value is Boolean -> value
                // Recursion stops one level down: a top-level nested object is cleaned, but an
                // object inside it becomes "[object]".
                value is JSONObject ->
                    if (depth >= 1) "[object]" else params(value, depth + 1)
                value is JSONArray -> {
                    // Arrays over 20 elements collapse to a count; shorter ones keep capped
                    // strings and scalars, and a nested object, array or null element becomes
                    // "[item]".
                    if (value.length() > 20) "[${value.length()} items]" else {
                        val arr = JSONArray()
                        for (i in 0 until value.length()) {
                            arr.put(
                                when (val v = value.opt(i)) {
                                    is String -> string(v)
                                    is Number, is Boolean -> v
                                    else -> "[item]"
                                }
                            )
                        }
                        arr
                    }
                }
                else -> string(value.toString())
            }
            // Because keys are stored capped, two long keys sharing their first 39 characters land
            // on one entry, and the later one in iteration order wins.
            out.put(string(k, 40), cleaned)
        }
        return out
    }

    /** Safe free-form data for log rows — capped at 4 KB. */
    fun data(src: JSONObject): JSONObject {
        val clean = params(src)
        // Size is measured in UTF-8 bytes of the cleaned JSON, so multibyte text weighs more than
        // its character count.
        val bytes = clean.toString().toByteArray(Charsets.UTF_8)
        // Output over 4096 bytes is replaced outright, not trimmed, and keeps only its byte size.
        return if (bytes.size > MAX_DATA_BYTES) {
            JSONObject().put("truncated", true).put("size_bytes", bytes.size)
        } else clean
    }

    /** Scrub secrets from a plain string and cap its length. */
    fun string(s: String, max: Int = MAX_STRING): String {
        val scrubbed = Keys.scrub(s)
        // With the default cap of 200, a 250-char result becomes its first 199 chars plus "…", 200
        // in all.
        return if (scrubbed.length > max) scrubbed.take(max - 1) + "…" else scrubbed
    }
}
