/*
 * Classifies an outbound request into a set of data-category labels by looking at query parameter
 * names, header names and values, and the body's declared type and JSON shape. The three entry
 * points each return their own independent set. Key names go through byKey, where only the first
 * matching pattern adds a label. Latitude values are graded by their decimal places via decimals
 * into coarse or exact location. JSON bodies are walked recursively, with nesting depth and array
 * length capped so a large body costs bounded work.
 */
package cc.sylatro.app.outbound

import org.json.JSONArray
import org.json.JSONObject

/** Cheap, conservative classifier: what kinds of data does this outbound body seem to carry?
 *  Shape-based (key names + content heuristics), not semantic. */
object Detect {

    /** key-name pattern → category. The first matching pattern wins. */
    private val byKey: List<Pair<Regex, String>> = listOf(
        Regex("(?i)^(install_?id|install)$") to "install_id",
        Regex("(?i)^(device|device_?model|model|manufacturer|android|android_?version|sdk|os|os_?version|brand)$") to "device_info",
        Regex("(?i)^(app_?version|version_?code|version_?name|app)$") to "app_version",
        Regex("(?i)^(agent_?info|agent|agent_?name|harness|harness_?version)$") to "agent_info",
        Regex("(?i)^(images?|screenshots?|photos?)$") to "image",
        Regex("(?i)^(audio|clip|recording)$") to "audio",
        Regex("(?i)^(log|logs|log_?entries)$") to "log_entries",
        Regex("(?i)^(battery.*|charging|plugged)$") to "battery_state",
        Regex("(?i)^(state)$") to "agent_state",
        Regex("(?i)^(questions)$") to "questions",
        Regex("(?i)^(description|title|report|kind)$") to "report_text",
        Regex("(?i)^(text|message|note|caption|body)$") to "text",
        Regex("(?i)^(e-?mail|email_?address|to)$") to "email_address",
        Regex("(?i)^(push_?token|fcm_?token)$") to "push_token",
        Regex("(?i)^(answer|answers|choice|response|reply|value)$") to "owner_answer",
        Regex("(?i)^(public_?key|pubkey|attestation|certificates?|chain)$") to "public_key",
        Regex("(?i)^(proof|signature|nonce|challenge)$") to "auth_proof",
        Regex("(?i)^(sealed|ciphertext|enc|encapsulated)$") to "encrypted",
    )

    // ─── query params ──────────────────────────────────────────────────────────
    fun fromQuery(q: JSONObject?): Set<String> {
        // A null query yields no categories rather than failing.
        if (q == null) return emptySet()
        val out = HashSet<String>()
        val keys = q.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k.equals("lat", true) || k.equals("lon", true) ||
                k.equals("latitude", true) || k.equals("longitude", true)
            ) {
                // Each coordinate key is graded by its own value's precision: "37.77" has 2
                // decimals and gives location_1km, "37.7749" gives location_exact, and a value
                // with no dot counts as 0 decimals. Unlike the body walk, a single coordinate key
                // is enough here.
                out.add(if (decimals(q.optString(k)) <= 2) "location_1km" else "location_exact")
                continue
            }
            // Any other key gets at most one label, taken from the first byKey pattern that
            // matches the whole name; keys that match nothing add no label.
            byKey.firstOrNull { it.first.matches(k) }?.let { out.add(it.second) }
        }
        return out
    }

    // ─── headers ───────────────────────────────────────────────────────────────
    fun fromHeaders(h: Map<String, String>): Set<String> {
        val out = HashSet<String>()
        // Only the presence of the install header matters; its value is never read.
        if (h.keys.any { it.equals("X-Sylatro-Install", true) })
            out.add("install_id")
        val ua = h.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
        if (ua != null) {
            // This substring check is case-sensitive, unlike the case-insensitive header-name
            // lookup above.
            if (ua.contains("Android")) out.add("device_info")
            // For example "Sylatro/3" matches, but "Sylatro/" followed by a letter does not.
            if (Regex("Sylatro/\\d").containsMatchIn(ua)) out.add("app_version")
        }
        return out
    }

    // ─── body ──────────────────────────────────────────────────────────────────
    fun fromBody(b: ByteArray, type: String?): Set<String> {
        val mime = type?.lowercase() ?: ""
        // The declared type decides binary media before the bytes are inspected, so even an empty
        // image body reports image.
        if (mime.startsWith("image/")) return setOf("image")
        if (mime.startsWith("audio/")) return setOf("audio")
        if (mime.startsWith("video/")) return setOf("video")
        if (b.isEmpty()) return emptySet()

        // Bodies for which Redact.parseJson yields null fall through to the text check below.
        val json = Redact.parseJson(b)
        if (json == null) {
            // Not JSON: only call it "text" if it's actually text; otherwise no category.
            return if (Redact.isText(b, type)) setOf("text") else emptySet()
        }

        val out = HashSet<String>()
        walk(json, 0, out)
        return out
    }

    private fun walk(v: Any?, depth: Int, out: MutableSet<String>) {
        // Levels 0 through 5 are inspected, and anything nested deeper adds no labels. Arrays
        // count as a level, so an object inside an array inside the root sits at depth 2.
        if (depth > 5) return
        when (v) {
            is JSONObject -> {
                // The keys are copied into a list because they are scanned several times below.
                val keys = v.keys().asSequence().toList()

                // location: lat+lng siblings, or a nested location object
                val latKey = keys.firstOrNull { it.equals("lat", true) || it.equals("latitude", true) }
                // Location needs a latitude key plus a longitude sibling. Only the latitude
                // value's precision is graded, using its toString form.
                if (latKey != null && keys.any {
                        it.equals("lon", true) || it.equals("lng", true) || it.equals("longitude", true)
                    }
                ) {
                    out.add(if (decimals(v.opt(latKey).toString()) <= 2) "location_1km" else "location_exact")
                }

                for (k in keys) {
                    val child = v.opt(k)
                    byKey.firstOrNull { it.first.matches(k) }?.let { out.add(it.second) }

                    // A base64 data blob is classified by its declared mime, defaulting to image.
                    if (k.equals("data_base64", true) || k.equals("base64", true)) {
                        // optString gives an empty string when there is no mime sibling, which
                        // mimeCategory maps to null and so to the image default. A mime such as
                        // text/plain also falls back to image.
                        val mime = v.optString("mime")
                        out.add(mimeCategory(mime) ?: "image")
                    }
                    // A "location" key counts as exact location.
                    if (k.equals("location", true)) out.add("location_exact")

                    // Every child is walked whether or not its key matched, so labels from nested
                    // objects accumulate in the same set.
                    walk(child, depth + 1, out)
                }
            }
            is JSONArray -> {
                // Only the first 20 elements are inspected, which keeps the walk bounded on long
                // arrays.
                for (i in 0 until minOf(v.length(), 20)) walk(v.opt(i), depth + 1, out)
            }
            else -> {}
        }
    }

    /**
     * Used only for base64 blobs; unknown or empty types return null so the caller can apply its
     * own default.
     */
    private fun mimeCategory(m: String): String? = when {
        m.startsWith("image/") -> "image"
        m.startsWith("audio/") -> "audio"
        m.startsWith("video/") -> "video"
        else -> null
    }

    /** Count the fixed decimal places in a numeric string: 37.7749 → 4, 37 → 0, 38.78 → 2. */
    fun decimals(s: String): Int {
        // With no dot, the empty default gives 0. The first non-digit stops the count, so "1.5E-4"
        // gives 1.
        val frac = s.substringAfter('.', "")
        return frac.takeWhile { it.isDigit() }.length
    }
}
