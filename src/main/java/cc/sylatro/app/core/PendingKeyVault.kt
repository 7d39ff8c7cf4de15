package cc.sylatro.app.core

import android.content.Context

/**
 * Holds the one key the add-agent wizard has shown but the owner hasn't confirmed yet, so the
 * wizard can come back to it after the app is left or the process dies. It expires after
 * [TTL_MS] and is wiped once the owner confirms. Private preferences, written synchronously.
 */
class PendingKeyVault(context: Context) {

    /** The pending key of [agentId], good until [expiresAt] (epoch millis); [rotating] when it
     *  replaced the agent's previous key. */
    class Pending(val agentId: String, val key: String, val expiresAt: Long, val rotating: Boolean)

    private val prefs = context.getSharedPreferences("pending_key", Context.MODE_PRIVATE)

    /** The pending key, or null when there is none or it has expired (it is wiped then). */
    @Synchronized
    fun get(): Pending? {
        val agentId = prefs.getString("agent_id", null) ?: return null
        val key = prefs.getString("key", null) ?: return null
        val expiresAt = prefs.getLong("expires_at", 0L)
        if (System.currentTimeMillis() >= expiresAt) {
            wipe()
            return null
        }
        return Pending(agentId, key, expiresAt, prefs.getBoolean("rotating", false))
    }

    /** Keeps [key] for [agentId], replacing any other pending key. */
    @Synchronized
    fun put(agentId: String, key: String, rotating: Boolean) {
        prefs.edit()
            .putString("agent_id", agentId).putString("key", key)
            .putLong("expires_at", System.currentTimeMillis() + TTL_MS)
            .putBoolean("rotating", rotating)
            .commit()
    }

    @Synchronized
    fun wipe() {
        prefs.edit().clear().commit()
    }

    companion object {
        /** How long an unconfirmed key is kept. */
        const val TTL_MS = 30L * 60 * 1000
    }
}
