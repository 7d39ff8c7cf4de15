/*
 * Serves the HTTP endpoints for three LAN capabilities (discovery, enrollment and device control),
 * picking its strings and endpoints by the capability id it is built with. Each request handler
 * checks that the calling agent is still authorized. Network work runs through operation, which
 * takes a lock shared by every instance, applies a timeout, moves the work to the IO dispatcher
 * and turns failures into fixed API errors. Enrollment checks the request fields, verifies the
 * device over the network, checks authorization again and only then saves it. Stored devices are
 * scoped to the agent that enrolled them, so every lookup filters by agent id.
 */
package cc.sylatro.app.lan

import android.util.Base64
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Param
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.lancamera.CameraProbe
import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif
import io.ktor.server.routing.Route
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Direct LAN coverage, bounded discovery and authorized device enrollment. */
class LanModule(
    app: BridgeApp,
    override val id: String
) : Capability(app) {

    /**
     * Any id other than the two named ones falls to the control strings, so "lan_control" and any
     * unknown id get the same title.
     */
    override val titleRes = when (id) {
        "lan_discovery" -> R.string.lan_discovery_title
        "lan_enrollment" -> R.string.lan_enrollment_title
        else -> R.string.lan_control_title
    }
    /**
     * Uses the same id mapping as titleRes, so the title and description always come from the same
     * capability.
     */
    override val descriptionRes = when (id) {
        "lan_discovery" -> R.string.lan_discovery_desc
        "lan_enrollment" -> R.string.lan_enrollment_desc
        else -> R.string.lan_control_desc
    }
    override val group = "capture"

    /**
     * Builds a fixed description of scope, supported adapters and limits; it does no network work
     * and reads no stored state.
     */
    override fun details() =
        JSONObject().put("scope", "direct Wi-Fi/Ethernet private IPv4 LAN only")
            .put("adapters", org.json.JSONArray(LanRules.adapters))
            .put("device_grant", "Enrollment belongs to the enrolling agent; other agents cannot list, use or remove it.")
            .put("limitations", "No arbitrary device control, credential guessing, routed subnet scan, router writes, generic HTTP proxy or shell. Existing camera captures require lan_camera.")

    /** Reauthorize the enrolling agent before and after network-scale work. */
    internal fun authorize(req: Req) {
        // Runs the capability's own usability check first, so the agent checks below only run when
        // that check passes.
        requireUsable()
        // A request with no agent is rejected outright; every other check depends on having an id
        // to look up.
        val initial = req.agent ?: throw ErrorCatalog.error("unauthorized", "Agent required.")
        // Reloads the agent from the store instead of trusting the copy attached to the request,
        // so a pause, key change or revoked grant made during a long call is seen the next time
        // this runs.
        val current = app.agents.get(initial.id)
        // A changed key hash counts as a revoked grant, so a request signed with an old key fails
        // even though the agent id still exists.
        if (current == null || current.paused || current.keyHash != initial.keyHash ||
            !current.allows(id)
        ) throw ErrorCatalog.error("agent_not_allowed", "LAN permission was revoked.")
    }

    /** Device control never grants arbitrary camera capture or PTZ authority. */
    private fun cameraAuthorized(req: Req) {
        // Camera access is layered on the ordinary LAN grant, so an agent must pass both checks.
        authorize(req)
        // The non-null assertion holds because authorize has already thrown for a request with no
        // agent.
        val current = app.agents.get(req.agent!!.id)
        // Needs both the agent's lan_camera grant and the owner's lan_camera switch; losing either
        // one rejects the call.
        if (current == null || !current.allows("lan_camera") ||
            !app.settings.isOn("lan_camera"))
            throw ErrorCatalog.error("agent_not_allowed", "Existing Local network cameras permission and switch are required.")
    }

    /** Convert internal socket and parser failures into stable safe API errors. */
    private suspend fun operation(req: Req, block: suspend HostLan.() -> JSONObject): Reply {
        // Authorizes before taking the lock, so a rejected caller never holds the lock or blocks
        // other operations.
        authorize(req)
        // tryLock fails at once instead of waiting, so a second concurrent LAN call gets a
        // conflict error rather than queueing behind a scan.
        if (!operationLock.tryLock())
            throw ErrorCatalog.error("conflict", "Another LAN operation is running; wait for it to finish.")
        // The lock is taken outside this try, and finally releases it on every exit, including
        // errors and timeout.
        try {
            // Limits the whole operation, including every adapter and camera call inside block, to
            // 25 seconds; on timeout a cancellation exception leaves this method and the finally
            // block still unlocks.
            return withTimeout(25_000) {
                // Runs the socket and parser work on the IO dispatcher so blocking network calls
                // stay off the request thread.
                withContext(Dispatchers.IO) {
                    // Cancellation and ApiError pass through unchanged. A require failure becomes
                    // invalid_parameter; for example, an adapter not in LanRules.adapters gives
                    // that error. Any other Exception becomes upstream_failed, and a non-Exception
                    // Throwable is rethrown as it is.
                    runCatching { Reply.Json(HostLan(app).block()) }
                        .getOrElse { error ->
                            when (error) {
                                is CancellationException -> throw error
                                is ApiError -> throw error
                                is IllegalArgumentException -> throw ErrorCatalog.error(
                                    "invalid_parameter",
                                    "Invalid LAN target, adapter, credentials, action or device response. Check the guide and direct LAN connection. No enrollment was saved on failed verification."
                                )
                                is Exception -> throw ErrorCatalog.error(
                                    "upstream_failed",
                                    "LAN device unavailable or verification failed; action outcome may be unknown. Check the network and authorized credentials before retrying."
                                )
                                else -> throw error
                            }
                        }
                }
            }
        } finally {
            // Unlocks only the lock this call acquired; when tryLock fails the method throws
            // before reaching the try, so this line is never reached without the lock.
            operationLock.unlock()
        }
    }

    /** Registers an endpoint only when it belongs to this capability. */
    private inline fun Route.endpoint(api: ApiServer, spec: EndpointSpec, noinline block: suspend Req.(Req) -> Reply) {
        // Each instance installs the same route set but registers only its own specs; with id
        // "lan_control", for example, only INVENTORY and ACTION are mounted.
        if (spec.capability == id) with(api) { endpoint(spec, handler = block) }
    }

    /**
     * Handlers that only read bundled or stored data call authorize directly, while handlers that
     * reach the network go through operation and so get the lock and the timeout.
     */
    override fun Route.install(api: ApiServer) {
        // Serves bundled catalog data only, so it skips the lock and timeout.
        endpoint(api, CATALOG) { req ->
            authorize(req)
            Reply.Json(DiscoveryResult.catalog(api.app))
        }
        // Goes through operation and so takes the shared lock, although it performs no scan.
        endpoint(api, REMEMBERED) { req ->
            operation(req) {
                // Starts from an empty result marked as not scanned and not complete; enrich then
                // fills it from remembered history.
                val empty = JSONObject().put("network", json())
                    .put("observations", org.json.JSONArray()).put("scan_performed", false)
                    .put("complete", false)
                DiscoveryResult.enrich(api.app, empty, DiscoveryHistory(api.app).read(historyScope(api.app)))
            }
        }
        endpoint(api, BRAND_LOGO) { req ->
            authorize(req)
            val brands = DeviceBrands(api.app)
            // A missing id path segment becomes an empty string, and any id the catalog lacks
            // gives not_found.
            val brand = brands.get(req.path("id").orEmpty())
                ?: throw ErrorCatalog.error("not_found", "No logo in the bundled brand catalog.")
            val bytes = brands.logo(api.app, brand)
            // Accepts "1", "true", boolean true or number 1; any other value, or no raw argument,
            // returns JSON with the bytes in single-line base64.
            if (req.arg("raw") in listOf("1", "true", true, 1)) {
                // The private cache lasts 86400 seconds, which is one day, and nosniff makes
                // clients honour the declared image type.
                Reply.Bytes(bytes, brand.mime, mapOf(
                    "Cache-Control" to "private, max-age=86400",
                    "X-Content-Type-Options" to "nosniff"
                ))
            } else Reply.Json(brand.json().put("data_base64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        }
        endpoint(api, INVENTORY) { req ->
            authorize(req)
            // Lists only the caller's enrollments through publicJson; no device is contacted, so
            // this list says nothing about availability.
            val devices = api.app.lanDevices.all().filter { it.agentId == req.agent!!.id }
                .map { it.publicJson() }
            Reply.Json(JSONObject().put("devices", org.json.JSONArray(devices))
                .put("adapters", adapterSchemas())
                .put("camera_inventory", "/v1/lan-cameras"))
        }
        // The discovery block is built outside operation and then run under its lock and timeout
        // like the other network handlers.
        endpoint(api, DISCOVER) { req -> operation(req, discoverBlock(req, api, this@LanModule)) }

        endpoint(api, ENROLL) { req ->
            operation(req) {
                // getString requires host to be present; the host is then passed to check before
                // any connection is made.
                val host = req.body.getString("host"); check(host)
                val adapter = req.body.getString("adapter")
                // An adapter outside the supported set fails as invalid_parameter through
                // operation's mapping of require failures.
                require(adapter in LanRules.adapters)
                val name = req.body.getString("name")
                // The name must be 1 to 60 characters and not only whitespace.
                require(name.isNotBlank() && name.length <= 60)
                val user = req.body.optString("username")
                val password = req.body.optString("password")
                // A missing username or password reads as an empty string and passes; a username
                // containing a colon or any control character below code 32 fails.
                require(user.length <= 64 && password.length <= 128 && ':' !in user &&
                    user.none { it.code < 32 })
                // Only a JSON boolean true enables plain HTTP; the string "true" or the number 1
                // leaves it false.
                val plainHttp = req.body.opt("allow_http") == true
                // The ONVIF adapter talks plain local HTTP, so it needs allow_http.
                require(adapter != "tapo_onvif" || plainHttp) {
                    "This ONVIF adapter uses local HTTP; allow_http is required."
                }
                // The candidate exists only in memory for verification; nothing is stored until
                // every check below has passed.
                val candidate = LanDevice(
                    id = "net:" + UUID.randomUUID(),
                    name = name, host = host, adapter = adapter, agentId = req.agent!!.id,
                    username = user, password = password, plainHttp = plainHttp,
                    updatedAt = System.currentTimeMillis()
                )
                // Both limits are read before verification. The operation lock stops a concurrent
                // enrollment from changing these counts in between.
                val devices = api.app.lanDevices.all()
                // At most 64 devices in total: with 63 stored the next one is allowed, and with 64
                // it is refused.
                require(devices.size < 64)
                // At most 32 devices per agent, counted only among this agent's enrollments.
                require(devices.count { it.agentId == req.agent!!.id } < 32)
                api.app.appDevices
                var committedCamera: LanCamera? = null
                // Tapo devices are verified through ONVIF and the camera probe; every other
                // adapter runs its own status action.
                val verification = if (adapter == "tapo_onvif") {
                    cameraAuthorized(req)
                    val camera = LanCamera(
                        // The camera shares the device's UUID, so removing the device finds it.
                        id = "lan:" + candidate.id.removePrefix("net:"), name = name, host = host,
                        username = user, password = password,
                        talkPassword = req.body.optString("talk_cloud_password")
                    )
                    // The callback repeats the camera check during the ONVIF exchange, so a grant
                    // revoked mid-call stops the enrollment.
                    val info = Onvif(camera, api.app) { cameraAuthorized(req) }.info()
                    // The probe gets the same callback, so the camera check also repeats during
                    // the capability inspection.
                    val capabilities = CameraProbe.inspect(api.app, camera, info) { cameraAuthorized(req) }
                    // A supplied talk password must authenticate before enrollment.
                    require(camera.talkPassword.isEmpty() ||
                        capabilities.getJSONObject("tapo_talk").optString("state") == "authenticated")
                    // Holds the assessed camera in memory only; it is saved after the final
                    // authorization check below.
                    val assessed = camera.verified(info).assessed(capabilities)
                    committedCamera = assessed
                    JSONObject().put("camera", assessed.id).put("model", info.model)
                        .put("capabilities", capabilities)
                } else LanAdapters.adapter(adapter, LanAdapters.transport(this, candidate) { authorize(req) })
                    .execute(candidate, "status", 0)
                // Checks the agent again after the slow verification, so a grant revoked while the
                // device was being contacted prevents the save.
                authorize(req)
                // Stops here if the timeout or the client has cancelled the call, before anything
                // is saved.
                currentCoroutineContext().ensureActive()
                // Builds the stored record from the candidate's id and fields plus the identity
                // reported by verification, which is an empty string when absent.
                val device = LanDevice(
                    id = candidate.id, name = name, host = host, adapter = adapter,
                    agentId = req.agent!!.id, username = user, password = password,
                    plainHttp = plainHttp, updatedAt = System.currentTimeMillis(),
                    identity = verification.optString("identity")
                )
                // Checks camera access once more just before the camera record is written.
                committedCamera?.let {
                    cameraAuthorized(req)
                    api.app.lanCameras.save(it)
                }
                // The camera is saved before the device; if saving the device fails, the camera is
                // deleted so no camera is left without its device.
                try { api.app.lanDevices.save(device) } catch (error: Exception) {
                    committedCamera?.let { api.app.lanCameras.remove(it.id) }
                    throw error
                }
                device.publicJson().put("availability", "online").put("verification", verification)
            }
        }

        endpoint(api, REMOVE) { req ->
            authorize(req)
            // An id that is missing or belongs to another agent gives the same not_found response.
            val device = owned(req.body.getString("device"), req.agent!!.id)
            // Runs without the lock or a network call, so removal works while another LAN
            // operation is running.
            api.app.lanDevices.remove(device.id)
            // Only the stored device and, for non-Tapo adapters, its app-device entry are removed here; a
            // Tapo device's entry is its camera's (same UUID, lan: prefix) and stays owner-managed.
            if (device.adapter != "tapo_onvif") api.app.appDevices.remove(device.id)
            // Reports only the device id; credentials are removed along with the stored record.
            Reply.Json(JSONObject().put("removed", device.id)
                .put("camera_note", "Existing Devices-tab entries are managed separately by the owner."))
        }

        endpoint(api, ACTION) { req ->
            operation(req) {
                // Ownership is checked before any parsing or network access.
                val device = owned(req.body.getString("device"), req.agent!!.id)
                check(device.host)
                val action = req.body.getString("action")
                // JSON absence, null and numeric string are distinct from valid channel 0.
                val channel = if (!req.body.has("channel")) 0 else {
                    // JSON null, strings and booleans are not Numbers, so they raise
                    // IllegalArgumentException and become invalid_parameter.
                    val value = req.body.get("channel") as? Number ?: throw IllegalArgumentException()
                    // Allows only whole values: 1.0 becomes 1, while 1.5 fails; so does 3e10,
                    // because toInt saturates and no longer equals the double.
                    require(value.toDouble() == value.toInt().toDouble()); value.toInt()
                }
                // Invalid model-supplied actions fail before any upstream write.
                LanRules.validateAction(device.adapter, action, channel)
                // The Tapo branch answers with ONVIF device info; the other adapters run the
                // requested action through their transport.
                val result = if (device.adapter == "tapo_onvif") {
                    // Camera devices also need the separate lan_camera grant and switch.
                    val camera = LanCamera("lan:probe", device.name, device.host, device.username, device.password)
                    cameraAuthorized(req)
                    // The callback checks ownership and camera access again, so a device removed
                    // or a grant revoked during the call stops it.
                    val info = Onvif(camera, api.app) {
                        owned(device.id, req.agent!!.id)
                        cameraAuthorized(req)
                    }.info()
                    JSONObject().put("model", info.model).put("relative_ptz", info.ptz)
                } else LanAdapters.adapter(device.adapter, LanAdapters.transport(this, device) {
                    owned(device.id, req.agent!!.id); authorize(req)
                }).execute(device, action, channel)
                // Reports online only because this call succeeded; checked_at is the host's
                // wall-clock time in milliseconds.
                JSONObject().put("device", device.id).put("action", action)
                    .put("availability", "online").put("checked_at", System.currentTimeMillis())
                    .put("result", result)
            }
        }
    }

    /** Require ownership; cross-agent lookup has the same not-found shape. */
    private fun owned(id: String, agentId: String) =
        app.lanDevices.all().firstOrNull { it.id == id && it.agentId == agentId }
            ?: throw ErrorCatalog.error("not_found", "No device enrolled for this agent. Use GET /v1/lan/devices.")

    /**
     * Holds the lock, the endpoint specs and adapter schemas shared by all three capability
     * instances.
     */
    companion object {
        /** Only one active-network operation may run at a time. */
        private val operationLock = Mutex()

        // Each spec's third argument names the capability that owns it; Route.endpoint and the
        // endpoints list below filter on that value.
        val REMEMBERED = EndpointSpec("GET", "/lan/discovered", "lan_discovery",
            "Remembered devices on the current LAN; no scan",
            returns = "total_devices, connected_devices, unconnected_devices, categories with counts, devices with connected, connection_state and last_seen (Unix milliseconds); observed within two minutes is not proof of current reachability",
            example = "GET /v1/lan/discovered")
        val CATALOG = EndpointSpec("GET", "/lan/catalog", "lan_discovery",
            "Bundled discovery coverage, brand logos and control-agent instructions; no network scan",
            returns = "version, methods, services, brands, agent_guidance, scope, updates; requires owner-enabled discovery and this agent's discovery grant", example = "GET /v1/lan/catalog")
        val BRAND_LOGO = EndpointSpec("GET", "/lan/brands/{id}/logo", "lan_discovery",
            "A passive bundled manufacturer logo; never a remote lookup",
            query = listOf(Param("raw", "boolean", "Return image bytes instead of JSON/base64; default false")),
            returns = "id,name,mime,source,sha256,data_base64; raw=1 returns passive SVG or PNG bytes; same discovery grant",
            example = "GET /v1/lan/brands/tapo/logo")
        val DISCOVER = EndpointSpec("POST", "/lan/discover", "lan_discovery",
            "Bounded discovery on the Android host's direct local network", body = listOf(
                Param("hosts", "array", "Optional literal private IPv4 targets, at most 254; no other networks"),
                Param("subnet", "boolean", "Probe the direct /24.. /30 subnet on TCP 80,443,554,2020; default false")
            ), example = "POST /v1/lan/discover {\"hosts\":[\"192.168.1.1\"]}",
            returns = "network, total_devices, total_categories, categories[id,title,count,device_ids], devices[id,name,type,category,model,identifier,services,brand,verified=false,enrolled=false], observations, methods, limits, complete=false; untrusted partial observations, never a complete online inventory")
        val INVENTORY = EndpointSpec("GET", "/lan/devices", "lan_control",
            "This agent's enrolled devices and adapter/action schemas",
            returns = "devices[id,name,host,adapter,enrolled,verified_at,availability=not_checked,actions], adapters; no credentials, no probe", example = "GET /v1/lan/devices")
        val ENROLL = EndpointSpec("POST", "/lan/devices/enroll", "lan_enrollment",
            "Verify a supported device with authorized credentials and enroll it for this agent",
            idempotent = true, body = listOf(
                Param("host", "string", "Direct LAN literal IPv4", required = true),
                Param("adapter", "string", "Supported adapter", required = true, enum = LanRules.adapters.toList()),
                Param("name", "string", "Owner's device label, 1..60 chars", required = true),
                Param("username", "string", "Authorized local device/router account"),
                Param("password", "string", "Authorized local password, never returned"),
                Param("talk_cloud_password", "string", "Optional separate authorized Tapo cloud password, encrypted privately; passive authentication only, no speaker playback"),
                Param("allow_http", "boolean", "Explicitly permit unencrypted LAN HTTP, including supplied credentials. Default false (HTTPS with normal certificate validation). Required for Tapo ONVIF.")
            ), example = "POST /v1/lan/devices/enroll {\"host\":\"192.168.1.20\",\"adapter\":\"shelly_gen1\",\"name\":\"Desk lamp\",\"allow_http\":true}",
            returns = "Verified enrolled device and safe verification; saved only after successful protocol check. Tapo camera also appears in Devices tab, requiring existing lan_camera permission.",
            privateFields = setOf("username", "password", "talk_cloud_password"))
        val REMOVE = EndpointSpec("POST", "/lan/devices/remove", "lan_enrollment",
            "Forget this agent's enrollment and stored credentials", idempotent = true,
            body = listOf(Param("device", "string", "Enrolled device id", required = true)),
            example = "POST /v1/lan/devices/remove {\"device\":\"net:example\"}",
            returns = "removed; Devices-tab entries remain owner-managed")
        val ACTION = EndpointSpec("POST", "/lan/devices/action", "lan_control",
            "Run a fixed supported action on this agent's enrolled device", idempotent = true,
            body = listOf(
                Param("device", "string", "Enrolled device id", required = true),
                Param("action", "string", "Use this device's advertised actions", required = true,
                    enum = listOf("status", "relay_on", "relay_off", "dhcp_leases")),
                Param("channel", "integer", "Shelly relay channel 0..3; must be advertised by device; default 0")
            ), example = "POST /v1/lan/devices/action {\"device\":\"net:example\",\"action\":\"status\"}",
            returns = "device, action, availability=online, checked_at, result; failures do not prove offline. Camera snapshots/move use existing lan_camera endpoints.")

        // Every spec in one list; each instance takes its share by capability id.
        val ALL = listOf(REMEMBERED, CATALOG, BRAND_LOGO, DISCOVER, INVENTORY, ENROLL, REMOVE, ACTION)

        /** Adapter ids with their actions and limitations for the device inventory. */
        @Throws(JSONException::class)
        fun adapterSchemas() = org.json.JSONArray(
            LanRules.adapters.map { adapter ->
                JSONObject().put("id", adapter)
                    .put("actions", org.json.JSONArray(LanRules.actions(adapter)))
                    .put("implemented", true)
                    .put(
                        "enrollment",
                        ENROLL.fullPath
                    )
                    .put(
                        "limitations",
                        when (adapter) {
                            "shelly_gen1" ->
                                "Gen1 HTTP Basic or no auth; relay devices only, 1..4 channels; MAC checked before control"
                            "openwrt_ubus" ->
                                "rpcd ubus session login; system.board and dhcp.ipv4leases ACLs; read-only, no router settings changes"
                            else ->
                                "Tapo-style fixed ONVIF port 2020 and RTSP stream1/2; not arbitrary ONVIF cameras; capture and PTZ require lan_camera"
                        }
                    )
            }
        )
    }

    /**
     * Lists only this instance's specs, matching what install registers.
     */
    override val endpoints = ALL.filter { it.capability == id }
    /**
     * The owner's on/off switch uses the capability id as its key, as cameraAuthorized does with
     * "lan_camera".
     */
    override val switchKey = id
}
