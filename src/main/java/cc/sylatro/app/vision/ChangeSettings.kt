package cc.sylatro.app.vision

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen-change detection tuning.
 *
 *  - [sensitivity] "low" reuses the last answer through bigger on-screen
 *    changes; "high" catches smaller changes at the cost of more real looks.
 *  - [maxReuseMs] caps how long the gate may answer without actually looking
 *    at the screen.
 *  - [learnNoise] lets the gate mute cells that changed between matching
 *    answers.
 */
data class ChangeSettings(
    val enabled: Boolean = true,
    /** "low" (reuse through bigger changes) | "normal" | "high". */
    val sensitivity: String = DEFAULT_SENSITIVITY,
    val learnNoise: Boolean = true,
    val maxReuseMs: Long = FrameDiff.MAX_REUSE_MS,
) {

    /** Resolved cell threshold of 255 for this preset. */
    val cellChange: Int get() = PRESETS.getValue(sensitivity).first

    /** Resolved largest-patch share that counts as "the same screen". */
    val minPatch: Double get() = PRESETS.getValue(sensitivity).second

    /**
     * Converts to whole seconds, truncating. The default 300_000 ms gives 300, and 90_500 ms gives
     * 90.
     */
    fun json(): JSONObject = JSONObject()
        .put("change_check", enabled)
        .put("sensitivity", sensitivity)
        .put("learn_noise", learnNoise)
        .put("max_reuse_s", maxReuseMs / 1000)

    companion object {
        // Must be a PRESETS key, or the cellChange and minPatch getters throw from getValue.
        const val DEFAULT_SENSITIVITY = "normal"
        // MIN_REUSE_S and MAX_REUSE_S are reported by describe(). This class does not clamp
        // maxReuseMs to them.
        const val MIN_REUSE_S = 30
        const val MAX_REUSE_S = 3600

        /** sensitivity -> (per-cell change of 255, biggest-patch share that
         *  still counts as "same screen"). "normal" matches [FrameDiff]'s
         *  constants. */
        val PRESETS: Map<String, Pair<Int, Double>> = linkedMapOf(
            "low" to (35 to 0.05),
            "normal" to (25 to 0.025),
            "high" to (15 to 0.01),
        )

        /** The presets, the defaults and the legal ranges. */
        fun describe(): JSONObject = JSONObject()
            .put(
                "sensitivity",
                JSONObject().apply {
                    // PRESETS is a linked map, so presets are listed in insertion order: low,
                    // normal, high.
                    for ((name, cfg) in PRESETS) put(
                        name,
                        JSONObject()
                            .put("cell_change_of_255", cfg.first)
                            .put("min_patch_share", cfg.second),
                    )
                },
            )
            .put("default", ChangeSettings().json())
            .put("max_reuse_s_range", JSONArray().put(MIN_REUSE_S).put(MAX_REUSE_S))
            .put("grid", "32x32 grayscale, average brightness taken out")
            .put("noise_mask", JSONObject().put("mute_minutes", 10L).put("never_learns_over_share", NoiseMask.MAX_LEARN))
    }
}
