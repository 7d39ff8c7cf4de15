package cc.sylatro.app

import android.content.Context
import android.content.SharedPreferences

import cc.sylatro.app.api.ApiError
import cc.sylatro.app.core.AuthResult
import cc.sylatro.app.core.Connection

import org.json.JSONObject

/**
 * Platform adapter over Core agents and settings.
 *
 * Authentication is delegated to Core; relay agents are refused here.
 * Per-agent display branding (icon, wordmark) is kept in a platform-local
 * preferences file.
 */
class Policy(context: Context) {

    data class Agent(
        val id: String,
        val name: String,
        val salt: String,
        val hash: String,
        val createdAt: Long,
        val lastUsedAt: Long,
        val iconBase64: String? = null,
        val wordmarkBase64: String? = null,
    )

    enum class Capability(val key: String) { CAMERA("camera"), MIC("mic"), GALLERY("gallery") }

    private val app = context.applicationContext as BridgeApp

    /** Display-only branding per agent, keyed "icon:<id>" and "wordmark:<id>". */
    private val branding = context.getSharedPreferences("platform_branding", Context.MODE_PRIVATE)

    /**
     * Icon and wordmark are null when no branding was stored for the agent.
     */
    private fun adapt(a: cc.sylatro.app.core.Agent) =
        Agent(
            a.id, a.name, a.keySalt, a.keyHash, a.createdAt, a.lastUsedAt,
            branding.getString("icon:${a.id}", null),
            branding.getString("wordmark:${a.id}", null),
        )

    // ─── agents (delegated to Core) ──────────────────────────────────────────

    fun agents(): List<Agent> = app.agents.all().map(::adapt)

    // ─── capabilities + listener ─────────────────────────────────────────────

    fun isEnabled(cap: Capability): Boolean = app.settings.isOn(cap.key)
    fun setEnabled(cap: Capability, on: Boolean) { app.settings.setOn(cap.key, on) }

    var listenerEnabled: Boolean
        get() = app.settings.listenerEnabled
        set(value) { app.settings.listenerEnabled = value }

    var port: Int
        get() = app.settings.port
        set(value) { app.settings.port = value }

    val hasAgents: Boolean
        get() = app.agents.count > 0

    fun checkName(name: String): String? = app.agents.checkName(name)

    /** Adds a direct-connection agent and returns it together with its key. */
    fun addAgent(name: String): Pair<Agent, String> {
        val (a, key) = app.agents.add(name, Connection.DIRECT)
        return adapt(a) to key
    }

    fun rotate(id: String): Pair<Agent, String> {
        val (a, key) = app.agents.rotate(id)
        app.platform.invalidate(id)
        return adapt(a) to key
    }

    fun remove(id: String) {
        app.agents.remove(id)
        // A failure here must not stop the branding cleanup and invalidation that follow.
        runCatching { app.captures.forgetAgent(id) }
        branding.edit().remove("icon:$id").remove("wordmark:$id").apply()
        app.platform.invalidate(id)
    }

    /** Verify a presented key and return the owning agent, if any. Relay
     * agents are never authenticated here. */
    fun authenticate(key: String?): Agent? =
        (app.agents.authenticate(key) as? AuthResult.Ok)
            ?.agent?.takeIf { it.connection != Connection.RELAY }?.let(::adapt)

    fun touch(id: String) {
        app.agents.recordUse(id, "private-platform")
    }

    /**
     * Serialises profile updates on this instance, so two requests cannot interleave the name
     * update and the branding write.
     */
    @Synchronized
    fun updateProfile(id: String, body: JSONObject): Agent {
        val old = app.agents.get(id) ?: throw ApiError(401, "unauthorized", "Agent was removed")
        val allowed = setOf("name", "icon_base64", "wordmark_base64")
        // Any unknown key rejects the whole request before anything is changed.
        for (k in body.keys()) if (k !in allowed) throw ApiError(422, "invalid_parameter", "Unknown profile field")
        // An absent name keeps the current one. A non-string value, including JSON null, is
        // rejected, and text is trimmed before checking.
        val name = if (body.has("name")) {
            (body.opt("name") as? String)?.trim()
                ?: throw ApiError(422, "invalid_parameter", "name must be text")
        } else old.name
        // The name is checked even when it is unchanged.
        app.agents.checkName(name, id)?.let { throw ApiError(422, "invalid_parameter", it) }
        val icon = AgentBranding.asset(body, "icon_base64", branding.getString("icon:$id", null))
        val wordmark = AgentBranding.asset(body, "wordmark_base64", branding.getString("wordmark:$id", null))
        // Branding is stored only once the agent update has succeeded.
        val updated = app.agents.update(id) { it.copy(name = name) }
            ?: throw ApiError(401, "unauthorized", "Agent was removed")
        // commit() writes synchronously, so the branding is on disk before the updated agent is
        // returned. A null asset removes its key rather than storing a value.
        branding.edit().putString("icon:$id", icon).putString("wordmark:$id", wordmark).commit()
        return adapt(updated)
    }

    companion object {
        /**
         * 1 to 24 characters, starting with a letter or digit; "cam-2" passes, "-cam" and " cam"
         * fail.
         */
        val NAME_RE = Regex("^[A-Za-z0-9][A-Za-z0-9 _-]{0,23}$")
    }
}
