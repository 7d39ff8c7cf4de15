package cc.sylatro.app.core

import android.content.Context
import cc.sylatro.app.toHex
import java.net.URI
import java.security.SecureRandom

/**
 * The owner-set callback URL of each agent with its signing secret, and the signing secrets of
 * watches that have a callback URL. Kept in private preferences; a secret is handed out once,
 * when it is made.
 */
class CallbackStore(context: Context) {

    /** An agent's callback: the URL and its [host], the only part that logs and replies show. */
    class Config(val agentId: String, val url: String, val host: String)

    private val prefs = context.getSharedPreferences("callbacks", Context.MODE_PRIVATE)
    private val rnd = SecureRandom()

    /** The agent's callback, or null when none is set. */
    fun get(agentId: String): Config? {
        val url = prefs.getString("url:$agentId", null) ?: return null
        return Config(agentId, url, runCatching { URI(url).host }.getOrNull() ?: "?")
    }

    /** Sets the agent's callback URL under a fresh secret, which is returned (shown once). */
    @Synchronized
    fun set(agentId: String, url: String): String {
        val secret = newSecret()
        prefs.edit().putString("url:$agentId", url).putString("secret:$agentId", secret).apply()
        return secret
    }

    @Synchronized
    fun remove(agentId: String) {
        prefs.edit().remove("url:$agentId").remove("secret:$agentId").apply()
    }

    /** The agent's signing secret, or null without a callback. */
    fun secret(agentId: String): String? = prefs.getString("secret:$agentId", null)

    /** Drops the callbacks of agents not in [alive]; returns the agent ids dropped. */
    @Synchronized
    fun prune(alive: Set<String>): List<String> {
        val gone = prefs.all.keys.filter { it.startsWith("url:") }.map { it.removePrefix("url:") }
            .filter { it !in alive }
        if (gone.isNotEmpty()) prefs.edit().apply { gone.forEach { remove("url:$it"); remove("secret:$it") } }.apply()
        return gone
    }

    /** Makes and keeps the signing secret of watch [watchId]; returned once to its agent. */
    @Synchronized
    fun newWatchSecret(watchId: String): String {
        val secret = newSecret()
        prefs.edit().putString("watch:$watchId", secret).apply()
        return secret
    }

    fun watchSecret(watchId: String): String? = prefs.getString("watch:$watchId", null)

    /** Ids of the watches that have a secret. */
    fun watchSecretIds(): List<String> =
        prefs.all.keys.filter { it.startsWith("watch:") }.map { it.removePrefix("watch:") }

    fun removeWatchSecret(watchId: String) {
        prefs.edit().remove("watch:$watchId").apply()
    }

    /** 32 random bytes as 64 hex characters. */
    private fun newSecret(): String = ByteArray(32).also(rnd::nextBytes).toHex()
}
