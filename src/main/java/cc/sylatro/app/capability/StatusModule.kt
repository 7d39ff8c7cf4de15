package cc.sylatro.app.capability

import android.os.Build
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.alerts.EmailGate
import cc.sylatro.app.api.ApiChanges
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Endpoints
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Guide
import cc.sylatro.app.api.OpenApi
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.lancamera.DeviceInventory
import io.ktor.server.routing.Route
import java.time.Instant
import org.json.JSONObject

/** Status, discovery and documentation endpoints: health, device inventory,
 *  capabilities, the agent guide, the OpenAPI document and the owner-email
 *  gate. */
class StatusModule(app: BridgeApp) : Capability(app) {
    override val id = "status"
    override val titleRes = R.string.cap_status
    override val descriptionRes = R.string.cap_status_desc
    override val group = "status"
    override val endpoints = listOf(
        Endpoints.HEALTH, Endpoints.DEVICES, Endpoints.CAPABILITIES,
        Endpoints.DISCOVER, Endpoints.DISCOVERY_REPORT, Endpoints.GUIDE,
        Endpoints.DEMO, Endpoints.SAMPLES, Endpoints.OPENAPI,
        Endpoints.CHANGES, Endpoints.HELPER, Endpoints.HELPER_LEGACY,
        Endpoints.PAIR, Endpoints.MCP, Endpoints.ME, Endpoints.OWNER_EMAIL,
        Endpoints.OWNER_EMAIL_SET,
    )

    /** The owner-email gate as json. It tells the caller how to fix an
     *  unverified gate. The owner's address leaves the device only masked. */
    internal fun ownerEmailJson(): JSONObject {
        val gate = app.alerts.gate()
        val grace = gate.graceEndsAt
        // hours_left rounds up, so 90 minutes left reads 2 and 1 ms left still reads 1. It is null
        // once verified.
        return JSONObject()
            .put("status", gate.status.name.lowercase())
            .put("state", gate.state)
            .put("email", EmailGate.mask(app.settings.alertEmail) ?: JSONObject.NULL)
            .put("grace_ends_at", grace?.let { Instant.ofEpochMilli(it).toString() }
                ?: JSONObject.NULL)
            .put("hours_left", if (gate.status == EmailGate.Status.VERIFIED) JSONObject.NULL
                else Math.ceil(gate.remainingMs / 3_600_000.0).toInt())
            .put("required_after_hours", 24L)
            .put("how", when {
                gate.status == EmailGate.Status.VERIFIED ->
                    "Verified. Nothing to do."
                // Reached only when unverified; any state other than "pending" asks for the
                // address.
                gate.state == "pending" ->
                    "Ask the owner to tap the link in the email from relay.example. " +
                        "To send a new one, POST /v1/owner/email again."
                else ->
                    "Ask the owner for their email address and send it with " +
                        "POST /v1/owner/email {\"email\":\"...\"}."
            })
    }

