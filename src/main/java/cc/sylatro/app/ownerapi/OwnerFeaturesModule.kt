/*
 * Serves owner-facing API routes for the agent's profile, applets, Pet monitor reads, resource
 * downloads, remote and delivery status, and owner configuration changes. install runs inside the
 * ApiServer scope and maps each endpoint to a handler that returns a Reply, reading the calling
 * agent through agent!!. Each Pet monitor handler reads the current dog state, and the reading
 * handlers also take one tracker snapshot, before dogAccess approves them and the response is
 * built from the same values. Configuration requests pass OwnerActions.validate, need an
 * Idempotency-Key header and are then handed to platform.mutate. The feature catalog pairs each
 * OwnerActions name with an option hint.
 */
package cc.sylatro.app.ownerapi

import cc.sylatro.app.AgentBranding
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.core.Agent
import cc.sylatro.app.dog.DogStatus
import cc.sylatro.app.dog.Reading
import cc.sylatro.app.remoteview.RemoteViewDog
import io.ktor.server.routing.Route
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owner remote-control capability: profile, applets, Pet monitor reads,
 * resource downloads and owner-configuration endpoints.
 *
 * Status reads return credential-free values (viewer tokens and model keys
 * are not returned). [OwnerActions.NAMES] lists the actions shown in the
 * feature catalog.
 */
class OwnerFeaturesModule(app: BridgeApp) : Capability(app) {

    override val id = "owner_features"
    override val titleRes = R.string.cap_owner_features
    override val descriptionRes = R.string.cap_owner_features_desc
    override val group = "status"
    override val endpoints = OwnerFeatureEndpoints.ALL
    override fun details() = JSONObject().put("writes", "owner.configuration grant + one approval per change; no grant or credential reads")

    /** All dog reads require the same practical capabilities as their data:
     * monitoring, enabled microphones, explicit local-camera audio and
     * enabled local cameras. */
    private fun dogAccess(agent: Agent, state: DogStatus, readings: List<Reading>) {
        // Every check needs both the agent's grant and the matching device setting to be on, so a
        // granted agent is still refused while the owner keeps the switch off.
        if (!agent.allows("camera") || !app.settings.isOn("camera")) throw ErrorCatalog.error("forbidden", "Pet monitor reads require enabled camera access.")
        // The microphone check applies only when the built-in microphone is among the monitor's
        // sources.
        if ("builtin" in state.microphones && (!agent.allows("mic") || !app.settings.isOn("mic"))) throw ErrorCatalog.error("forbidden", "This Pet monitor includes microphone observations; microphone access is required.")
        // Any microphone id with the lan: prefix counts as camera audio and needs its own
        // permission pair.
        if (state.microphones.any { it.startsWith("lan:") } && (!agent.allows("lan_camera_audio") || !app.settings.isOn("lan_camera_audio"))) throw ErrorCatalog.error("forbidden", "This Pet monitor includes camera microphone observations; camera audio access is required.")
        // Gathers every source id the response could reveal: the feeding camera when not empty,
        // the configured cameras and microphones, audio reading sources, the frame camera and
        // reading cameras. For example, cameras [rear] plus one reading from lan:7 still trigger
        // the local camera check.
        val selected = listOfNotNull(app.dog.feeding.camera.takeIf { it.isNotEmpty() }) + state.cameras + state.microphones +
            state.audioReadings.map { it.source } + listOfNotNull(state.frameCamera) + readings.map { it.camera }
        if (selected.any { it.startsWith("lan:") } &&
            (!agent.allows("lan_camera") || !app.settings.isOn("lan_camera")))
            throw ErrorCatalog.error("forbidden", "This Pet monitor uses local cameras; their access is required too.")
    }

