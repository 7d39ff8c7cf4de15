/*
 * Describes one API endpoint, including its method, path, capability, parameters, limits and
 * example, and decides how each named parameter appears in logs.
 */
package cc.sylatro.app.api

import cc.sylatro.app.core.Power
import org.json.JSONArray

data class EndpointSpec(
    val method: String,
    val path: String,
    val capability: String,
    val summary: String,
    val auth: Boolean = true,
    val capture: Boolean = false,
    val idempotent: Boolean = false,
    val media: Boolean = false,
    val query: List<Param> = emptyList(),
    val body: List<Param> = emptyList(),
    val example: String,
    val returns: String = "",
    val errors: List<String> = emptyList(),
    val power: Power? = null,
    val privateFields: Set<String> = emptySet(),
    val maxBody: Int = 2_097_152,
    val idempotencyRequired: Boolean = false,
) {
    val fullPath: String get() = "/v1$path"
    /**
     * An endpoint counts as privileged exactly when it names a Power.
     */
    val privileged: Boolean get() = power != null

    // Privata fält loggas bara som storlek (antal poster eller tecken), aldrig som innehåll.
    fun loggedParam(name: String, value: Any?): Any? = when {
        "*" in privateFields -> "[redacted]"
        // A private q is fully redacted rather than logged by length.
        name == "q" && name in privateFields -> "[redacted]"
        // For example, a three-element JSONArray logs as [3 items] and the string hello as [5
        // chars], while a null value logs as [4 chars].
        name in privateFields -> "[${(value as? JSONArray)?.let { "${it.length()} items" }
            ?: "${value.toString().length} chars"}]"
        else -> value
    }
}
