/*
 * Exposes the app's settings to agents through two HTTP endpoints: one that lists and filters
 * setting definitions, and one that changes them in bulk. Both endpoints check write permission
 * through writeBlocker, which combines this capability's owner switch (enabled) with the agent's
 * superPowers flag. Setting definitions, per-setting blockers, reads, writes and display
 * formatting all come from a lazily built SettingsController. For a write, every requested key is
 * checked first against the catalog, its lock, the controller's blocker and SettingsCatalog.parse.
 * The parsed values are then applied on the main dispatcher, and an audit line is logged for each
 * value that actually changed.
 */
package cc.sylatro.app.capability

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.PowerGate
import cc.sylatro.app.api.Reply
import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.Power
import cc.sylatro.app.core.SettingsCatalog
import io.ktor.server.routing.Route
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.lazy

/**
 * App settings over HTTP. Any agent can list them; changing them needs the owner's switch for this
 * capability and [Power.SUPER]. Settings with a lock are never changeable by an agent, not even with
 * that switch on.
 */
class AppSettingsModule(app: BridgeApp) : Capability(app) {
    override val id = "settings"
    override val titleRes = R.string.cap_settings
    override val descriptionRes = R.string.cap_settings_desc
    override val group = "control"
    override val switchKey = "settings_api"
    override val endpoints = listOf(Endpoints.SETTINGS_GET, Endpoints.SETTINGS_SET)
    override fun details() = JSONObject()
        .put("agents_can_change", enabled)
        .put("writes", "agents with Agent Super Powers")

    /**
     * Built on first use, so the controller does not exist until an endpoint or other member
     * touches it.
     */
    private val controller by lazy { SettingsController(app) }

