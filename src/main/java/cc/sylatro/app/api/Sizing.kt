/*
 * Turns request parameters into an image size spec and applies it. resolve picks a preset from the
 * size parameter or the caller's default, then lets max_edge_px, max_width_px and quality override
 * it. target scales a source width and height to fit that spec, and sampleSize picks a
 * power-of-two decode step toward the target.
 */
package cc.sylatro.app.api

import org.json.JSONObject
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Image sizing for API image responses: named presets, optional per-request
 * overrides, target bounds and a decode-time inSampleSize.
 */
object Sizing {

    /**
     * A null maxEdge or maxWidth puts no limit on that side; original makes target return the
     * source size unchanged.
     */
    data class Spec(
        val maxEdge: Int?,
        val maxWidth: Int?,
        val quality: Int,
        val original: Boolean = false
    )

    val PRESETS = mapOf(
        "agent" to Spec(1568, null, 85),
        "thumb" to Spec(512, null, 75),
        "large" to Spec(2560, null, 90),
        "original" to Spec(null, null, 100, original = true)
    )

    fun resolve(get: (String) -> Any?, default: String): Spec {
        val name = (get("size") as? String) ?: default
        val base = PRESETS[name]
            ?: throw ErrorCatalog.error("invalid_parameter", "size must be agent, thumb, large or original")

        fun int(key: String, min: Int, max: Int): Int? {
            val raw = get(key) ?: return null
            if (raw == JSONObject.NULL) return null
            // Ints are range-checked below; a Long outside the range becomes null so it fails
            // rather than truncating, and a non-numeric string also fails.
            val v = when (raw) {
                is Int -> raw
                is Long -> if (raw in min..max.toLong()) raw.toInt() else null
                is String -> raw.toIntOrNull()
                else -> null
            }
            if (v == null || v !in min..max) {
                throw ErrorCatalog.error("invalid_parameter", "$key must be $min to $max")
            }
            return v
        }

        val edge = int("max_edge_px", 64, 20000)
        val width = int("max_width_px", 64, 20000)
        val quality = int("quality", 40, 100)
        if (edge == null && width == null && quality == null) return base
        /**
         * Any override yields a scaled spec, so an original preset falls back to quality 90 when
         * quality isn't given.
         */
        return Spec(
            // An explicit width limit replaces the preset's edge limit.
            maxEdge = edge ?: if (width == null) base.maxEdge else null,
            maxWidth = width,
            quality = quality ?: if (base.original) 90 else base.quality,
            original = false
        )
    }

    /** Target bounds for w×h under spec, with ratio preserved; never upscales. */
    fun target(w: Int, h: Int, spec: Spec): Pair<Int, Int> {
        if (spec.original || w <= 0 || h <= 0) return w to h
        var ratio = 1.0
        spec.maxEdge?.let {
            val longEdge = max(w, h)
            if (longEdge > it) ratio = minOf(ratio, it.toDouble() / longEdge)
        }
        spec.maxWidth?.let {
            if (w > it) ratio = minOf(ratio, it.toDouble() / w)
        }
        if (ratio >= 1.0) return w to h
        // Example: 4000×3000 under agent gives ratio 1568/4000 = 0.392, so the target is
        // 1568×1176.
        return max(1, (w * ratio).roundToInt()) to max(1, (h * ratio).roundToInt())
    }

    /** Power-of-two inSampleSize so decode lands at or above the target size. */
    fun sampleSize(srcLong: Int, targetLong: Int): Int {
        var sample = 1
        // Doubles while a further halving still reaches targetLong; e.g. 4000 toward 1568 gives 2,
        // since 4000/4 = 1000 falls below 1568.
        while (targetLong > 0 && srcLong / (sample * 2) >= targetLong) sample *= 2
        return sample
    }
}
