/*
 * Keeps copy requests that the owner can approve as JSON strings in private shared preferences,
 * keyed by request id. create validates the text and a cap on open requests. all prunes and
 * expires entries on every read. decide applies the owner's verdict and writes to the system
 * clipboard only on approval. Both create and decide read through all, so expiry is settled before
 * their checks.
 */
package cc.sylatro.app.planned

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ErrorCatalog
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class ClipboardRequests(private val app: BridgeApp) {
    private val prefs = app.getSharedPreferences("clipboard_requests", Context.MODE_PRIVATE)
    @Throws(ApiError::class, JSONException::class)
    @Synchronized
    fun create(agentId: String, text: String): JSONObject {
        // Text made only of whitespace is rejected, and the length limit counts UTF-16 chars.
        if (text.isBlank() || text.length > 10000) throw ErrorCatalog.error("invalid_parameter", "text must be 1–10000 characters.")
        // Only pending items count toward the cap, so with 20 pending a 21st create fails. Items
        // already overdue have turned expired in all() and are not counted.
        if (all().count { it.optString("status") == "pending" } >= 20) throw ErrorCatalog.error("too_many_open", "At most 20 clipboard requests.")
        // A request expires 300,000 ms, or five minutes, after it is created.
        val item = JSONObject().put("id", UUID.randomUUID().toString()).put("agent_id", agentId).put("text", text).put("status", "pending").put("expires_at", System.currentTimeMillis() + 300_000)
        prefs.edit().putString(item.getString("id"), item.toString()).commit()
        return item
    }
    @Throws(JSONException::class)
    @Synchronized
    fun all(): List<JSONObject> {
        // Drop unreadable entries and those that expired more than a day ago
        for ((k, v) in prefs.all) {
            val o = runCatching { JSONObject(v as String) }.getOrNull()
            // Deletes an entry once its expires_at is more than 86,400,000 ms (one day) in the
            // past. A missing expires_at reads as 0, so that entry goes at once.
            if (o == null || o.optLong("expires_at") < System.currentTimeMillis() - 86_400_000L) prefs.edit().remove(k).commit()
        }
        // Reads prefs again so the entries removed above are left out.
        val out = prefs.all.values.mapNotNull { runCatching { JSONObject(it as String) }.getOrNull() }
        out.forEach {
            // Overdue pending items become expired and lose their text, and the change is saved
            // for later reads.
            if (it.getString("status") == "pending" && it.getLong("expires_at") < System.currentTimeMillis()) {
                it.put("status", "expired").remove("text")
                prefs.edit().putString(it.getString("id"), it.toString()).commit()
            }
        }
        return out
    }
    @Throws(ApiError::class, JSONException::class)
    @Synchronized
    fun decide(id: String, approve: Boolean): JSONObject {
        val item = all().firstOrNull { it.getString("id") == id } ?: throw ErrorCatalog.error("not_found", "No clipboard request.")
        if (item.getString("status") != "pending") throw ErrorCatalog.error("conflict", "This request has already closed.")
        val agent = app.agents.get(item.getString("agent_id"))
        // Approval rechecks the switches and the agent, since they may have changed after the
        // request was filed. A denial needs none of these checks.
        if (approve && (!app.settings.isOn("clipboard") || !app.settings.listenerEnabled || agent == null || !agent.allows("clipboard"))) {
            throw ErrorCatalog.error("agent_not_allowed", "Clipboard access was disabled or revoked.")
        }
        if (approve) {
            val clip = ClipData.newPlainText("Agent text", item.getString("text"))
            // Flags the clip as sensitive so the system can hide its content in previews.
            clip.description.extras = PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
            app.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        }
        // The text is removed whether the request is approved or denied.
        item.put("status", if (approve) "copied" else "denied").remove("text")
        prefs.edit().putString(id, item.toString()).commit()
        // On a denial the agent may already be removed, so a fallback name is logged.
        app.log.system("audit", "setting", "Owner ${if (approve) "approved" else "denied"} a clipboard request from ${agent?.name ?: "removed agent"}")
        app.interactions.event(item.getString("agent_id"), "clipboard.completed", JSONObject().put("id", id).put("status", item.getString("status")))
        return item
    }
}
