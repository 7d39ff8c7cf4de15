/*
 * Turns a model's answers about a camera frame into typed observations and small integer framing
 * decisions for pan and tilt. questions builds the question set, whose instructions refer to
 * reference_photo and observed_photo. observation reads the answers back through Jev.Answer into
 * an Observation, and similar and error then check it against a Limits. Limits holds range-checked
 * thresholds, can be parsed from JSON with per-key defaults, and both data classes serialize back
 * to JSON. Nothing is shared between calls: every function works only on its arguments.
 */
package cc.sylatro.app.lancamera

import cc.sylatro.app.judgment.Jev
import kotlin.math.abs
import org.json.JSONObject

/**
 * Pure PTZ framing logic. The model supplies evidence; Kotlin turns qualitative
 * observations into bounded decisions while retaining hard safety limits.
 */
object FramingRules {
    /**
     * Each pair holds a choice label and its confidence; similarity and identity are bare nullable
     * scores, and the pan and tilt amounts default to null.
     */
    data class Observation(
        val similarity: Double?,
        val identity: Double?,
        val visibility: Pair<String, Double>?,
        val horizontal: Pair<String, Double>?,
        val vertical: Pair<String, Double>?,
        val size: Pair<String, Double>?,
        val panAmount: Pair<String, Double>? = null,
        val tiltAmount: Pair<String, Double>? = null
    ) {
        /**
         * Every key is written even when its value is null, as JSONObject.NULL, so the output
         * always has the same key set; identity_verified is always false.
         */
        fun json(): JSONObject = JSONObject()
            .put("similarity", similarity ?: JSONObject.NULL)
            .put("identity", identity ?: JSONObject.NULL)
            .put("identity_verified", false)
            .apply {
                // The six pair fields are keyed by their JSON names so one loop serializes them
                // all.
                for ((key, value) in mapOf(
                    "visibility" to visibility,
                    "horizontal" to horizontal,
                    "vertical" to vertical,
                    "size" to size,
                    "pan_amount" to panAmount,
                    "tilt_amount" to tiltAmount
                )) {
                    put(key, value?.let {
                        // For example horizontal = ("left", 0.9) becomes
                        // {"choice":"left","confidence":0.9}.
                        JSONObject().put("choice", it.first).put("confidence", it.second)
                    } ?: JSONObject.NULL)
                }
            }
    }

