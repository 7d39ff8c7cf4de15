package cc.sylatro.app.api

object BrandHeaders {
    const val PREFIX = "X-Sylatro-"
    /** Alternate spelling; canonical names keep their place before any alias. */
    const val LEGACY_PREFIX = "X-Bridget-"

    /**
     * Null for names without the canonical prefix; for example, X-Sylatro-Token maps to
     * X-Bridget-Token.
     */
    fun legacyName(name: String): String? =
        "$LEGACY_PREFIX${name.removePrefix(PREFIX)}".takeIf { name.startsWith(PREFIX) }

    /** Keeps the canonical names first and adds a legacy alias for each one that is not already present. */
    fun withLegacy(headers: Map<String, String>): Map<String, String> {
        // Returns the caller's own map when no canonical header is present.
        if (headers.keys.none { it.startsWith(PREFIX) }) return headers
        val values = LinkedHashMap(headers)
        for ((name, value) in headers) {
            // putIfAbsent keeps an explicitly supplied legacy value.
            legacyName(name)?.let { values.putIfAbsent(it, value) }
        }
        return values
    }
}