    /** Records that the calling agent has caught up to the current API
     *  revision. Requests without an agent are ignored. */
    private fun markKnown(req: Req) {
        // Writes only when the agent is behind CURRENT, so repeat reads by an up-to-date agent
        // cause no update.
        req.agent?.takeIf { it.knownApiRevision < ApiChanges.CURRENT }?.let {
            app.agents.update(it.id) { a -> a.copy(knownApiRevision = ApiChanges.CURRENT) }
        }
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(this@install, Endpoints.DEVICES) {
                // Without an agent every lan_camera flag is false and no cameras are listed. Mic
                // and speaker each need the agent's permission and the setting.
                val camera = agent?.allows("lan_camera") == true
                val cameras = if (camera) app.lanCameras.all() else emptyList()
                val out = DeviceInventory.json(
                    name = Build.MODEL,
                    lan = cameras,
                    cameraAllowed = camera,
                    cameraOn = app.settings.isOn("lan_camera"),
                    micOn = agent?.allows("lan_camera_audio") == true &&
                        app.settings.isOn("lan_camera_audio"),
                    speakerOn = agent?.allows("lan_camera_speaker") == true &&
                        app.settings.isOn("lan_camera_speaker"),
                )
                // Bridged devices of this agent join the inventory under
                // lan_control, in their public form.
                if (agent?.allows("lan_control") == true && app.settings.isOn("lan_control")) {
                    // agent is non-null here because allows() returned true above. Only devices
                    // bound to this agent are listed, appended to the "devices" array of the
                    // inventory; getJSONArray throws if that key is missing.
                    app.lanDevices.all().filter { it.agentId == agent!!.id }
                        .forEach { out.getJSONArray("devices").put(it.publicJson()) }
                }
                Reply.Json(out)
            }
            // The status document: app, agent, listener, battery, address, owner email, revision.
            endpoint(this@install, Endpoints.HEALTH) { statusReply(api, api, this@StatusModule, this) }
            // The caller's own session snapshot.
            endpoint(this@install, Endpoints.ME) { modelReply(api, it) }
            // The owner-email gate: masked address, verification state and
            // grace countdown.
            endpoint(this@install, Endpoints.OWNER_EMAIL) { Reply.Json(ownerEmailJson()) }
            endpoint(this@install, Endpoints.OWNER_EMAIL_SET) { emailReply(api, this@StatusModule, this) }
            val discover = DiscoverHandler(api)
            endpoint(this@install, Endpoints.DISCOVER, { _, agent -> admitAgent(api, agent) }) { discover(it) }
            val report = ReportHandler(api)
            endpoint(this@install, Endpoints.DISCOVERY_REPORT, AdmitHandler(api)::invoke) { report(it) }
            val capabilities = StatusCapabilitiesHandler(api)
            endpoint(this@install, Endpoints.CAPABILITIES) { capabilities(it) }
            // What changed since the revision the caller knows. Reading it
            // counts as knowing the current API, the same way reading the
            // guide does.
            endpoint(this@install, Endpoints.CHANGES) {
                // Absent means 0; a value that isn't a whole number, or is negative, is rejected.
                // "since=2" passes, "since=-1" and "since=x" fail.
                val since = query("since")?.let {
                    it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: throw ErrorCatalog.error(
                        "invalid_parameter",
                        "since must be an API revision number, e.g. 2."
                    )
                } ?: 0
                // Marked before the reply is built, so the caller counts as current even when
                // since is already CURRENT.
                markKnown(this)
                Reply.Json(ApiChanges.json(since, appVersion(app)))
            }
            // The agent guide as markdown, built per request from the current
            // settings and the caller's permissions.
            endpoint(this@install, Endpoints.GUIDE) {
                markKnown(this)
                Reply.Text(
                    Guide.build(
                        agentName, appVersion(app), address(app),
                        app.registry.caps(), app.settings.logVisibility,
                        superPowers = agent?.superPowers == true,
                        allows = { id -> agent?.allows(id) ?: false },
                    ),
                    "text/markdown; charset=utf-8"
                )
            }
            val demo = DemoFirstRunHandler(api)
            endpoint(this@install, Endpoints.DEMO) { demo(it) }
            val samples = SamplesHandler(api)
            endpoint(this@install, Endpoints.SAMPLES) { samples(it) }
            // The machine-readable twin of the guide, as an OpenAPI document.
            endpoint(this@install, Endpoints.OPENAPI) {
                markKnown(this)
                Reply.Json(OpenApi.build(appVersion(app), address(app)))
            }
            val mcp = McpHandler(api)
            endpoint(this@install, Endpoints.MCP) { mcp(it) }
            api.mcp.installExtras(this@install)
            // Two paths, one handler: the current helper path and the legacy one.
            val helper = HelperHandler(api)
            // Both paths share one handler instance.
            endpoint(this@install, Endpoints.HELPER) { helper(it) }
            endpoint(this@install, Endpoints.HELPER_LEGACY) { helper(it) }
            val pair = PairingRedeemHandler(api, api)
            endpoint(this@install, Endpoints.PAIR) { pair(it) }
        }
    }
}