    /**
     * With the defaults, a framing run allows 6 moves, 12 checks, a 90 s timeout and a 1.5 s
     * settle. Each step is capped at 0.03 and total travel at 0.30, and the confidence and
     * similarity floors are 0.80 and 0.75.
     */
    data class Limits(
        val moves: Int = 6,
        val checks: Int = 12,
        val timeoutS: Int = 90,
        val settleMs: Long = 1_500,
        val step: Double = 0.03,
        val travel: Double = 0.30,
        val confidence: Double = 0.80,
        val similarity: Double = 0.75
    ) {
        /**
         * Any value outside these ranges throws IllegalArgumentException, so every Limits
         * instance, parsed ones included, stays inside them.
         */
        init {
            require(moves in 0..24)
            require(checks in 2..48)
            require(timeoutS in 15..300)
            require(settleMs in 1_000..5_000)
            require(step.isFinite() && step in 0.005..0.05)
            require(travel.isFinite() && travel in 0.01..0.60)
            require(confidence.isFinite() && confidence in 0.60..0.99)
            require(similarity.isFinite() && similarity in 0.60..0.99)
        }

        /**
         * Keys match those parse reads, so parse(limits.json()) rebuilds an equal Limits.
         */
        fun json(): JSONObject = JSONObject()
            .put("max_moves", moves)
            .put("max_checks", checks)
            .put("timeout_s", timeoutS)
            .put("settle_ms", settleMs)
            .put("max_step", step)
            .put("max_travel", travel)
            .put("min_confidence", confidence)
            .put("min_similarity", similarity)

        companion object {
            // Absent keys take the value from defaults, while present keys must be numbers. The
            // constructor then reruns the init range checks on the merged result.
            fun parse(obj: JSONObject, defaults: Limits = Limits()): Limits = Limits(
                moves = obj.int("max_moves", defaults.moves),
                checks = obj.int("max_checks", defaults.checks),
                timeoutS = obj.int("timeout_s", defaults.timeoutS),
                settleMs = obj.int("settle_ms", defaults.settleMs.toInt()).toLong(),
                step = obj.number("max_step", defaults.step),
                travel = obj.number("max_travel", defaults.travel),
                confidence = obj.number("min_confidence", defaults.confidence),
                similarity = obj.number("min_similarity", defaults.similarity)
            )

            // A key whose value is JSON null or a string such as "0.5" is present but not a
            // Number, so it throws rather than falling back.
            private fun JSONObject.number(key: String, fallback: Double): Double = when {
                !has(key) -> fallback
                opt(key) is Number -> {
                    (opt(key) as Number).toDouble().takeIf(Double::isFinite)
                        ?: throw IllegalArgumentException("$key must be a finite number")
                }
                else -> throw IllegalArgumentException("$key must be a finite number")
            }

            // Accepts 6 or 6.0 as 6. For 6.5, toInt gives 6, which does not equal 6.5, so it
            // throws; a value too large for Int clamps on toInt and fails the same comparison.
            private fun JSONObject.int(key: String, fallback: Int): Int {
                val value = number(key, fallback.toDouble())
                val exact = value.toInt()
                require(value == exact.toDouble()) { "$key must be an integer" }
                return exact
            }
        }
    }

    /**
     * Allowed labels for answer.choice; direction and similar compare these exact strings.
     */
    val VISIBILITY = listOf("whole", "cropped", "occluded", "absent", "multiple", "unclear")
    val HORIZONTAL = listOf("left", "center", "right", "unclear")
    val VERTICAL = listOf("up", "center", "down", "unclear")
    val AMOUNT = listOf("small", "medium", "large", "unclear")
    val SIZE = listOf("small", "suitable", "large", "unclear")

    /**
     * The question names read here are the same keys that questions writes.
     */
    fun observation(answer: Jev.Answer): Observation = Observation(
        similarity = answer.noul("similarity"),
        identity = answer.noul("identity"),
        visibility = answer.choice("visibility", VISIBILITY),
        horizontal = answer.choice("horizontal", HORIZONTAL),
        vertical = answer.choice("vertical", VERTICAL),
        size = answer.choice("size", SIZE),
        panAmount = answer.choice("pan_amount", AMOUNT),
        tiltAmount = answer.choice("tilt_amount", AMOUNT)
    )

