/*
 * Checks and runs owner-approved actions that an agent requests, and builds the JSON status
 * replies those actions return. A request passes through validate, which checks the option shape
 * and limits for each action. It then passes through review, which checks agent state, capability
 * grants and owner settings, and builds the approval text from title and description. execute
 * calls review again before it branches on the action name, so a request approved earlier is
 * checked against the current agent, grants and settings at run time. Most branches change state
 * held by BridgeApp (settings, the pet monitor, wake words, callbacks, remote view) and then
 * answer with one of the status builders; some need the main thread or the owner's control screen
 * in front.
 */
package cc.sylatro.app.ownerapi

import android.content.Intent
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.appdevices.SensorSearchDelays
import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.CallbackRules
import cc.sylatro.app.dog.DogAudio
import cc.sylatro.app.dog.DogCamera
import cc.sylatro.app.dog.DogDay
import cc.sylatro.app.dog.DogStatus
import cc.sylatro.app.dog.Reading
import cc.sylatro.app.judgment.OwnKeys
import cc.sylatro.app.listen.SoundConfig
import cc.sylatro.app.listen.WakeRules
import cc.sylatro.app.listen.WakeWord
import cc.sylatro.app.platform.ControlCenterActivity
import cc.sylatro.app.platform.only
import cc.sylatro.app.platform.strings
import cc.sylatro.app.platform.text
import cc.sylatro.app.platform.whole
import cc.sylatro.app.remoteview.RemoteViewDog
import cc.sylatro.app.tour.TourKinds
import cc.sylatro.app.update.UpdateDialog
import cc.sylatro.app.update.UpdateInstaller
import cc.sylatro.app.update.UpdateLogic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owner actions an agent can request. Each one runs only after the owner
 * approved the exact request that [review] describes.
 */
class OwnerActions(internal val app: BridgeApp) {

    /**
     * A missing agent and a paused agent are handled the same way: both throw unauthorized. Every
     * capability check below goes through here, so it also fails for an agent that was paused
     * after the owner approved.
     */
    private fun agent(id: String): Agent =
        app.agents.get(id)?.takeIf { !it.paused }
            ?: throw ErrorCatalog.error("unauthorized", "Agent is no longer active.")

    /**
     * Looks the agent up again on each call instead of holding it, so each check sees the current
     * pause state and grants.
     */
    private fun requireCap(id: String, cap: String) {
        if (!agent(id).allows(cap))
            throw ErrorCatalog.error("agent_not_allowed", "This action needs $cap access.")
    }

    /**
     * Checks the agent's capabilities for the request and builds the text the
     * owner approves. Execution repeats this review.
     */
    fun review(agent: String, args: JSONObject): JSONObject {
        // Validation runs first, so by this point action exists and options is an object. The
        // checks below can then read them with getString and getJSONObject without hitting
        // malformed-input errors.
        validate(args)
        // Every action needs owner_features; the branches below add further grants per action.
        requireCap(agent, "owner_features")
        val action = args.getString("action")
        val options = args.getJSONObject("options")
        // Dog actions need camera checks. The exception is a dog.configure that touches none of
        // camera, cameras, microphones, models, search delays or pan search; for example, a
        // request that only sets personal_backend or photo_sharing skips this block.
        if (action.startsWith("dog.") && (action != "dog.configure" || options.has("camera") ||
                options.has("cameras") || options.has("microphones") || options.has("models") || options.has("camera_search_delays") || options.has("pan_search"))) {
            requireCap(agent, "camera"); requireCap(agent, "owner_features")
            // Holds the cameras named in the request, or is empty when the request leaves the
            // current roster alone.
            val selected = options.optJSONArray("cameras")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            // When the request names no microphones, the ones already configured are checked. So
            // dog.start with builtin already selected still needs the mic grant.
            val microphones = options.optJSONArray("microphones")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                ?: app.dog.state.value.microphones
            if ("builtin" in microphones) requireCap(agent, "mic")
            // Audio from a LAN microphone needs two grants: lan_camera_audio and lan_camera.
            if (microphones.any { it.startsWith("lan:") }) {
                requireCap(agent, "lan_camera_audio")
                requireCap(agent, "lan_camera")
            }
            // Combines the current roster with the requested cameras. A request that swaps a LAN
            // camera for rear still needs lan_camera while a LAN id is in the current list.
            val roster = app.dog.state.value.cameras + selected
            // Auto mode and camera search may use any LAN camera the owner added to Pet monitor.
            val candidates = if (options.optString("camera") == "auto" || action == "dog.find_camera" ||
                app.dog.state.value.cameraMode == "auto") {
                // Only LAN cameras the owner allowed for dog_monitor become candidates. With two
                // LAN cameras where only one is allowed, only that one id is added.
                app.lanCameras.all().filter { app.appDevices.allows("dog_monitor", it.id) }.map { it.id }
            } else emptyList()
            // A LAN id in the roster, in the candidates or in the single camera choice triggers
            // the LAN grant check.
            if ((roster + candidates).any { it.startsWith("lan:") } || options.optString("camera").startsWith("lan:")) {
                requireCap(agent, "lan_camera")
                // The owner's LAN camera setting blocks only start, camera search and configure;
                // stop and clear_history still pass.
                if (action in setOf("dog.start", "dog.find_camera", "dog.configure") && !app.settings.isOn("lan_camera"))
                    throw ErrorCatalog.error("capability_disabled", "Local network cameras are off.")
            }
            // A dog.start in a fixed mode whose current cameras are all LAN does not need the
            // phone camera setting. For example, cameras [lan:a, lan:b] in non-auto mode pass even
            // with camera off.
            val allLanStart = action == "dog.start" && app.dog.state.value.cameraMode != "auto" &&
                app.dog.state.value.cameras.all { it.startsWith("lan:") }
            // Capture notifications are required for these three actions even when allLanStart
            // lifts the phone camera requirement.
            if (action in setOf("dog.start", "dog.find_camera", "dog.configure") &&
                ((!app.settings.isOn("camera") && !allLanStart) || !app.captureNotificationsOn()))
                throw ErrorCatalog.error("capability_disabled", "Enable camera and capture notifications first.")
        } else if (action == "tour.start") {
            // A tour needs all four grants; the first one missing throws.
            listOf("tour", "location", "speaker", "interactions").forEach { requireCap(agent, it) }
        } else if (action.startsWith("wake.")) requireCap(agent, "wakewords")
        else if (action == "sounds.configure") requireCap(agent, "sounds")
        // Stays null for every action except updates.install.
        var update: UpdateLogic.Manifest? = null
        if (action == "updates.install") {
            // Resolves the job id to a verified download for this agent. Its manifest supplies the
            // version and hash that the owner sees.
            update = app.resourceDownloads.verifiedUpdate(agent, options.getString("job_id")).manifest
        }
        // Options are copied through their string form, so the returned object does not hold the
        // caller's options instance.
        return JSONObject().put("action", action).put("options", JSONObject(options.toString()))
            .put("title", title(action))
            .put("description", description(args) +
                (update?.let { "\nUpdate version: ${it.versionName}" }.orEmpty()))
            .put("approval", "Only this exact request; no permanent authority is granted.")
            .also { result -> update?.let { result.put("update_version", it.versionName).put("update_sha256", it.sha256) } }
    }