    override fun Route.install(api: ApiServer) {
        with(api) {
            endpoint(OwnerFeatureEndpoints.PROFILE) {
                // first throws when no policy agent matches the caller, so an agent missing from
                // policy gets an error rather than an empty profile.
                val me = app.policy.agents().first { it.id == agent!!.id }
                Reply.Json(AgentBranding.json(me))
            }
            endpoint(OwnerFeatureEndpoints.PROFILE_SET) {
                Reply.Json(AgentBranding.json(app.policy.updateProfile(agent!!.id, body)))
            }
            endpoint(OwnerFeatureEndpoints.FEATURES) { Reply.Json(featureCatalog()) }
            endpoint(OwnerFeatureEndpoints.APPLETS) {
                val me = agent!!
                val native = JSONArray(); val agentApps = JSONArray()
                // Native applets are listed by agent grant alone, so dog_monitor appears even when
                // the camera setting is off, and dogAccess then refuses the reads themselves.
                if (me.allows("camera")) native.put(JSONObject().put("id", "dog_monitor").put("status_url", "/v1/applets/dog-monitor"))
                if (me.allows("tour")) native.put(JSONObject().put("id", "city_tour").put("status_url", "/v1/tour").put("owner_starts", true))
                // Only watch tallies whose agentId matches the caller are listed, so agents never
                // see each other's watches.
                if (me.allows("watches")) app.watches.tallies().filter { it.agentId == me.id }.forEach {
                    agentApps.put(JSONObject().put("id", it.id).put("label", it.spec.label).put("status_url", "/v1/watches/${it.id}"))
                }
                Reply.Json(JSONObject().put("native", native).put("agent_apps", agentApps))
            }
            endpoint(OwnerFeatureEndpoints.DOG) {
                val state = app.dog.state.value
                // The snapshot is taken once at the current time, and the same readings go to
                // dogAccess and into the reply, so the sources checked are the sources returned.
                val (readings, day) = app.dog.tracker.apiSnapshot(System.currentTimeMillis())
                dogAccess(agent!!, state, readings)
                Reply.Json(app.ownerFeatures.dogStatus(state, readings, day))
            }
            endpoint(OwnerFeatureEndpoints.DOG_HISTORY) {
                val state = app.dog.state.value
                val (readings, day) = app.dog.tracker.apiSnapshot(System.currentTimeMillis())
                dogAccess(agent!!, state, readings)
                // A limit in 1..500 is used as given. A limit that is present but out of range or
                // not a number (for example "0" or "abc") fails the takeIf and then reaches the
                // throw. An absent limit falls through both and becomes 100.
                val limit = query("limit")?.toIntOrNull()?.takeIf { it in 1..500 }
                    ?: query("limit")?.let { throw ErrorCatalog.error("invalid_parameter", "limit must be 1-500.") } ?: 100
                // takeLast keeps the final limit entries, so with 3 readings and limit 100 all 3
                // are returned. The today block is taken from the same status that the DOG
                // endpoint builds.
                Reply.Json(JSONObject().put("readings", JSONArray(readings.takeLast(limit).map {
                    RemoteViewDog.reading(it).put("camera", it.camera)
                })).put("today", app.ownerFeatures.dogStatus(state, readings, day).optJSONObject("today"))
                    .put("timezone", TimeZone.getDefault().id))
            }
            endpoint(OwnerFeatureEndpoints.DOG_FRAME) {
                val state = app.dog.state.value
                // No readings are passed because only the frame is returned, but the state's
                // cameras, microphones and frame camera are still checked.
                dogAccess(agent!!, state, emptyList())
                val frame = state.frame ?: throw ErrorCatalog.error("not_found", "No existing Pet monitor frame.")
                // The frame time travels in a header because the body is the raw JPEG.
                Reply.Bytes(frame, "image/jpeg", mapOf("X-Sylatro-Frame-At" to state.frameAt.toString()))
            }
            endpoint(OwnerFeatureEndpoints.RESOURCES) {
                // Tag validation and the inventory lookup both run on the IO dispatcher.
                Reply.Json(withContext(Dispatchers.IO) {
                    // Accepts a 2-8 letter primary subtag followed by hyphenated 1-8 character
                    // alphanumeric subtags: en-US passes, while e or en_US raises
                    // invalid_parameter. An absent tag uses the device's default locale.
                    val language = query("language")?.takeIf { it.matches(Regex("""[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*""")) }
                        ?: query("language")?.let { throw ErrorCatalog.error("invalid_parameter", "Invalid language tag.") }
                        ?: Locale.getDefault().toLanguageTag()
                    app.resourceDownloads.inventory(language)
                })
            }
            endpoint(OwnerFeatureEndpoints.JOBS) { Reply.Json(app.resourceDownloads.jobs(agent!!.id)) }
            // A missing id path segment is passed on as an empty string, so resourceDownloads
            // decides how to answer it.
            endpoint(OwnerFeatureEndpoints.JOB) { Reply.Json(app.resourceDownloads.job(agent!!.id, path("id").orEmpty())) }
            endpoint(OwnerFeatureEndpoints.CANCEL) { Reply.Json(app.resourceDownloads.cancel(agent!!.id, path("id").orEmpty())) }

            endpoint(OwnerFeatureEndpoints.REMOTE) { Reply.Json(app.ownerFeatures.remoteStatus()) }
            endpoint(OwnerFeatureEndpoints.CALLBACK) { Reply.Json(app.ownerFeatures.callbackStatus(agent!!.id)) }
            endpoint(OwnerFeatureEndpoints.DELIVERY) {
                // authorize runs before any delivery data is read, so an agent without the alerts
                // permission gets no destinations.
                app.platform.authorize(agent!!.id, "alerts")
                val base = app.ownerFeatures.deliveryStatus(agent!!.id)
                // Each stored owner destination is reduced to id, name and enabled, and a missing
                // enabled field reads as false.
                val pages = JSONArray(app.platform.store.list("owner", "destination").map {
                    JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("enabled", it.optBoolean("enabled"))
                })
                // The destination list and alert pointer are added onto the status object returned
                // by deliveryStatus.
                Reply.Json(base.put("destinations", pages).put("alerts", "MCP sylatro_alert_list"))
            }
            endpoint(OwnerFeatureEndpoints.SETTINGS) { Reply.Json(app.ownerFeatures.settingsStatus()) }
            endpoint(OwnerFeatureEndpoints.CONFIGURE) {
                // The body is validated before the header is read, so a malformed request fails on
                // its content even when the key is missing.
                OwnerActions.validate(body)
                // The key lets platform.mutate recognise a retried request, so a repeated change
                // reuses the first one's key.
                val key = header("Idempotency-Key")
                    ?: throw ErrorCatalog.error("invalid_parameter", "Idempotency-Key is required for owner changes; reuse the same UUID on retries.")
                Reply.Json(app.platform.mutate(agent!!.id, "owner.configure", body, key))
            }
        }
    }