    /**
     * The flag changes only the wording of the size question, choosing between framing with nearby
     * activity context and tight framing.
     */
    fun questions(context: Boolean) = JSONObject()
        .put(
            "similarity",
            JSONObject()
                .put("type", "noul")
                .put(
                    "instructions",
                    "Probability a target visually similar to reference_photo is visible in observed_photo. " +
                        "Appearance only; an absent target is zero."
                )
        )
        .put(
            "identity",
            JSONObject()
                .put("type", "noul")
                .put(
                    "instructions",
                    "Probability the visible target is the same individual as reference_photo. " +
                        "Be uncertain when markings or face are hidden. This is not identity verification."
                )
        )
        .apply {
            // Local helper that puts a choice-type question, with its label-to-criterion map,
            // under name on the receiver.
            fun question(
                name: String,
                instructions: String,
                criteria: Map<String, String>
            ) = put(
                name,
                JSONObject()
                    .put("type", "choice")
                    .put("instructions", instructions)
                    .put("criteria", JSONObject(criteria))
            )

            question(
                "visibility",
                "Describe the reference-like target in observed_photo. If multiple plausible targets exist, answer multiple.",
                mapOf(
                    "whole" to "Whole target is visible, including its extremities.",
                    "cropped" to "Target extends outside frame.",
                    "occluded" to "Furniture or another object hides part of target.",
                    "absent" to "No similar target.",
                    "multiple" to "More than one plausible target.",
                    "unclear" to "Cannot tell."
                )
            )
            // The center band spans 35% to 65% of the width, so only a clearly off-center target
            // reads left or right.
            question(
                "horizontal",
                "Where is the center of the visible target body in observed_photo? Use the full image, not a crop.",
                mapOf(
                    "left" to "Left of 35% of image width.",
                    "center" to "Within 35% through 65% of image width; this broad band is intentional.",
                    "right" to "Right of 65% of image width.",
                    "unclear" to "Cannot reliably locate one target."
                )
            )
            question(
                "vertical",
                "Where is the center of the visible target body in observed_photo? Ignore reference_photo position.",
                mapOf(
                    "up" to "Above 35% of image height.",
                    "center" to "Within 35% through 65% of image height.",
                    "down" to "Below 65% of image height.",
                    "unclear" to "Cannot reliably locate one target."
                )
            )
            // Builds pan_amount and tilt_amount with identical criteria, asking for image error
            // rather than motor units.
            listOf("pan", "tilt").forEach {
                question(
                    "${it}_amount",
                    "How much $it correction does observed_photo need to bring the target into the broad center band? " +
                        "Estimate image error, never motor units.",
                    mapOf(
                        "small" to "Less than 10 percent of the image dimension beyond the center band, or already centered.",
                        "medium" to "10 through 25 percent beyond the center band.",
                        "large" to "More than 25 percent beyond the center band.",
                        "unclear" to "Cannot estimate safely."
                    )
                )
            }
            question(
                "size",
                if (context) "Does observed_photo show the whole target with nearby activity context?"
                else "Does observed_photo frame the whole target with little extra surrounding space?",
                mapOf(
                    "small" to "Too much surrounding space; target is small.",
                    "suitable" to "Whole target at appropriate scale.",
                    "large" to "Target is too large or cropped.",
                    "unclear" to "Cannot judge scale."
                )
            )
        }

    /**
     * Maps a confident label to a signed step: -1 for the negative label, 1 for the positive one,
     * 0 for center. With confidence 0.80, ("right", 0.85) gives 1, while ("right", 0.70) gives
     * null.
     */
    fun direction(
        value: Pair<String, Double>?,
        negative: String,
        positive: String,
        confidence: Double
    ): Int? {
        // A missing answer, a non-finite confidence or one below the floor gives null, so that no
        // direction is decided.
        if (value == null || !value.second.isFinite() || value.second < confidence) return null
        // Matching is exact; "unclear" and any other label fall through to null.
        return when (value.first) {
            negative -> -1
            positive -> 1
            "center" -> 0
            else -> null
        }
    }

    /**
     * True only when similarity reaches limits.similarity and visibility is confidently whole or
     * cropped. Occluded, absent, multiple or unclear targets all fail, as does a missing
     * similarity.
     */
    fun similar(observation: Observation, limits: Limits): Boolean =
        observation.similarity != null &&
            observation.similarity.isFinite() &&
            observation.similarity >= limits.similarity &&
            observation.visibility != null &&
            observation.visibility.second >= limits.confidence &&
            observation.visibility.first in listOf("whole", "cropped")

    /**
     * Counts how many axes are off-center, from 0 to 2. Left with center gives 1, left with down
     * gives 2, and if either axis is undecided the result is null.
     */
    fun error(observation: Observation, limits: Limits): Int? {
        val horizontal = direction(observation.horizontal, "left", "right", limits.confidence) ?: return null
        val vertical = direction(observation.vertical, "up", "down", limits.confidence) ?: return null
        return abs(horizontal) + abs(vertical)
    }
}
