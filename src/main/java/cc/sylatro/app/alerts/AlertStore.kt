package cc.sylatro.app.alerts

import android.content.Context
import cc.sylatro.app.BridgeApp
import org.json.JSONArray
import org.json.JSONObject

/**
 * The persisted [AlertOutbox]: queued events and the last send time, kept in the
 * `alert_outbox` preferences so a queued batch survives a restart.
 */
class AlertStore(app: BridgeApp) : AlertOutbox {
    private val prefs = app.getSharedPreferences("alert_outbox", Context.MODE_PRIVATE)

    @Synchronized
    override fun pending(): List<AlertEvent> {
        val a = JSONArray(prefs.getString("events", "[]"))
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            AlertEvent(
                id = o.getLong("id"), ts = o.getLong("ts"), agentId = o.getString("agent_id"),
                agent = o.getString("agent"), method = o.getString("method"),
                endpoint = o.getString("endpoint"), http = o.getInt("http"), message = o.getString("message"),
            )
        }
    }

    /** Stores [e] under the next free id (ids only grow, so removal by id is exact). */
    @Synchronized
    override fun add(e: AlertEvent) {
        val id = prefs.getLong("next_id", 1L)
        val a = JSONArray(prefs.getString("events", "[]")).put(
            JSONObject().put("id", id).put("ts", e.ts).put("agent_id", e.agentId).put("agent", e.agent)
                .put("method", e.method).put("endpoint", e.endpoint).put("http", e.http).put("message", e.message),
        )
        prefs.edit().putString("events", a.toString()).putLong("next_id", id + 1).apply()
    }

    @Synchronized
    override fun remove(ids: Collection<Long>) {
        val drop = ids.toSet()
        val a = JSONArray(prefs.getString("events", "[]"))
        val kept = JSONArray()
        for (i in 0 until a.length()) a.getJSONObject(i).let { if (it.getLong("id") !in drop) kept.put(it) }
        prefs.edit().putString("events", kept.toString()).apply()
    }

    @Synchronized
    override fun clear() {
        prefs.edit().putString("events", "[]").apply()
    }

    override var lastSentAt: Long
        get() = prefs.getLong("last_sent_at", 0L)
        set(v) { prefs.edit().putLong("last_sent_at", v).apply() }
}
