package cc.sylatro.app.platform

import cc.sylatro.app.api.ApiError

import org.json.JSONObject

/**
 * An absent key takes the fallback when one is given. Otherwise a missing key or JSON null is not
 * a String and fails as "must be text".
 */
fun JSONObject.text(key: String, max: Int = 4096, fallback: String? = null): String =
    when (val value = if (!has(key) && fallback != null) fallback else opt(key)) {
        is String -> value.also {
            if (it.length > max) throw ApiError(422, "invalid_parameter", "$key is too long")
        }
        else -> throw ApiError(422, "invalid_parameter", "$key must be text")
    }

fun JSONObject.whole(key: String, fallback: Int, min: Int, max: Int): Int {
    if (!has(key)) return fallback
    // Only integral JSON numbers are accepted; fractional values are rejected.
    val value = opt(key).takeIf { it is Int || it is Long } as? Number
        ?: throw ApiError(422, "invalid_parameter", "$key must be a whole number")
    // Compares as Long so a Long outside Int range is rejected before toInt() would truncate it.
    if (value.toLong() !in min.toLong()..max.toLong()) {
        throw ApiError(422, "invalid_parameter", "$key must be $min–$max")
    }
    return value.toInt()
}

/**
 * Any key not listed rejects the whole object.
 */
fun JSONObject.only(vararg keys: String) {
    this.keys().asSequence().forEach {
        if (it !in keys) throw ApiError(422, "invalid_parameter", "Unknown field")
    }
}

fun JSONObject.strings(key: String, max: Int = 32): List<String> {
    val array = optJSONArray(key) ?: throw ApiError(422, "invalid_parameter", "$key must be a list")
    if (array.length() > max) throw ApiError(422, "invalid_parameter", "Too many $key")
    // Each item must be 1–256 chars. The count limit applies before duplicates are dropped.
    return (0 until array.length()).map {
        (array.opt(it) as? String)?.takeIf { item -> item.length in 1..256 }
            ?: throw ApiError(422, "invalid_parameter", "Invalid $key value")
    }.distinct()
}