    /**
     * Runs one approved action and returns its status JSON. It repeats review first, so a change
     * since approval in pause state, grants or owner settings throws before anything is changed.
     */
    suspend fun execute(agent: String, args: JSONObject): JSONObject {
        // The result is ignored; only the exceptions matter here.
        review(agent, args)
        val o = args.getJSONObject("options")
        return when (val action = args.getString("action")) {
            "dog.find_camera" -> {
                // The search runs first, and the reply then reports the monitor state that follows
                // it.
                app.dog.findBestCamera(); dogControlStatus()
            }
            "android.setup" -> {
                // Opening a screen needs the owner's control center in front; otherwise
                // access_needed is thrown and nothing opens.
                requireOwnerForeground()
                // The activity is started on the main thread. NEW_TASK is needed because it is
                // started from the app rather than from an activity.
                withContext(Dispatchers.Main) {
                    app.startActivity(
                        Intent(app, OwnerSetupActivity::class.java)
                            .putExtra("target", o.getString("target"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // completed is false because the owner finishes setup on the opened screen; this
                // call only opens it.
                JSONObject().put("status", "owner_setup_opened").put("completed", false)
                    .put("target", o.getString("target"))
            }
            "updates.install" -> {
                requireOwnerForeground()
                // Looks the job up again at run time and reverifies it against the cached file
                // before any installer starts.
                val ready = app.resourceDownloads.verifiedUpdate(agent, o.getString("job_id"))
                val verified = UpdateInstaller.reverify(app, ready)
                // Any result other than Ready stops the install with conflict, and the owner must
                // download again.
                if (verified !is UpdateInstaller.Download.Ready) {
                    throw ErrorCatalog.error("conflict", "Cached update failed verification; download again.")
                }
                // Hands the verified download to Android, which asks the owner to confirm.
                withContext(Dispatchers.Main) {
                    // The file passed to the installer comes from another lookup of the same job
                    // id.
                    app.startActivity(UpdateInstaller.installIntent(app,
                        app.resourceDownloads.verifiedUpdate(agent, o.getString("job_id")).file)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // installed stays false because the install finishes only after the owner confirms
                // in Android; version comes from the verified manifest.
                JSONObject().put("status", "awaiting_android_install_confirmation")
                    .put("installed", false).put("version", ready.manifest.versionName)
            }
            "dog.start" -> {
                // The owner's listener switch always beats an approval.
                if (!app.settings.listenerEnabled)
                    throw ErrorCatalog.error("capability_disabled", "The owner paused the listener.")
                // Reads the stored mode and cameras, because dog.start takes no options.
                val mode = app.dog.state.value.cameraMode
                val selected = app.dog.state.value.cameras
                // The LAN grant and setting are checked again against the roster as it is now.
                if (selected.any { it.startsWith("lan:") }) {
                    requireCap(agent, "lan_camera")
                    if (!app.settings.isOn("lan_camera"))
                        throw ErrorCatalog.error("capability_disabled", "Local network cameras are off.")
                }
                // The phone camera is needed in auto mode or when any selected camera is not LAN.
                // For example, [rear, lan:x] needs both the camera and the LAN camera settings on.
                val needsPhone = mode == "auto" || selected.any { !it.startsWith("lan:") }
                if (needsPhone && !app.settings.isOn("camera"))
                    throw ErrorCatalog.error("capability_disabled", "Camera is off.")
                if (!app.captureNotificationsOn())
                    throw ErrorCatalog.error("notifications_required", "Enable capture notifications first.")
                // An empty model set is refused before the service or the monitor starts.
                if (app.dog.state.value.models.isEmpty())
                    throw ErrorCatalog.error("invalid_parameter", "Choose at least one model.")
                // The bridge service starts before the monitor, and both calls run on the main
                // thread.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    BridgeService.start(app)
                    app.dog.start()
                }
                dogControlStatus()
            }
            "resource.download", "resource.check", "resource.delete" -> {
                // The download manager gets the verb after the dot; resource.delete passes
                // "delete".
                val resource = o.getString("resource")
                // An empty or absent language becomes null.
                val language = o.optString("language").takeIf { it.isNotEmpty() }
                app.resourceDownloads.start(agent, resource, action.substringAfter('.'), language)
            }
            "sounds.configure" -> {
                // enabled defaults to true. Turning it off stores an empty string instead of a
                // config. Turning it on makes this agent the recipient, replacing any earlier one.
                app.settings.soundsConfig = if (o.optBoolean("enabled", true))
                    SoundConfig(agent, o.optString("sensitivity", "normal"),
                        o.optBoolean("send_clip", false)).toJson().toString() else ""
                // The wake listener is synced only after the new config is stored, and the reply
                // reports sound status for this agent.
                app.wake.sync()
                app.wake.soundStatus(agent)
            }
            "dog.clear_history" -> {
                app.dog.clearHistory(); dogControlStatus()
            }
            "delivery.subscribe" -> {
                // An empty destination clears this agent's callback setting, which ends delivery;
                // any other value is passed to subscribe.
                val destination = o.optString("destination")
                if (destination.isEmpty()) app.platform.store.setting("callback:$agent", "", true)
                else app.platform.delivery.subscribe(agent, destination)
                // The subscribed flag in the reply reads the same callback setting.
                deliveryStatus(agent)
            }
            "wake.configure" -> {
                // Keeps other agents' wake words and drops this agent's, so the request replaces
                // only this agent's list. Stored JSON that cannot be read counts as no words.
                val others = runCatching {
                    JSONArray(app.settings.wakeWords).let { a -> (0 until a.length()).map { WakeWord.fromJson(a.getJSONObject(it)) } }
                        .filter { it.agentId != agent }
                }.getOrDefault(emptyList())
                val next = others.toMutableList()
                val requested = o.getJSONArray("words")
                for (i in 0 until requested.length()) {
                    // Each phrase is checked against the words accepted so far.
                    val item = requested.getJSONObject(i)
                    // send_clip defaults to false when the item omits it.
                    val word = WakeWord(item.getString("phrase"), agent,
                        item.optBoolean("send_clip", false))
                    // Passes an agent-existence check and, only when the wake model is ready, the
                    // model's knows check; before that, null is passed.
                    val problem = WakeRules.problem(next, word, { app.agents.get(it) != null },
                        if (app.wake.model.ready) app.wake.model::knows else null)
                    // The first problem throws, and nothing is saved because settings are written
                    // only after the loop.
                    if (problem != null) throw ErrorCatalog.error("invalid_parameter", problem)
                    next += word
                }
                // Other agents' words plus this agent's new ones are stored as one array, then the
                // listener is synced.
                app.settings.wakeWords = JSONArray(next.map { it.toJson() }).toString()
                app.wake.sync()
                app.wake.status(agent)
            }
            "dog.configure" -> {
                val mode = o.optString("camera", app.dog.state.value.cameraMode)
                // Checked only when the request sets a LAN camera mode; that camera must be
                // allowed for dog_monitor.
                if (o.has("camera") && mode.startsWith("lan:")) {
                    requireCap(agent, "lan_camera")
                    app.lanCameras.get(mode)
                    if (!app.appDevices.allows("dog_monitor", mode))
                        throw ErrorCatalog.error("forbidden", "The owner must add this camera to Pet monitor first.")
                }
                // Each list stays null when its key is absent, so its setter below is skipped. An
                // empty microphones array is not null and clears the microphones.
                val models = o.optJSONArray("models")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                val selectedCameras = o.optJSONArray("cameras")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                }
                val selectedMicrophones = o.optJSONArray("microphones")?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                }
                // Every LAN delay key must be allowed for dog_monitor. All checks run before any
                // write, so a rejected key leaves the monitor unchanged.
                val delays = o.optJSONObject("camera_search_delays")
                if (delays != null) {
                    delays.keys().forEach {
                        if (it.startsWith("lan:")) {
                            requireCap(agent, "lan_camera")
                            app.lanCameras.get(it)
                            if (!app.appDevices.allows("dog_monitor", it))
                                throw ErrorCatalog.error("forbidden", "Add this camera to Pet monitor first.")
                        }
                    }
                }
                // Every selected LAN camera or microphone must be one the owner added to Pet monitor.
                (selectedCameras.orEmpty() + selectedMicrophones.orEmpty()).filter { it.startsWith("lan:") }.forEach {
                    app.lanCameras.get(it)
                    if (!app.appDevices.allows("dog_monitor", it))
                        throw ErrorCatalog.error("forbidden", "The owner must add this camera to Pet monitor first.")
                }
                // Builtin needs the owner's mic setting and Android's RECORD_AUDIO permission; a
                // LAN microphone needs both the lan_camera and lan_camera_audio settings.
                selectedMicrophones?.forEach { mic ->
                    if (mic == "builtin" && (!app.settings.isOn("mic") ||
                            app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
                                android.content.pm.PackageManager.PERMISSION_GRANTED))
                        throw ErrorCatalog.error("capability_disabled", "Enable the built-in microphone on the device first.")
                    if (mic.startsWith("lan:") &&
                        (!app.settings.isOn("lan_camera") || !app.settings.isOn("lan_camera_audio")))
                        throw ErrorCatalog.error("capability_disabled", "Enable camera microphone capture first.")
                }
                // Writes start only here, after every check above passed, so a rejected request
                // changes no monitor setting.
                if (o.has("camera")) app.dog.cameraMode = mode
                selectedCameras?.let { app.dog.setCameras(it) }
                if (delays != null) {
                    delays.keys().forEach {
                        // A null value passes null, which the validation text describes as
                        // restoring 60 seconds. For example, {"lan:a": null, "rear": 30} resets
                        // lan:a and sets rear to 30.
                        app.dog.setCameraSearchDelay(it, if (delays.isNull(it)) null else delays.getInt(it))
                    }
                }
                selectedMicrophones?.let { app.dog.setMicrophones(it) }
                // Models are stored as a set, so a duplicate such as [jev, jev] collapses to one.
                models?.let { app.dog.setModels(it.toSet()) }
                if (o.has("pan_search")) app.dog.setPanSearch(o.getBoolean("pan_search"))
                // The portal is set only when both fields are present; validate requires both
                // whenever either one is given.
                if (o.has("backend_email") && o.has("user_alias"))
                    app.remoteView.setDogPortal(o.getString("backend_email"), o.getString("user_alias"))
                if (o.has("personal_backend")) app.remoteView.setDogBackend(o.getBoolean("personal_backend"))
                if (o.has("photo_sharing")) app.remoteView.setDogPhoto(o.getBoolean("photo_sharing"))
                // The status is built after all writes. When personal_backend is true, a link code
                // is fetched on the IO dispatcher and added to it.
                dogControlStatus().also { status ->
                    // A personal backend needs a link code the owner opens to finish linking.
                    if (o.optBoolean("personal_backend")) {
                        withContext(Dispatchers.IO) {
                            val link = app.remoteView.linkCode()
                            status.put("link_url", link.url)
                                .put("link_code", link.code).put("expires_at", link.expiresAt)
                        }
                    }
                }
            }
            "updates.offers" -> {
                // Changes the update-offer setting and replies with the full settings status.
                UpdateDialog.setAutoOffers(app, o.getBoolean("enabled")); settingsStatus()
            }
            "dog.stop" -> {
                app.dog.stop(); dogControlStatus()
            }
            "tour.start" -> {
                // Only one tour runs at a time. Unmet needs are joined with "; " into the
                // access_needed message.
                if (app.tours.current() != null) throw ErrorCatalog.error("conflict", "A City tour already runs.")
                val missing = app.tours.missing()
                if (missing.isNotEmpty()) throw ErrorCatalog.error("access_needed", missing.joinToString("; "))
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // interval_s defaults to 60. The tour starts on the main thread, and its JSON
                    // is the reply.
                    app.tours.start(agent, o.strings("kinds"), o.optInt("interval_s", 60)).json()
                }
            }
            "callback.configure" -> {
                // With remove set, url is ignored and this agent's callback is dropped.
                if (o.optBoolean("remove", false)) app.callbacks.remove(agent)
                else {
                    val url = o.getString("url")
                    val magic = app.listener.value.magicDns
                    // The allowed tailnet domain comes from the listener's MagicDNS name, and
                    // public URLs depend on the owner's internet-callbacks setting. Any verdict
                    // other than Ok rejects the URL.
                    val verdict = CallbackRules.check(url, CallbackRules.tailnetDomain(magic),
                        app.settings.allowInternetCallbacks)
                    if (verdict !is CallbackRules.Check.Ok)
                        throw ErrorCatalog.error("invalid_parameter", "Callback must follow the owner's tailnet/public HTTPS policy.")
                    app.callbacks.set(agent, url)
                }
                callbackStatus(agent)
            }
            "remote.configure" -> {
                (if (o.has("enabled")) o.getBoolean("enabled") else null)?.let { app.remoteView.setEnabled(it) }
                (if (o.has("dog_photo")) o.getBoolean("dog_photo") else null)?.let { app.remoteView.setDogPhoto(it) }
                // Only keys present in the request change state; absent keys leave remote view as
                // it was.
                remoteStatus()
            }
            else -> throw ErrorCatalog.error("invalid_parameter", "Unsupported owner action.")
        }
    }

    /**
     * Reads a static foreground flag on ControlCenterActivity, so the check reflects whether that
     * screen is showing at call time.
     */
    private fun requireOwnerForeground() {
        if (!ControlCenterActivity.foreground) {
            throw ErrorCatalog.error("access_needed",
                "Keep Device tools open to finish this approved setup request.")
        }
    }

    /**
     * Built from the monitor state at each call, so it reflects writes made just before it.
     */
    private fun dogControlStatus() = JSONObject()
        .put("running", app.dog.state.value.running)
        .put("camera", app.dog.state.value.cameraMode)
        .put("cameras", JSONArray(app.dog.state.value.cameras))
        .put("microphones", JSONArray(app.dog.state.value.microphones))
        .put("models", JSONArray(app.dog.state.value.models))
        .put("camera_search_delays", app.dog.cameraSearchDelays())
        .put("pan_search", app.dog.state.value.panSearchEnabled)
        .put("searching", app.dog.state.value.searching)

    /**
     * Extends the remote-view summary with backend, device and audio state; any key put here
     * replaces a same-named key in the summary. pan_search and searching come from the live
     * monitor rather than from s, and frame_url is null when s has no frame.
     */
    fun dogStatus(s: DogStatus, readings: List<Reading>, day: DogDay): JSONObject =
        RemoteViewDog.summary(s, day, readings, app.remoteView.dogPhoto)
            .put("personal_backend", app.remoteView.dogBackend)
            .put("backend_deletion_pending", app.remoteView.dogPendingDelete)
            .put("photo_sharing", app.remoteView.dogPhoto)
            .put("backend_status", app.remoteView.backendStatus.value)
            .put("portal_alias", app.remoteView.portalAlias ?: JSONObject.NULL)
            .put("portal_email", app.remoteView.portalEmail ?: JSONObject.NULL)
            .put("models", JSONArray(s.models))
            .put("camera", s.cameraMode)
            .put("cameras", JSONArray(s.cameras))
            .put("microphones", JSONArray(s.microphones))
            .put("feeding", app.dog.feeding.status())
            .put("microphone_status", s.microphoneStatus)
            .put("audio_readings", JSONArray(s.audioReadings.map { JSONObject()
                .put("source", it.source).put("at", it.at).put("sound", it.sound).put("confidence", it.confidence) }))
            .put("scanning", s.scanning).put("next_scan_at", s.nextScanAt)
            .put("frame_at", s.frameAt).put("frame_url", if (s.frame != null) "/v1/applets/dog-monitor/frame" else JSONObject.NULL)
            .put("interval_s", 10L)
            .put("camera_search_delay_default_s", 60)
            .put("camera_search_delays", app.dog.cameraSearchDelays())
            .put("pan_search", app.dog.state.value.panSearchEnabled)
            .put("searching", app.dog.state.value.searching)

    /**
     * linked is true whenever a link value exists. viewer_issuance and the consent flag are fixed
     * values.
     */
    fun remoteStatus() = JSONObject().put("configured", app.remoteView.configured)
        .put("enabled", app.remoteView.enabled).put("linked", app.remoteView.linked.value != null)
        .put("dog_photo", app.remoteView.dogPhoto).put("viewer_issuance", "owner_only")
        .put("link_requires_google_consent", true)
        .put("owner_page", "https://portal.example/myapps")

    /**
     * Exposes only the callback host; secret_readable is always false, so the secret never appears
     * in the reply.
     */
    fun callbackStatus(agent: String): JSONObject {
        val s = app.callbacks.get(agent)
        return JSONObject().put("set", s != null).put("host", s?.host ?: JSONObject.NULL)
            .put("secret_readable", false).put("test", "POST /v1/callback/test")
    }

    /**
     * Lists at most 100 outbox items for this agent and turns an empty error into JSON null.
     * subscribed reads the callback setting that delivery.subscribe clears or sets.
     */
    fun deliveryStatus(agent: String): JSONObject {
        val outbox = app.platform.store.list(agent, "outbox", 100).map { item ->
            JSONObject().put("id", item.getString("id")).put("destination_id", item.optString("destination_id"))
                .put("status", item.optString("status")).put("attempts", item.optInt("attempts"))
                .put("next_at", item.optLong("next_at"))
                .put("error", item.optString("error").ifEmpty { null } ?: JSONObject.NULL)
        }
        return JSONObject().put("subscribed", app.platform.store.setting("callback:$agent").isNotEmpty())
            .put("outbox", JSONArray(outbox))
    }

    /**
     * Reports, for each provider, only whether a key is configured; readable is always false.
     */
    fun settingsStatus(): JSONObject {
        val own = OwnKeys(app)
        return JSONObject()
            .put("update_offers", UpdateDialog.autoOffersOn(app))
            .put("remote", remoteStatus())
            .put("own_keys", JSONArray(OwnKeys.PROVIDERS.map { JSONObject()
                .put("provider", it.id).put("configured", own.has(it.id))
                .put("readable", false).put("owner_only", true) }))
            .put("configuration_grant", "GET /v2/capabilities → owner.configuration")
            .put("grants_owner_only", true)
    }

    /**
     * NAMES lists the approvable actions, but validate's when decides what is actually accepted.
     */
    companion object {
        /** Actions an agent can ask the owner to approve. */
        val NAMES = listOf(
            "resource.download", "resource.delete", "resource.check", "dog.configure",
            "dog.start", "dog.stop", "dog.find_camera", "dog.clear_history",
            "tour.start", "wake.configure", "sounds.configure", "remote.configure",
            "callback.configure", "delivery.subscribe", "updates.offers", "updates.install",
            "android.setup",
        )

        /** Setup screens an agent may ask to open on the device. */
        val SETUP_TARGETS = listOf(
            "speech", "tts", "remote_link", "camera_enrollment", "permissions", "updates", "own_keys",
        )

        /**
         * Used as the approval heading and as the first line of description.
         */
        fun title(action: String) = when (action) {
            "dog.start" -> "Start Pet monitor"
            "dog.stop" -> "Stop Pet monitor"
            "dog.find_camera" -> "Find the best Pet monitor camera"
            "dog.clear_history" -> "Clear Pet monitor history"
            "dog.configure" -> "Change Pet monitor"
            "remote.configure" -> "Change remote viewing"
            "tour.start" -> "Start a City tour"
            "updates.install" -> "Install the verified app update"
            "updates.offers" -> "Change update reminders"
            "callback.configure" -> "Change this agent’s callback"
            "delivery.subscribe" -> "Change event delivery"
            "android.setup" -> "Open owner setup"
            "wake.configure" -> "Change this agent’s wake words"
            "sounds.configure" -> "Change sound listening"
            "resource.download" -> "Download required data"
            "resource.check" -> "Check for an app update"
            "resource.delete" -> "Remove downloaded data"
            else -> "Open owner setup"
        }

        /** Text the owner reads before approving the request. */
        fun description(args: JSONObject): String {
            // Here o holds the action name, not the options.
            val o = args.getString("action")
            val options = args.getJSONObject("options")
            // For dog.configure and remote.configure, each option present adds one line. For
            // example, {camera: rear, pan_search: false} gives two lines.
            val body = when (o) {
                "dog.start" -> "The selected camera will take repeated photos and ask the selected decision models. Normal capture permissions still apply."
                "dog.configure" -> buildList {
                    if (options.has("backend_email")) add("Portal email: ${options.getString("backend_email")}. Account verification is required.")
                    if (options.has("user_alias")) add("Portal address: https://portal.example/${options.getString("user_alias")}/myapps")
                    if (options.has("personal_backend")) add(if (options.getBoolean("personal_backend"))
                        "Enable a personal backend for Pet monitor on this device only. New readings and metrics are uploaded; shared photos are retained for seven days or the newest 100 (up to 10 MB). Invited viewers may see this applet. Clef/Jev send images for remote analysis. No other applet/device is enabled."
                    else "Device only: stop remote AI and uploads, revoke viewers and delete server history. Offline deletion stays pending until confirmed. Local records stay.")
                    if (options.has("photo_sharing")) add(if (options.getBoolean("photo_sharing")) "Share photos in this instance’s private gallery." else "Delete this instance’s server photos and stop sharing new ones.")
                    if (options.has("camera")) add("Camera: ${options.getString("camera")}")
                    if (options.has("cameras")) add("Cameras taking turns: ${options.strings("cameras").joinToString(", ")}")
                    // Lists the microphone ids as given and explains how they are sampled.
                    if (options.has("microphones")) add("Microphones: ${options.strings("microphones").joinToString(", ")}" +
                        ". Each selected source is sampled for 5 seconds while monitoring runs, with at least 60 seconds between rounds. Clips are sent to Clef for estimated barking/growling/eating/drinking classification and are not retained.")
                    // Shows the delays object in its JSON text form.
                    if (options.has("camera_search_delays")) add("Pet monitor camera search delays on this device (seconds; null restores 60): ${options.getJSONObject("camera_search_delays")}")
                    if (options.has("pan_search")) add(if (options.getBoolean("pan_search"))
                        "Allow bounded pan/tilt searches near the last confirmed pet view after one minute missing. Up to one minute per search, five minute cooldown. Selected models analyze each view."
                    else "Turn off automatic pan search.")
                    if (options.has("models")) add("Models: ${options.strings("models").joinToString(", ")}")
                }.joinToString("\n")
                "dog.stop" -> "Stop the monitor; keep saved history."
                "dog.find_camera" -> "Test the cameras assigned to Pet monitor and use the best view. This takes new photos."
                "dog.clear_history" -> "Permanently remove the Pet monitor’s saved readings and totals."
                "updates.install" -> "Use verified download ${options.getString("job_id")}. Its original checksum and app signature are checked again. Android may ask you to confirm installation."
                "updates.offers" -> if (options.getBoolean("enabled")) "Offer available app updates." else "Stop automatic update offers. Manual update checks still work."
                "tour.start" -> "Topics: ${options.strings("kinds").joinToString(", ")}\nUpdates every ${options.optInt("interval_s", 60)} seconds."
                "callback.configure" -> if (options.optBoolean("remove")) "Remove this agent’s callback." else
                    "Send this agent’s events to:\n${options.getString("url")}\nThe signing secret will be replaced; share the refreshed setup prompt with your agent."
                "remote.configure" -> buildList {
                    if (options.has("enabled")) add(if (options.getBoolean("enabled")) "Enable remote viewing (owner sign-in still required)." else "Turn remote viewing off and delete its server link and activity.")
                    if (options.has("dog_photo")) add(if (options.getBoolean("dog_photo")) "Share Pet monitor photos in its private gallery only if this applet’s personal backend is enabled (seven days/newest 100 images)." else "Stop sharing the Pet monitor photo.")
                }.joinToString("\n")
                "delivery.subscribe" -> options.getString("destination")
                .takeIf { it.isNotEmpty() }?.let { "Send this agent’s scoped events to approved destination ${options.getString("destination")}." }
                ?: "Stop this agent’s event delivery."
                "android.setup" -> "Open ${options.getString("target").replace('_', ' ')} setup. You still complete any Android permission or account sign-in prompts."
                "wake.configure" -> "Only this agent’s phrases change; other agents’ phrases stay.\n" +
                    (0 until options.getJSONArray("words").length()).joinToString("\n") { i ->
                        val word = options.getJSONArray("words").getJSONObject(i)
                        "${word.getString("phrase")} — send audio: ${if (word.optBoolean("send_clip")) "yes" else "no"}" }
                "sounds.configure" -> (if (options.optBoolean("enabled", true))
                    "Send loud-sound events to this agent, replacing the previous recipient." else "Turn sound-event listening off.") +
                    "\nSensitivity: ${options.optString("sensitivity", "normal")}\nSend audio: ${if (options.optBoolean("send_clip")) "yes" else "no"}"
                "resource.download", "resource.check", "resource.delete" -> {
                    // Unknown resources are shown as a translation language with the prefix
                    // removed; "translation:de" reads "Translation language: de".
                    val resource = options.getString("resource")
                    val name = when (resource) {
                        "wake-english" -> "Offline English wake-word model (about 40 MB)"
                        "android-speech" -> "Android offline speech data"
                        "app-update" -> "Sylatro’s official app update"
                        else -> "Translation language: ${resource.removePrefix("translation:")}"
                    }
                    "$name${options.optString("language").takeIf { it.isNotEmpty() }?.let { "\nLanguage: $it" }.orEmpty()}" +
                        "\nDownloading never enables listening or grants microphone access." +
                        if (o == "resource.delete" && resource == "wake-english") "\nWake words will turn off until this model is downloaded again." else ""
                }
                else -> "Stop the monitor; keep saved history."
            }
            // Wraps the body between the title and a fixed closing line that limits the approval
            // to this request.
            return "${title(o)}\n\n$body\n\nApproval is for this request only; it grants no additional permissions."
        }

        /** Rejects malformed requests before the owner reviews them. */
        fun validate(args: JSONObject) {
            // Each action branch below checks only its own option keys and types; an unknown
            // action throws.
            args.only("action", "options"); val o = args.text("action", 64)
            // A missing options key or one that is not an object fails here, before any branch
            // runs.
            val p = args.optJSONObject("options") ?: throw ErrorCatalog.error("invalid_parameter", "options must be an object.")
            // A missing key passes. A key that is present but not a JSON boolean throws, so the
            // string "true" fails.
            fun boolean(key: String) { if (p.has(key) && p.opt(key) !is Boolean) throw ErrorCatalog.error("invalid_parameter", "$key must be boolean.") }
            when (o) {
                "dog.start", "dog.stop", "dog.find_camera", "dog.clear_history" -> p.only()
                "android.setup" -> {
                    p.only("target")
                    // Only screens in SETUP_TARGETS can be opened.
                    if (p.text("target") !in SETUP_TARGETS)
                        throw ErrorCatalog.error("invalid_parameter", "Unknown setup screen.")
                }
                "updates.install" -> { p.only("job_id"); p.text("job_id", 80) }
                "sounds.configure" -> {
                    p.only("enabled", "sensitivity", "send_clip")
                    boolean("enabled"); boolean("send_clip")
                    // sensitivity is optional, but when present it must be one of
                    // SoundConfig.SENSITIVITIES.
                    if (p.has("sensitivity") && p.text("sensitivity") !in SoundConfig.SENSITIVITIES)
                        throw ErrorCatalog.error("invalid_parameter", "Unknown sensitivity.")
                }
                "dog.configure" -> {
                    p.only("camera", "cameras", "microphones", "models", "camera_search_delays", "pan_search", "personal_backend", "photo_sharing", "backend_email", "user_alias")
                    listOf("personal_backend", "photo_sharing", "pan_search").forEach(::boolean)
                    if (p.optBoolean("personal_backend") || p.has("backend_email") || p.has("user_alias")) {
                        val email = p.text("backend_email", 200)
                        if (!Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(email))
                            throw ErrorCatalog.error("invalid_parameter", "Ask the user for the portal email.")
                        if (!Regex("[a-z][a-z0-9-]{2,29}").matches(p.text("user_alias", 30)))
                            throw ErrorCatalog.error("invalid_parameter", "Ask the user for a portal alias.")
                    }
                    if (p.has("camera_search_delays")) {
                        val delays = p.optJSONObject("camera_search_delays") ?:
                            throw ErrorCatalog.error("invalid_parameter", "camera_search_delays must be an object.")
                        // At most 20 keys. Each key must be a camera id, and each value must be
                        // null or seconds that SensorSearchDelays accepts.
                        if (delays.length() > 20)
                            throw ErrorCatalog.error("invalid_parameter", "At most 20 camera delays.")
                        delays.keys().forEach { id ->
                            if (!DogCamera.isCamera(id) || (!delays.isNull(id) &&
                                    !SensorSearchDelays.validSeconds(delays.opt(id))))
                                throw ErrorCatalog.error("invalid_parameter",
                                    "Camera delays must be whole seconds from 10 to 3600, or null to restore 60.")
                        }
                    }
                    if (p.has("camera")) {
                        val camera = p.text("camera", 80)
                        // Accepts auto, rear, front, or lan: followed by 1 to 60 letters, digits
                        // or hyphens; "lan:cam-1" passes and "lan:" fails.
                        if (camera !in listOf("auto", "rear", "front") &&
                            !Regex("lan:[a-zA-Z0-9-]{1,60}").matches(camera)) {
                            throw ErrorCatalog.error("invalid_parameter", "Unknown camera choice.")
                        }
                    }
                    // A single camera and a camera list are mutually exclusive in one request.
                    if (p.has("camera") && p.has("cameras"))
                        throw ErrorCatalog.error("invalid_parameter", "Choose camera or cameras, not both.")
                    if (p.has("cameras")) {
                        val selected = p.strings("cameras", 20)
                        // Cameras must be non-empty, match the array length that strings returned,
                        // and all be camera ids.
                        if (selected.isEmpty() || selected.size != p.getJSONArray("cameras").length() ||
                            !selected.all(DogCamera::isCamera))
                            throw ErrorCatalog.error("invalid_parameter", "Choose camera IDs: rear, front or lan:<id>.")
                    }
                    if (p.has("microphones")) {
                        val mics = p.strings("microphones", 10)
                        // Unlike cameras, an empty microphones array is allowed; it turns the
                        // microphones off.
                        if (mics.size != p.getJSONArray("microphones").length() || !mics.all(DogAudio::valid))
                            throw ErrorCatalog.error("invalid_parameter", "Choose builtin or lan:<id> microphone IDs; an empty array turns them off.")
                    }
                    if (p.has("models")) {
                        val models = p.strings("models", 2)
                        // One or two of jev and clef; an empty list is rejected.
                        if (models.isEmpty() || models.any { it !in listOf("jev", "clef") })
                            throw ErrorCatalog.error("invalid_parameter", "Choose Jev and/or Clef.")
                    }
                }
                "wake.configure" -> {
                    p.only("words")
                    val words = p.optJSONArray("words") ?: throw ErrorCatalog.error("invalid_parameter", "words must be a list.")
                    // The count limit is checked before any item; phrase conflicts are left to
                    // WakeRules at execution.
                    if (words.length() > WakeRules.MAX_WORDS) throw ErrorCatalog.error("invalid_parameter", "Too many wake words.")
                    for (i in 0 until words.length()) {
                        val word = words.optJSONObject(i)
                            ?: throw ErrorCatalog.error("invalid_parameter", "Each word must have phrase and send_clip.")
                        word.only("phrase", "send_clip"); word.text("phrase", 80)
                        if (word.has("send_clip") && word.opt("send_clip") !is Boolean)
                            throw ErrorCatalog.error("invalid_parameter", "send_clip must be boolean.")
                    }
                }
                "updates.offers" -> { p.only("enabled"); if (p.opt("enabled") !is Boolean) throw ErrorCatalog.error("invalid_parameter", "enabled is required.") }
                "tour.start" -> { p.only("kinds", "interval_s"); val k = p.strings("kinds", 8); if (k.isEmpty() || k.any { it !in TourKinds.all }) throw ErrorCatalog.error("invalid_parameter", "Choose tour topics.")
                    // The interval must be one of TourKinds.intervals.
                    if (p.whole("interval_s", 60, 30, 300) !in TourKinds.intervals) throw ErrorCatalog.error("invalid_parameter", "Use a supported tour interval.") }
                "callback.configure" -> { p.only("url", "remove"); boolean("remove"); if (!p.optBoolean("remove", false)) p.text("url", 2048) }
                "remote.configure" -> { p.only("enabled", "dog_photo"); boolean("enabled"); boolean("dog_photo") }
                "delivery.subscribe" -> { p.only("destination"); p.text("destination", 128) }
                "resource.download", "resource.check", "resource.delete" -> {
                    p.only("resource", "language")
                    if (p.has("language")) {
                        val language = p.text("language", 40)
                        // Accepts tags such as "en" or "en-US"; a single letter such as "e" fails.
                        if (!Regex("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*").matches(language))
                            throw ErrorCatalog.error("invalid_parameter", "Use a language tag such as en-US.")
                    }
                    // The resource id and the verb after the dot, such as "check", are checked
                    // together by ResourceDownloads.
                    ResourceDownloads.validate(p.text("resource", 80), o.substringAfter('.'))
                }
                else -> throw ErrorCatalog.error("invalid_parameter", "Unknown owner action.")
            }
        }
    }
}
