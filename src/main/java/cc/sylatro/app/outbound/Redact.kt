/*
 * Builds log-safe previews of outbound traffic: headers, paths, query strings and bodies are
 * turned into strings or JSON in which secret-named fields become REDACTED and credential-shaped
 * values are rewritten by TOKEN_PATTERNS. body picks a strategy per payload (JSON tree, form map,
 * plain text, or a size placeholder). All strings pass through text, which applies the patterns
 * before truncating, so a cut can never leave part of a token visible.
 */
package cc.sylatro.app.outbound

import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets
import kotlin.text.Regex

object Redact {

    const val REDACTED = "[redacted]"
    const val MAX_REQUEST_PREVIEW = 8192
    const val MAX_RESPONSE_PREVIEW = 2048
    const val MAX_STRING = 1000
    private const val MAX_ITEMS = 50
    private const val MAX_FIELDS = 60
    private const val MAX_DEPTH = 6

    // Secret-looking names; NOT_SECRET lists the names that aren't credentials.
    val SECRET_NAME = Regex(
        "(?i)(key|token|secret|password|passwd|pwd|authorization|auth|bearer|cookie|" +
            "signature|hmac|proof|credential|nonce|otp|session|private|dsn|" +
            "^sig$|^s$|_sig$|^code$)",
    )
    /**
     * Checked with matches, so only an exact whole name is exempt; "monkey" still counts as secret
     * through "key", but "keys" does not.
     */
    private val NOT_SECRET = Regex("(?i)^(idempotency_?key|key_?prefix|public_?key|push_?token_?present|has_?key|keys)$")

    private val SAFE_HEADERS = setOf(
        "content-type", "accept", "user-agent", "if-none-match", "if-modified-since",
        "x-sylatro-install", "x-sylatro-action", "x-sylatro-slot", "x-sylatro-event",
        "x-sylatro-timestamp", "idempotency-key", "content-length",
        "x-sylatro-capture-id", "x-sylatro-kind", "x-sylatro-agent", "x-sylatro-captured-at",
    )

    // Credential-shaped values that stay out of a preview even under an innocuous name.
    private val TOKEN_PATTERNS: List<Pair<Regex, String>> = listOf(
        Regex("") to "brg_[redacted]",
        Regex("") to "bgk_[redacted]",
        Regex("(?i)bearer\\s+[A-Za-z0-9._~+/=-]{8,}") to "Bearer [redacted]",
        Regex("") to "[jwt redacted]",
        Regex("https://[0-9a-f]{16,}@[^\\s\"]+") to "[dsn redacted]",
    )

    private val BASE64ISH = Regex("")

    /**
     * A name is secret when any SECRET_NAME alternative occurs anywhere in it; the anchored
     * alternatives make "s" and "code" secret only as whole names.
     */
    fun isSecretName(name: String): Boolean =
        SECRET_NAME.containsMatchIn(name) && !NOT_SECRET.matches(name)

    /**
     * Patterns run in list order over the full string; truncation to max happens only afterwards.
     */
    fun text(s: String, max: Int = MAX_STRING): String {
        var out = s
        for ((pattern, replacement) in TOKEN_PATTERNS) out = out.replace(pattern, replacement)
        return if (out.length > max) out.take(max - 1) + "" else out
    }

    /**
     * A header keeps its value only if its lowercased name is allowlisted and is not secret-named.
     * The output keeps the caller's original spelling of the name.
     */
    fun headers(h: Map<String, String>): JSONObject = JSONObject().apply {
        for ((name, value) in h) {
            val lower = name.lowercase()
            val safe = lower in SAFE_HEADERS && !isSecretName(name)
            put(name, if (safe) text(value, 300) else REDACTED)
        }
    }

    /**
     * Each slash-separated segment is replaced on its own. It must contain both a digit and a
     * letter, so purely numeric ids stay readable.
     */
    fun path(p: String): String {
        val out = p.split('/').joinToString("/") { segment ->
            if (TOKEN_SEGMENT.matches(segment) && segment.any { it.isDigit() }
                && segment.any { it.isLetter() }
            ) "[token]" else segment
        }
        return text(out, 500)
    }