    private fun featureCatalog(): JSONObject {
        // Option texts are hints for the client only; validation of the actual request happens in
        // OwnerActions.validate.
        val options = mapOf(
            "resource.download" to "{resource: wake-english | translation:<language> | app-update | android-speech, language?:en-US}",
            "resource.delete" to "{resource: wake-english | translation:<language>}",
            "resource.check" to "{resource: app-update}",
            "dog.configure" to "{camera?: auto|rear|front|lan:<id> OR cameras?: [rear,front,lan:<id>], pan_search?: boolean (default off; bounded nearby pan/tilt search after 60 seconds missing; 5 minute cooldown), microphones?: [builtin,lan:<id>] (default off; 5-second samples to Clef; [] disables), models?: [jev,clef], camera_search_delays?: {rear|front|lan:<id>:10..3600 seconds or null to restore default 60; device-local and per applet; Auto only}, personal_backend?:boolean, photo_sharing?:boolean, backend_email?:string, user_alias?:string (email and alias required when enabling)}",
            "tour.start" to "{kinds: [history,architecture,environment,food,art,anything], interval_s?:30|60|120|300}",
            "wake.configure" to "{words:[{phrase,send_clip?:boolean}]} (only your own words; preserves others)",
            "sounds.configure" to "{enabled?:boolean,sensitivity?:quiet|normal|loud,send_clip?:boolean}",
            "remote.configure" to "{enabled?:boolean,dog_photo?:boolean}",
            "callback.configure" to "{url:string} OR {remove:true}; signing secret remains owner-only",
            "delivery.subscribe" to "{destination:id} or empty string to unsubscribe",
            "updates.offers" to "{enabled:boolean}",
            "updates.install" to "{job_id:completed app-update download job; exact cached APK is reverified, then Android asks to install}",
            "android.setup" to "{target:speech|tts|remote_link|camera_enrollment|permissions|updates|own_keys}")
        // Besides the actions, the catalog names the configure route, the MCP tool names, the
        // capabilities and operations paths, the grant name and fixed boundary notes.
        return JSONObject()
            .put("actions", JSONArray(OwnerActions.NAMES.map {
                // Each action in OwnerActions.NAMES is marked as needing approval, and an action
                // with no entry in options gets "{}".
                JSONObject().put("action", it).put("options", options[it] ?: "{}").put("approval_required", true)
            }))
            .put("configure", "POST /v1/owner/configure")
            .put("mcp", "owner_configure")
            .put("control_mcp", "sylatro_owner_configure")
            .put("capabilities", "/v2/capabilities")
            .put("grant", "owner.configuration (owner enables and grants it in Device tools)")
            .put("operations", "/v2/operations/{id}")
            .put("boundaries", JSONArray(listOf("No passwords, model keys, callback secrets or viewer tokens returned", "No grant creation or approval by agents", "Camera enrollment, Google sign-in and OS permission dialogs remain owner actions", "Network discovery/enrollment/router/device control: /v1/lan/discover and /v1/lan/devices; native assignments: /v1/app-devices. Each has its separate feature switch and grant (API revision 45+)")))
    }
}
