package cc.sylatro.app.adb

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.intArg
import cc.sylatro.app.core.Power
import cc.sylatro.app.log.DeviceDiagnostics
import io.ktor.server.routing.Route
import org.json.JSONArray
import org.json.JSONObject

/**
 * ADB control for agents: how to set it up, where it stands, system-wide logcat and the self-grants ([AdbGrants])
 * over Sylatro's own Wireless debugging link. The owner's "Let agents use ADB" switch is its kill switch.
 */
class AdbModule(app: BridgeApp) : Capability(app) {
    override val id = "adb"
    override val titleRes = R.string.cap_adb
    override val descriptionRes = R.string.cap_adb_desc
    override val group = "controls"
    override val switchKey = "adb"
    override val endpoints = ENDPOINTS

    /** Usable once Sylatro is paired with its own ADB daemon. */
    override fun blockedReason(): String? = if (app.adb.paired) null else "adb_not_paired"

    private fun revoked() = app.getSharedPreferences("adb", android.content.Context.MODE_PRIVATE)
        .getBoolean(SuperPowers.REVOKED, false)

    /** The grants with what Android reports for each: true, false or null (unreadable). */
    private fun grants() = JSONArray(AdbGrants.all.map { g ->
        JSONObject().put("key", g.key).put("title", g.title).put("unlocks", g.unlocks)
            .put("held", runCatching { g.check(app) }.getOrNull() ?: JSONObject.NULL)
            .put("commands", JSONArray(g.commands(app)))
    })

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(SETUP) {
                Reply.Json(JSONObject()
                    .put("hint", AdbSetupHelp.agentHint)
                    .put("guide", AdbSetupHelp.guide())
                    .put("owner_help", AdbSetupHelp.ownerHelp)
                    .put("usb_prompt", UsbSetup.prompt(app.packageName, AdbGrants.all.flatMap { it.commands(app) }))
                    .put("status", "/v1/adb/status").put("grant", "/v1/adb/grant"))
            }

            endpoint(STATUS) {
                Reply.Json(JSONObject()
                    .put("developer_options", AdbClient.developerOptions(app))
                    .put("usb_debugging", AdbClient.usbDebugging(app))
                    .put("wireless_debugging", AdbClient.wirelessDebugging(app))
                    .put("paired", app.adb.paired)
                    .put("connected", app.adb.connected)
                    .put("agents_switch", app.settings.isOn("adb"))
                    .put("revoked", revoked())
                    .put("secure_settings", AdbGrants.holdsSecureSettings(app))
                    .put("grants", grants())
                    .put("ready", enabled && blockedReason() == null))
            }

            endpoint(LOGCAT) {
                requireUsable()
                val buffer = query("buffer") ?: "main"
                val lines = intArg(this, "lines", 1000, 1, 10_000)
                val command = DeviceDiagnostics.command(buffer, lines).joinToString(" ")
                val result = runCatching { app.adb.shell(command, 15_000, DeviceDiagnostics.MAX_BYTES) }
                    .getOrElse { throw ErrorCatalog.error("upstream_failed", "ADB is not connected: ${it.message}") }
                bytesOut = result.output.length.toLong()
                Reply.Json(JSONObject().put("scope", "system").put("buffer", buffer)
                    .put("output", DeviceDiagnostics.scrub(result.output))
                    .put("exit_code", result.exitCode ?: JSONObject.NULL)
                    .put("truncated", result.truncated).put("timed_out", result.timedOut)
                    .put("retention", "Android rotating buffers; system-wide through ADB."))
            }

            endpoint(GRANT) {
                requireUsable()
                val only = body.optJSONArray("grants")?.let { keys ->
                    (0 until keys.length()).map { keys.optString(it) }.toSet().also { wanted ->
                        if (wanted.any { key -> AdbGrants.all.none { it.key == key } })
                            throw ErrorCatalog.error("invalid_parameter", "grants must name keys from GET /v1/adb/status.")
                    }
                }
                val lines = runCatching { AdbGrants.grantAll(app, only) }
                    .getOrElse { throw ErrorCatalog.error("upstream_failed", "ADB is not connected: ${it.message}") }
                app.log.system("audit", "setting", "$agentName ran ADB grants: ${lines.count { it.startsWith("ok") }} took")
                Reply.Json(JSONObject().put("results", JSONArray(lines)).put("grants", grants()))
            }
        }
    }

    companion object {
        val SETUP = EndpointSpec(
            "GET", "/adb/setup", "adb",
            "How to set up ADB control (on the phone, or over USB from a computer) and what to run once it is on",
            auth = false,
            example = "GET /v1/adb/setup",
            returns = "hint, guide (markdown), owner_help, usb_prompt, status and grant paths",
        )
        val STATUS = EndpointSpec(
            "GET", "/adb/status", "adb",
            "ADB setup progress and which grants took effect; null held means unverified",
            power = Power.FIXER,
            example = "GET /v1/adb/status",
            returns = "developer_options, usb_debugging, wireless_debugging, paired, connected, agents_switch, revoked, secure_settings, grants[key,title,unlocks,held,commands], ready",
        )
        val LOGCAT = EndpointSpec(
            "GET", "/adb/logcat", "adb",
            "System-wide logcat snapshot over ADB; Super Powers and the owner's ADB switch",
            power = Power.SUPER,
            query = listOf(
                Param("buffer", "string", "main (default), system, crash, events or all",
                    enum = listOf("main", "system", "crash", "events", "all")),
                Param("lines", "integer", "1-10000, default 1000; snapshot capped at 2 MiB"),
            ),
            example = "GET /v1/adb/logcat?buffer=all&lines=1000",
            returns = "scope=system, buffer, output, exit_code, truncated, timed_out, retention",
            errors = listOf("forbidden", "invalid_parameter", "upstream_failed"),
        )
        val GRANT = EndpointSpec(
            "POST", "/adb/grant", "adb",
            "Give Sylatro every useful permission and access through ADB (or the listed grants)",
            power = Power.SUPER,
            body = listOf(Param("grants", "array", "Optional grant keys from GET /v1/adb/status; default all")),
            example = "POST /v1/adb/grant {}",
            returns = "results (one line per grant: ok, failed or skipped), grants with held after the run",
            errors = listOf("forbidden", "capability_disabled", "upstream_failed"),
        )

        val ENDPOINTS = listOf(SETUP, STATUS, LOGCAT, GRANT)
    }
}
