/*
 * Tracks screen-capture requests per agent in an in-memory table of JSON objects whose status
 * begins as pending. Creating a request prunes entries older than five minutes, reuses an agent's
 * pending request when the duration matches and caps the table at 16. Listing marks stale pending
 * entries expired, and decisions overwrite a status. Callers get copies made from JSON text, so
 * edits to returned objects do not reach the table.
 */
package cc.sylatro.app.planned

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ErrorCatalog
import org.json.JSONObject
import java.util.UUID

class ScreenGrants(private val app: BridgeApp) {
    /**
     * Keyed by request id and kept in insertion order.
     */
    private val requests = LinkedHashMap<String, JSONObject>()
    @Synchronized fun create(agentId: String, seconds: Int): JSONObject {
        if (seconds !in listOf(0, 3600, 57_600)) throw ErrorCatalog.error("invalid_parameter", "duration_seconds must be 0 (once), 3600 or 57600.")
        // Pruning uses requested_at alone, so decided requests also disappear after five minutes.
        requests.entries.removeAll { it.value.optLong("requested_at") < System.currentTimeMillis() - 300_000 }
        // Only one pending request per agent is kept; a repeat with the same duration returns a
        // copy of the existing one.
        requests.values.firstOrNull { it.getString("agent_id") == agentId && it.optString("status") == "pending" }?.let {
            if (it.getInt("duration_seconds") != seconds) throw ErrorCatalog.error("conflict", "A pending screen request has a different duration; wait for it to close first.")
            return JSONObject(it.toString())
        }
        // The cap is checked after pruning, so expired entries do not count toward 16.
        if (requests.size >= 16) throw ErrorCatalog.error("too_many_open", "Too many screen requests.")
        val r = JSONObject().put("id", UUID.randomUUID().toString()).put("agent_id", agentId).put("duration_seconds", seconds)
            .put("requested_at", System.currentTimeMillis()).put("status", "pending")
        requests[r.getString("id")] = r
        return JSONObject(r.toString())
    }
    @Synchronized fun all(): List<JSONObject> = requests.values.map {
        // Changes the stored entry as well as the copy.
        if (it.optString("status") == "pending" && it.getLong("requested_at") < System.currentTimeMillis() - 300_000) it.put("status", "expired")
        JSONObject(it.toString())
    }
    /**
     * Unknown ids are ignored, and status is stored without validation.
     */
    @Synchronized fun decide(id: String, status: String) { requests[id]?.put("status", status) }
    /**
     * Not synchronized; it reads only the running ProjectionService and returns it only for the
     * same agent while valid.
     */
    fun activeFor(agentId: String): ProjectionService? {
        val service = ProjectionService.instance
        return if (service == null || service.agentId != agentId || !service.valid()) null else service
    }
}
