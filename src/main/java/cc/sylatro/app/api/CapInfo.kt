/*
 * Holds one capability's id, title, optional switch key, enabled and ready flags, optional
 * blocking reason and extra JSON details.
 */
package cc.sylatro.app.api

import org.json.JSONObject

data class CapInfo(
    val id: String,
    val title: String,
    val switchKey: String?,
    val enabled: Boolean,
    val ready: Boolean,
    val blockedReason: String?,
    val details: JSONObject = JSONObject(),
) {
    val usable: Boolean get() = enabled && ready
}