    /**
     * The switch is checked before the power, so an agent without super powers sees
     * "settings_api_off" while the switch is off. A request with no agent is treated as lacking
     * the power.
     */
    private fun writeBlocker(agent: Agent?): String? = when {
        !enabled -> "settings_api_off"
        agent == null || !agent.superPowers -> Power.SUPER.reason
        else -> null
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(Endpoints.SETTINGS_GET) {
                // Uses the entry in api.app.agents with the same id, falling back to the request's
                // own agent when there is no agent or no such entry.
                val agent = it.agent?.let { a -> api.app.agents[a.id] } ?: it.agent
                // Blank or whitespace-only query values count as absent, so "?section=" lists
                // every section.
                val section = it.query("section")?.trim()?.takeIf { s -> s.isNotEmpty() }
                val keyFilter = it.query("key")?.trim()?.takeIf { k -> k.isNotEmpty() }
                if (section != null && section !in SettingsCatalog.SECTIONS)
                    throw ErrorCatalog.error("invalid_parameter",
                        "section must be one of ${SettingsCatalog.SECTIONS.joinToString(", ")}.")
                val defs = controller.defs().filter {
                    (section == null || it.section == section) && (keyFilter == null || it.key == keyFilter)
                }
                // Only a key filter turns an empty result into not_found; a valid section with no
                // matching settings returns an empty list.
                if (keyFilter != null && defs.isEmpty())
                    throw ErrorCatalog.error("not_found", "No setting \"$keyFilter\". GET /v1/settings lists them all.")

                val blocker = writeBlocker(agent)
                val writable = blocker == null
                // Every entry is described with the same writable flag, which is derived from the
                // agent-level blocker only, not from per-setting locks.
                val list = defs.map { def -> controller.describe(def, agent, writable) }
                it.params.put("count", list.size)
                Reply.Json(JSONObject()
                    .put("can_write", writable && blocker == null)
                    .put("write_blocked_reason", blocker ?: JSONObject.NULL)
                    .put("write_blocked_why", when (blocker) {
                        "settings_api_off" -> "The owner hasn't let agents change settings (Features > App settings)."
                        // The message names the agent, or "you" when the request has no agent.
                        Power.SUPER.reason -> PowerGate.message(Power.SUPER, agent?.name ?: "you", "Changing settings")
                        else -> JSONObject.NULL
                    })
                    .put("sections", JSONArray(SettingsCatalog.SECTIONS))
                    .put("settings", JSONArray(list)))
            }

            endpoint(Endpoints.SETTINGS_SET) {
                val agent = it.agent?.let { a -> api.app.agents[a.id] } ?: it.agent
                val blocker = writeBlocker(agent)
                // When blocker is null, neither branch runs and the request goes on to the body
                // checks.
                when (blocker) {
                    "settings_api_off" -> throw ErrorCatalog.error("capability_disabled",
                        "The owner hasn't let agents change settings. Ask them to turn on App settings in Feature enablement.",
                        mapOf("setting" to switchKey))
                    Power.SUPER.reason -> PowerGate.require(agent, Power.SUPER, "Changing settings")
                }

                val changes = it.body.optJSONObject("changes")
                    ?: throw ErrorCatalog.error("invalid_parameter", "Send {\"changes\": {\"<key>\": <value>, ...}}. GET /v1/settings lists the keys.")
                // The batch must hold between 1 and 50 keys.
                if (changes.length() == 0) throw ErrorCatalog.error("invalid_parameter", "changes is empty.")
                if (changes.length() > 50) throw ErrorCatalog.error("invalid_parameter", "At most 50 changes at once.")

                val defs = controller.defs().associateBy { d -> d.key }
                // Validate EVERYTHING before applying ANYTHING, so one bad key doesn't half-change the settings.
                val parsed = linkedMapOf<String, Any>()
                // Checks for each key run in this order: unknown key, lock, controller blocker,
                // then parse. The first failure throws for the whole request.
                for (key in changes.keys()) {
                    val def = defs[key] ?: throw ErrorCatalog.error("invalid_parameter",
                        "No setting \"$key\". GET /v1/settings lists them all.", mapOf("key" to key))
                    // A locked setting is never changeable by an agent.
                    def.lock?.let { lock ->
                        throw ErrorCatalog.error("setting_locked",
                            "$key can't be changed by agents. ${lock.why}",
                            mapOf("key" to key, "reason" to lock.id))
                    }
                    // A "controls_off" blocker is reported as a disabled capability; any other
                    // blocker is reported as missing access, with its explanation taken from
                    // blockerWhy.
                    controller.blocker(def)?.let { b ->
                        if (b == "controls_off") throw ErrorCatalog.error("capability_disabled",
                            "$key needs Phone controls, which is switched off on the phone.",
                            mapOf("setting" to "controls", "key" to key))
                        throw ErrorCatalog.error("access_needed", "$key: ${controller.blockerWhy(b)}",
                            mapOf("setting" to b, "key" to key))
                    }
                    // The linked map keeps the keys in request order, and that order is used for
                    // applying, auditing and the reply lists.
                    when (val p = SettingsCatalog.parse(def, changes.opt(key))) {
                        is SettingsCatalog.Parsed.Bad -> throw ErrorCatalog.error("invalid_parameter", p.message, mapOf("key" to key))
                        is SettingsCatalog.Parsed.Ok -> parsed[key] = p.value
                    }
                }

                val changed = JSONArray()
                withContext(Dispatchers.Main) {
                    for ((key, value) in parsed) {
                        // If the read fails, "before" is null, so the value is always applied and
                        // reported as changing from null.
                        val before = runCatching { controller.read(key, agent) }.getOrNull()
                        // Numbers are compared as doubles, so a stored 5 and a requested 5.0
                        // match. That key is skipped without being applied or logged, and it ends
                        // up in "unchanged".
                        if (before == value || (before is Number && value is Number && before.toDouble() == value.toDouble())) continue
                        try { controller.apply(key, value, agent?.name ?: "An agent") } catch (e: SecurityException) {
                            throw ErrorCatalog.error("access_needed", "Android refused to change $key.", mapOf("key" to key))
                        }
                        // If the read-back fails, the requested value is reported as the new one.
                        val after = runCatching { controller.read(key, agent) }.getOrDefault(value)
                        changed.put(JSONObject().put("key", key).put("from", before ?: JSONObject.NULL).put("to", after))
                        api.app.log.system("audit", "setting",
                            "${agent?.name ?: "An agent"} changed $key from ${controller.show(before)} to ${controller.show(after)}")
                    }
                }
                // The logged keys include every validated key, whether or not it changed.
                it.params.put("keys", JSONArray(parsed.keys.toList()))
                it.message = "${agent?.name ?: "An agent"}: changed ${changed.length()} setting(s)"
                Reply.Json(JSONObject()
                    .put("changed", changed)
                    .put("unchanged", JSONArray(parsed.keys.filter { key -> (0 until changed.length()).none { i -> changed.getJSONObject(i).getString("key") == key } }))
                    .put("settings", JSONArray(parsed.keys.mapNotNull { defs[it] }.map { controller.describe(it, agent, true) })))
            }
        }
    }
}