    /** Redacted decoded query map, or null when there is no query. */
    fun query(raw: String?): JSONObject? {
        if (raw.isNullOrEmpty()) return null
        return JSONObject().apply {
            for (part in raw.split('&')) {
                if (part.isEmpty()) continue
                val k = decode(part.substringBefore('='))
                val v = decode(part.substringAfter('=', ""))
                put(text(k, 60), if (isSecretName(k)) REDACTED else text(v, 300))
            }
        }
    }

    /**
     * Malformed percent-encoding falls back to the raw text instead of failing the preview.
     */
    private fun decode(s: String): String = runCatching {
        java.net.URLDecoder.decode(s, "UTF-8")
    }.getOrDefault(s)

    fun parseJson(b: ByteArray): Any? {
        // The leading-byte check avoids a parse attempt on bodies that cannot be a JSON object or
        // array. Scalars and parse errors both give null.
        val first = b.firstOrNull { !it.toInt().toChar().isWhitespace() } ?: return null
        if (first != '{'.code.toByte() && first != '['.code.toByte()) return null
        return runCatching {
            val parsed = org.json.JSONTokener(String(b, Charsets.UTF_8)).nextValue()
            if (parsed is JSONObject || parsed is JSONArray) parsed else null
        }.getOrNull()
    }

    fun isText(b: ByteArray, type: String?): Boolean {
        val mime = type?.lowercase().orEmpty()
        if (mime.startsWith("text/") || mime.contains("json") || mime.contains("xml")
            || mime.contains("x-www-form-urlencoded")
        ) return true
        // A declared but non-text type is treated as binary without inspecting bytes. The byte
        // sniff below only runs when the type is missing.
        if (mime.isNotEmpty()) return false
        // Control characters other than 9..13 mark the content as binary.
        return b.take(512).all { val c = it.toInt() and 0xff; c in 9..13 || c >= 32 }
    }

    /**
     * JSON is tried first whatever the declared type. For example, a 1500-byte body typed
     * "image/png; q=1" that is not JSON becomes "[1500 bytes image/png]".
     */
    fun body(b: ByteArray, type: String?, max: Int): String {
        if (b.isEmpty()) return ""
        val mime = type?.substringBefore(';')?.trim()?.lowercase()
        parseJson(b)?.let { return cap(clean(it, 0).toString(), max) }
        if (mime != null && mime.contains("x-www-form-urlencoded")) {
            val redacted = query(String(b, Charsets.UTF_8))
            return cap(redacted?.toString() ?: "", max)
        }
        if (isText(b, type)) return cap(text(String(b, Charsets.UTF_8), max), max)
        return "[${b.size} bytes${if (mime == null) " binary" else " $mime"}]"
    }

    private fun cap(s: String, max: Int): String = if (s.length > max) s.take(max - 1) + "" else s

    /**
     * The name check comes before the type checks, so a secret-named key is redacted even when its
     * value is an object, array or null. Array elements carry no name and rely on text patterns.
     */
    internal fun clean(v: Any?, depth: Int, name: String? = null): Any? {
        if (name != null && isSecretName(name)) return REDACTED
        if (v == null || v === JSONObject.NULL) return JSONObject.NULL
        if (v is String) {
            return if (v.length > 200 && BASE64ISH.matches(v)) "[${v.length} chars base64]"
            else text(v)
        }
        if (v is Number || v is Boolean) return v
        // Scalars are still returned at any depth. Only objects and arrays at depth 6 or more
        // collapse.
        if (depth >= MAX_DEPTH) return "[nested]"
        if (v is JSONObject) {
            val out = JSONObject()
            var count = 0
            for (key in v.keys()) {
                count += 1
                // With 65 keys, 60 are cleaned and one summary entry reports 5 more fields.
                if (count > MAX_FIELDS) {
                    out.put("", "${v.length() - MAX_FIELDS} more fields")
                    break
                }
                out.put(text(key, 60), clean(v.opt(key), depth + 1, key))
            }
            return out
        }
        if (v is JSONArray) {
            val out = JSONArray()
            val n = minOf(v.length(), MAX_ITEMS)
            for (i in 0 until n) out.put(clean(v.opt(i), depth + 1))
            // A 53-element array keeps 50 cleaned items plus "[3 more items]".
            if (v.length() > MAX_ITEMS) out.put("[${v.length() - MAX_ITEMS} more items]")
            return out
        }
        return text(v.toString())
    }

    private val TOKEN_SEGMENT = Regex("")
}
