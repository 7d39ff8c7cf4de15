package cc.sylatro.app.remoteview

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.StatFs
import android.util.Base64
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.dog.DogStatus
import cc.sylatro.app.feedback.FeedbackUploader
import cc.sylatro.app.lancamera.LanNetwork
import cc.sylatro.app.lancamera.PortalCameraFeatures
import cc.sylatro.app.listen.WakeListener
import cc.sylatro.app.log.LogQuery
import cc.sylatro.app.outbound.Outbound
import cc.sylatro.app.update.UpdateLogic
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relays selected events and pet-monitor state to the user's linked account page.
 *
 *  * **Opt-in.** Nothing is sent unless the user turned it on; the default is off.
 *
 *  * **Only the agent-output lane.** Log events are limited to [RemoteViewLines.KINDS].
 *
 * To link, the phone asks the relay for a one-time code and the user finishes on the page.
 * The user sees the linked email and can unlink in one tap.
 */
class RemoteView(private val app: BridgeApp) {

    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the log follower, the phase
     * collector or the heartbeat.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var linkPolling: Job? = null
    /** The account actually linked, if any. [enabled] is only the user's sending preference. */
    private val _linked = MutableStateFlow(prefs.getString(KEY_LINKED, null))

    /** `null` unless the server reports a linked account. */
    val linked: StateFlow<String?> = _linked

    /** The user's sending switch. Off by default. Assigning it is [setEnabled]. */
    var enabled: Boolean get() = prefs.getBoolean(KEY_ON, false)
        @JvmName("assignEnabled") set(value) = setEnabled(value)

    /** Whether the relay is configured. Without it there is nowhere to send. */
    val configured: Boolean get() = FeedbackUploader.configured

    /** The account the pet-monitor portal belongs to; the email is stored trimmed and lowercased. */
    val portalEmail: String? get() = prefs.getString(DOG_PORTAL_EMAIL, null)
    val portalAlias: String? get() = prefs.getString(DOG_PORTAL_ALIAS, null)

    fun setDogPortal(email: String, alias: String) {
        val normalized = email.trim().lowercase()
        val switched = portalEmail != null && !portalEmail.equals(email.trim(), true)
        // A new portal account with the backend on ends the old consent: server deletion is
        // queued, consent restarts now and local backend history is cleared. Only the email is
        // compared, trimmed and case-insensitively, so a change of letter case alone is not a
        // switch.
        if (switched && dogBackend) { dogServerReady = false; AppletCalls.cancelDog(); prefs.edit().putBoolean(DOG_PENDING, true).putLong(DOG_SINCE, System.currentTimeMillis()).commit(); app.dog.resetBackendHistory() }
        prefs.edit().putString(DOG_PORTAL_EMAIL, normalized).putString(DOG_PORTAL_ALIAS, alias).commit()
        dogServerReady = false
        if (switched) scope.launch { syncDogBackend() }
    }

    /** Whether a pet-monitor storage mode has ever been deliberately chosen. */
    val dogBackendChosen: Boolean get() = prefs.getBoolean(DOG_CHOSEN, false)
    var dogBackend: Boolean get() = prefs.getBoolean(DOG_BACKEND, false)
        @JvmName("assignDogBackend") set(value) = setDogBackend(value)
    /**
     * Long.MAX_VALUE before any consent, so filters like "at >= dogSince" exclude everything.
     */
    val dogSince: Long get() = prefs.getLong(DOG_SINCE, Long.MAX_VALUE)
    val dogPendingDelete: Boolean get() = prefs.getBoolean(DOG_PENDING, false)
    private val _backendStatus = MutableStateFlow("")
    val backendStatus: StateFlow<String> = _backendStatus

    fun setDogBackend(on: Boolean) {
        // Recorded before the early return, so even a call that changes nothing counts as a
        // deliberate choice.
        prefs.edit().putBoolean(DOG_CHOSEN, true).commit()
        if (on == dogBackend) return
        if (on) {
            // Re-enabling is refused until the previous server deletion has completed.
            if (dogPendingDelete) { _backendStatus.value = "Finish deleting the previous backend before enabling it again."; return }
            // A fresh consent starts with no web pause and no remembered control generation or
            // revision.
            prefs.edit().remove(DOG_WEB_PAUSED).remove(DOG_CONTROL_GENERATION).remove(DOG_CONTROL_REVISION).putBoolean(DOG_BACKEND, true).putLong(DOG_SINCE, System.currentTimeMillis()).commit()
            app.dog.resetBackendHistory(); dogServerReady = false; photoSentFrameAt = 0; dogSentRunning = null
            _backendStatus.value = "Link your Google account to start the personal backend."
        } else {
            prefs.edit().putBoolean(DOG_BACKEND, false).putBoolean(DOG_PENDING, true).commit()
            dogServerReady = false; AppletCalls.cancelDog(); app.dog.stop(); _backendStatus.value = "Device only. Server deletion pending; will retry when online."
        }
        scope.launch { syncDogBackend() }
    }

    /** Whether the web portal has paused the pet monitor. */
    val dogPaused: Boolean get() = dogBackend && prefs.getBoolean(DOG_WEB_PAUSED, false)

    /** Applies the web portal's pause setting if it is newer than the last one applied. */
    @Synchronized private fun applyDogControl(c: JSONObject, consent: Long) {
        // A control that came back on a request sent under an older consent is ignored, so a reply
        // to an earlier pairing cannot pause or resume the current one.
        if (!dogBackend || dogSince != consent || !c.has("paused")) return
        val generation = c.optString("generation")
        val revision = c.optLong("revision")
        if (generation.isEmpty()) return
        val oldGeneration = prefs.getString(DOG_CONTROL_GENERATION, null)
        val oldRevision = prefs.getLong(DOG_CONTROL_REVISION, 0)
        if (!RemoteViewDog.newControl(generation, revision, oldGeneration, oldRevision)) return
        val paused = c.optBoolean("paused")
        prefs.edit().putBoolean(DOG_WEB_PAUSED, paused).putString(DOG_CONTROL_GENERATION, generation).putLong(DOG_CONTROL_REVISION, revision).commit()
        // Revision 0 is recorded as the baseline but neither stops nor starts the monitor.
        if (revision == 0L) return
        if (paused) { app.dog.stop("Paused from your web portal.", "portal_paused"); AppletCalls.cancelDog() } else app.dog.start()
        app.log.system("audit", "setting", if (paused) "You paused Pet monitor from the web portal" else "You resumed Pet monitor from the web portal")
    }

    /** Runs a web portal capture request once, if it is fresh, unexpired and photos are allowed. */
    @Synchronized private fun applyCapture(c: JSONObject?, consent: Long) {
        if (c == null || !dogBackend || dogPaused || !dogPhoto || dogSince != consent) return
        val id = c.optString("id")
        // A capture runs at most once. Its id must differ from the last one and its created_at
        // must be strictly later than the last handled capture.
        if (id.isEmpty() || id == prefs.getString(DOG_CAPTURE_ID, null) || c.optLong("created_at") <= prefs.getLong(DOG_CAPTURE_AT, 0)) return
        if (c.optLong("expires_at") <= System.currentTimeMillis()) return
        // Marked as handled before it runs, so a failed or repeated reply cannot trigger the same
        // capture again.
        prefs.edit().putString(DOG_CAPTURE_ID, id).putLong(DOG_CAPTURE_AT, c.optLong("created_at")).commit()
        scope.launch { handleCapture(c, consent, id) }
    }

    /**
     * The server has already deleted the portal, so no deletion stays pending. Local history and
     * the account link are left as they are.
     */
    private fun webPortalDeleted() { prefs.edit().putBoolean(DOG_BACKEND, false).putBoolean(DOG_CHOSEN, true).putBoolean(DOG_PENDING, false).commit(); dogServerReady = false; AppletCalls.cancelDog(); app.dog.stop(); _backendStatus.value = "Web portal deleted. Local history and your account connection are kept." }

    private suspend fun syncDogBackend() = dogLock.withLock { try {
        if (dogPendingDelete) {
            call("/v1/watch/applets/backend", JSONObject().put("applet", "dog").put("enabled", false))
            // Reached only if the call returned, because call throws on any failure. A failed
            // delete therefore stays pending and the heartbeat retries it.
            prefs.edit().putBoolean(DOG_PENDING, false).commit(); _backendStatus.value = "Device only. Server history and viewer access deleted."
        }
        if (dogBackend && portalEmail != null && !portalEmail.equals(_linked.value, true)) {
            _backendStatus.value = "Link the portal account $portalEmail before uploading this applet."
        } else if (dogBackend && _linked.value != null && !dogServerReady) {
            // The relay may report a later enabled_at than the local consent. If so, that time is
            // adopted and history is reset, so nothing from before the server's consent is
            // uploaded. For example, a local since of 1000 and enabled_at of 1500 gives 1500. A
            // missing enabled_at falls back to dogSince and changes nothing.
            call("/v1/watch/applets/backend", JSONObject().put("applet", "dog").put("enabled", true).put("since", dogSince)).optLong("enabled_at", dogSince).takeIf { it > dogSince }?.let { serverSince -> prefs.edit().putLong(DOG_SINCE, serverSince).commit(); app.dog.resetBackendHistory() }
            // Checked again because the user may have turned the backend off while the call was in
            // flight.
            if (dogBackend) { dogServerReady = true; _backendStatus.value = "Personal backend active for Pet monitor on this device." }
        }
    } catch (e: Exception) { if (dogBackend || dogPendingDelete) _backendStatus.value = if (dogPendingDelete) "Device only. Server deletion pending; will retry when online." else "Backend not ready: ${e.message ?: "Try again when online."}" } }
    /** Whether the server has accepted the current pet-monitor consent. */
    @Volatile private var dogServerReady = false
    /** When the last pet-state push was accepted. */
    @Volatile private var dogSentAt = 0L
    /** Running state last accepted by the relay, or null before the first push. */
    @Volatile private var dogSentRunning: Boolean? = null
    /** When the last photo was sent, and the frame it came from. */
    @Volatile private var photoSentAt = 0L
    @Volatile private var photoSentFrameAt = 0L
    /** When the last full status went out. */
    @Volatile private var lastStatusAt = 0L
    /** Serializes backend sync and pet pushes so an older snapshot cannot overwrite a newer one. */
    private val dogLock = Mutex()

    /** Starts following the log, the pet-monitor state and the periodic heartbeat. */
    fun start() {
        // The link-code expiry is persisted, so an unexpired code is followed again after a
        // restart.
        setLiveLinkFromStored(prefs.getLong(KEY_LINK_EXPIRES_AT, 0))
        scope.launch { app.log.latestId.collect { if (enabled) runCatching { push(false) } } }
        // The detection transition is local and does not depend on the log advancing. Without this
        // dedicated phase collector, the recipient is notified only by the next 30-second heartbeat.
        scope.launch { app.dog.state.combine(_linked) { s, l -> s.running to (enabled && l != null) }.collectLatest { (r, link) -> try { if (link && (r != dogSentRunning || (app.dog.backendTracker.day(System.currentTimeMillis())?.detectionEvents ?: 0) <= 1)) pushDog(false) } catch (e: Exception) { app.log.error("remote-view", "Pet phase push failed", cause = e) } } }
        // Each pet status, paired with the linked account, is published once due (see [onStatus]).
        scope.launch { app.dog.state.combine(_linked) { s, l -> s to l }.collectLatest { onStatus(it) } }
        scope.launch {
            // Each step retries on its own; one failing does not skip the others.
            while (true) {
                if (enabled || dogBackend) {
                    runCatching { push(true) }
                    syncDogBackend()
                    runCatching { pushDog(false) }
                } else if (dogPendingDelete) syncDogBackend()
                else if (prefs.getBoolean(KEY_PENDING_UNLINK, false)) runCatching { unlinkNow() }
                // 30 seconds while the backend is on, otherwise HEARTBEAT_MS, five minutes.
                delay(if (dogBackend) 30_000L else HEARTBEAT_MS)
            }
        }
    }

    // Handles a dog status paired with the remote agent, if any: syncs the backend,
    // waits out the heartbeat interval when a send isn't due yet, then publishes.
    private suspend fun onStatus(
        event: Pair<DogStatus, String?>,
    ) {
        val (status, remoteAgent) = event
        if (!dogBackend || remoteAgent == null) return
        syncDogBackend()
        val now = System.currentTimeMillis()
        // Due on the first status, a running flip, or once EVERY_MS has elapsed; otherwise the send is
        // deferred instead of dropped.
        if (!RemoteViewDog.due(status.running, dogSentRunning, dogSentAt, now)) {
            // Time left in the interval, e.g. sent at 10_000 and now 25_000 gives 15_000 ms.
            val wait = dogSentAt + RemoteViewDog.EVERY_MS - now
            if (wait > 0) delay(wait)
        }
        scope.launch { requestDogPublish() }
    }

    /** Publishes the pet-monitor summary now; a failed push waits for the next heartbeat. */
    private suspend fun requestDogPublish() { runCatching { pushDog(true) } }

    /** Tries the pending server deletion of the pet-monitor backend again. */
    suspend fun retryPendingDelete() = withContext(Dispatchers.IO) { syncDogBackend() }

    /**
     * Answers a web portal photo request with the monitor's latest frame of this consent, shrunk
     * like any portal photo, or says there is none. Nothing is sent once consent or the photo
     * switch changed.
     */
    private suspend fun handleCapture(c: JSONObject, consent: Long, id: String) = dogLock.withLock {
        if (!dogBackend || dogPaused || !dogPhoto || dogSince != consent) return@withLock
        val state = app.dog.state.value
        val body = JSONObject().put("capture_id", id).put("capture_created_at", c.optLong("created_at"))
        val photo = state.frame?.takeIf { state.frameAt >= consent }?.let { small(it) }
        if (photo != null) body.put("photo", Base64.encodeToString(photo, Base64.NO_WRAP)).put("photo_at", state.frameAt)
        else body.put("capture_error", "no_photo")
        try {
            call("/v1/watch/dog", body)
            if (photo != null) { photoSentAt = System.currentTimeMillis(); photoSentFrameAt = state.frameAt }
        } catch (e: Exception) {
            app.log.error("remote-view", "Portal photo request failed", cause = e)
        }
    }

    /** Follows a live link code until the linked account shows up or the code expires. */
    private suspend fun pollLink(expiresAt: Long) = RemoteViewLink.awaitClaim(
        expiresAt,
        eligible = { enabled || dogBackend },
        refresh = { runCatching { refresh() }; portalAccountLinked() },
    )

    /**
     * Turns sending on or off.
     *
     * Turning it off unpairs, not merely stops: the pet-monitor backend is switched off, the
     * linked account is forgotten, and the relay is asked to drop this phone's pairing.
     *
     * Turning it on pairs not at all. It only authorises sending to a link the user completes
     * separately with a one-time code.
     */
    fun setEnabled(on: Boolean) {
        if (on) {
            // Start from here, not from zero. Zero would replay the whole local history to the
            // server the first time this is switched on.
            prefs.edit().putBoolean(KEY_ON, true)
                .putLong(KEY_LAST_SEQ, app.log.latestId.value)
                .putBoolean(KEY_PENDING_UNLINK, false).apply()
            scope.launch { runCatching { push(true) } }
        } else {
            // Turning this off also turns off the pet-monitor backend and severs the server pairing.
            setDogBackend(false)
            prefs.edit().putBoolean(KEY_ON, false).remove(KEY_LINKED)
                .putBoolean(KEY_PENDING_UNLINK, true).apply()
            _linked.value = null; dogSentRunning = null; photoSentFrameAt = 0
            scope.launch { runCatching { unlinkNow() } }
        }
    }

    var dogPhoto: Boolean get() = prefs.getBoolean(PREF_DOG_PHOTO, true)
        @JvmName("assignDogPhoto") set(value) = setDogPhoto(value)
    /**
     * Turning photos on clears the last sent frame, so the current frame can be sent again.
     */
    fun setDogPhoto(on: Boolean) { prefs.edit().putBoolean(PREF_DOG_PHOTO, on).apply(); if (on) photoSentFrameAt = 0; scope.launch { runCatching { pushDog(true) } } }

    /** Sends the pet-monitor summary to the linked personal backend, one push at a time.
     *  Unless forced, it only goes out when [RemoteViewDog.due] says so. */
    private suspend fun pushDog(force: Boolean = false) = dogLock.withLock {
        // Nothing is sent unless the backend is on and ready and the linked account matches the
        // portal account, when one is set.
        if (!dogBackend || !dogServerReady || !configured || _linked.value == null || (portalEmail != null && !portalEmail.equals(_linked.value, true))) return@withLock
        val state = app.dog.state.value
        val tracker = app.dog.backendTracker.day(System.currentTimeMillis())
        // Nothing to report until the monitor has run, a photo exists, or a state has already been
        // pushed.
        if (!state.running && state.startedAt == 0L && (tracker?.photos ?: 0) == 0 && dogSentRunning == null) return@withLock
        val now = System.currentTimeMillis()
        if (!force && !RemoteViewDog.due(state.running, dogSentRunning, dogSentAt, now)) return@withLock
        val photoAllowed = dogPhoto
        // Only readings from the current consent are sent.
        val activity = app.dog.backendTracker.recent().filter { it.at >= dogSince }
        if (RemoteViewDog.awaitingReading(state, activity, dogSince, photoAllowed)) return@withLock
        val summary = JSONObject().put("dog", RemoteViewDog.summary(state.copy(startedAt = maxOf(state.startedAt, dogSince)), tracker, activity, photoAllowed)).put("timezone", TimeZone.getDefault().id)
        // A photo goes only with the user's consent, for a frame with a matching reading, and at
        // most every 30 seconds.
        val jpeg = state.frame
        if (photoAllowed && jpeg != null && state.frameAt >= dogSince && activity.any { it.at == state.frameAt } && state.frameAt != photoSentFrameAt && now - photoSentAt >= RemoteViewDog.PHOTO_EVERY_MS) small(jpeg)?.let { summary.put("photo", Base64.encodeToString(it, Base64.NO_WRAP)).put("photo_at", state.frameAt) }
        activity.lastOrNull { it.at == state.frameAt }?.let { summary.put("reading", RemoteViewDog.reading(it)).put("camera", it.camera) }
        // Sent state is recorded only when the relay answers linked. dogBackend is checked again
        // right before the call.
        if (dogBackend && call("/v1/watch/dog", summary).optBoolean("linked")) { dogSentAt = now; dogSentRunning = state.running; if (summary.has("photo")) { photoSentAt = now; photoSentFrameAt = state.frameAt } }
    }
    /** Shrinks a frame to at most 640 px and 100 KiB, or returns null if it cannot. */
    private fun small(jpeg: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        val sourceSide = maxOf(bounds.outWidth, bounds.outHeight)
        // A failed bounds decode reports a width and height of -1, so undecodable data returns
        // null.
        if (sourceSide <= 0) return null
        // A frame already within both limits is passed through unchanged, not re-encoded.
        if (jpeg.size <= RemoteViewDog.PHOTO_BYTES && sourceSide <= RemoteViewDog.PHOTO_EDGE) return jpeg
        var bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        // The longer side is scaled to 640 px. For example, 1920×1080 becomes 640×360.
        if (sourceSide > RemoteViewDog.PHOTO_EDGE) { val factor = RemoteViewDog.PHOTO_EDGE.toFloat() / sourceSide; bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * factor).toInt().coerceAtLeast(1), (bitmap.height * factor).toInt().coerceAtLeast(1), true) }
        // Qualities are tried from highest to lowest, and the first result within 100 KiB is used.
        intArrayOf(70, 55, 40, 25).forEach { quality -> ByteArrayOutputStream().also { output -> bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output); if (output.size() <= RemoteViewDog.PHOTO_BYTES) return output.toByteArray() } }
        return null
    }

    /** What [linkCode] returns: the one-time code, the page address that opens it, and when it
     *  expires. */
    data class Code(val code: String, val url: String, val expiresAt: Long)

    /**
     * Asks the relay for a one-time link code, then follows the link until the code expires.
     */
    suspend fun linkCode(): Code = withContext(Dispatchers.IO) {
        val body = JSONObject().put("phone_name", phoneName()).put("device_type", deviceType())
        if (dogBackend) {
            // The portal email and alias are sent only while the backend is on.
            portalEmail?.let { body.put("email", it) }; portalAlias?.let { body.put("user_alias", it) }
        }
        val response = call("/v1/watch/link-code", body)
        val code = Code(
            code = response.getString("code"),
            // Fall back to the page with the code when the relay sends no address.
            url = response.optString("url", "$PAGE?code=${response.getString("code")}"),
            expiresAt = response.optLong("expires_at")
        )
        prefs.edit().putLong(KEY_LINK_EXPIRES_AT, code.expiresAt).commit()
        setLiveLinkFromStored(code.expiresAt)
        code
    }

    /** Whether an account is linked and, with the pet-monitor backend on, it is the portal's account. */
    private fun portalAccountLinked(): Boolean {
        val linked = _linked.value ?: return false
        return !dogBackend || portalEmail == null
            || portalEmail.equals(linked, true)
    }

    @Synchronized
    private fun setLiveLinkFromStored(expiresAt: Long) {
        // Only one poll follows the newest code. An expired code leaves none running.
        linkPolling?.cancel()
        // Nothing to follow once the code has expired.
        if (expiresAt <= System.currentTimeMillis()) return
        linkPolling = scope.launch { pollLink(expiresAt) }
    }

    /**
     * Re-asks the relay who, if anyone, this phone is linked to, and syncs the pet-monitor
     * backend.
     */
    suspend fun refresh(): String? = withContext(Dispatchers.IO) { push(true); syncDogBackend(); _linked.value }

    private suspend fun push(force: Boolean) = lock.withLock {
        if (!enabled && !dogBackend) return@withLock
        if (!configured) return@withLock

        // A full status goes out when forced or when the last one is older than a minute.
        var publishStatus = force || System.currentTimeMillis() - lastStatusAt > STATUS_EVERY_MS
        while (true) {
            // linkedBefore means the phone was already linked before this request. An unlinked phone
            // sends only an empty events batch, with no status or inventory.
            val linkedBefore = _linked.value != null
            var last = prefs.getLong(KEY_LAST_SEQ, 0)

            val entries = if (enabled && linkedBefore) app.log.query(
                LogQuery(sinceId = last, kinds = RemoteViewLines.KINDS.toList(), limit = BATCH, ascending = true)
            ) else emptyList()
            val lines = JSONArray()
            entries.forEach { entry ->
                if (linkedBefore) RemoteViewLines.line(
                    entry,
                    entry.agentId?.let { app.agents.get(it) }?.name
                )?.let { lines.put(it) }
            }
            // Linked, with nothing renderable and no status due: the cursor still moves past
            // entries that rendered to nothing, and no request is made.
            if (linkedBefore && lines.length() == 0 && !publishStatus) { if (entries.isNotEmpty()) prefs.edit().putLong(KEY_LAST_SEQ, entries.last().id).apply(); break }

            val pushBody = JSONObject().put("events", lines)
            if (enabled && linkedBefore && publishStatus) pushBody.put("status", snapshot())
            if (linkedBefore && publishStatus) pushBody.put("device_inventory", deviceInventory())
            // Captured before the request so that a deletion reported in the reply only affects
            // the consent that was active when it was sent.
            val consentAtSend = dogSince
            val response = call("/v1/watch/events", pushBody)
            // A portal deletion only counts for the consent that was active when the request went out.
            if (response.optBoolean("dog_portal_deleted") && dogBackend && dogSince == consentAtSend && response.optLong("dog_portal_deleted_at") >= dogSince) webPortalDeleted()
            if (linkedBefore && publishStatus) { lastStatusAt = System.currentTimeMillis(); publishStatus = false }
            val linked = if (response.optBoolean("linked")) response.optString("email").ifEmpty { "your Google account" } else null
            // Any change of linked account, including a different email, invalidates server
            // readiness. With the backend on it also restarts consent at now and clears backend
            // history.
            if (linked != _linked.value) { dogServerReady = false; if (dogBackend) { prefs.edit().putLong(DOG_SINCE, System.currentTimeMillis()).commit(); app.dog.resetBackendHistory() }; prefs.edit().putString(KEY_LINKED, linked).apply(); _linked.value = linked }
            // While unlinked, the cursor jumps to the newest log id, so events from before linking
            // are never sent. For example, with the latest id at 500, sending after linking starts
            // at 501.
            if (entries.isNotEmpty()) last = entries.last().id else if (linked == null) last = app.log.latestId.value
            prefs.edit().putLong(KEY_LAST_SEQ, last).apply()
            if (linked == null) break
            // Newly linked: go again with the events and a full status.
            if (!linkedBefore) { publishStatus = true; continue }
            // A full batch means more may be waiting. For example, 250 pending events go out as
            // 100, 100 and 50.
            if (entries.size < BATCH) break
        }
    }

    /** Asks the relay to forget this phone's pairing, then forgets it locally. */
    private fun unlinkNow() {
        if (!configured) return
        call("/v1/watch/unlink", null)
        prefs.edit().putBoolean(KEY_PENDING_UNLINK, false).apply()
    }

    /** The current state of capabilities, listening, device, connections, services and applets. */
    fun snapshot(): JSONObject {
        val caps = JSONObject()
        app.registry.caps().forEach {
            caps.put(it.id, RemoteViewLines.capState(it.enabled, it.ready))
        }
        val listening = JSONArray()
        val wakeRunning = when (app.wake.state.value) {
            is WakeListener.State.Listening,
            is WakeListener.State.Hearing -> true
            else -> false
        }
        if (wakeRunning && app.wake.running?.words?.isNotEmpty() == true) listening.put("voicerec")
        if (wakeRunning && app.wake.running?.sound != null) listening.put("sounds")

        // Which phone, and how much memory and storage it has.
        val memory = ActivityManager.MemoryInfo()
        app.getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
        val device = JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("android", Build.VERSION.RELEASE)
            .put("api_level", Build.VERSION.SDK_INT)
            .put("ram_mb", memory.totalMem / (1024 * 1024))
            .put("storage_mb", StatFs(app.filesDir.path).totalBytes / (1024 * 1024))

        // Tailnet, ADB and relay are reported separately, so "the phone is offline" and "the
        // relay dropped" can be told apart.
        val relay = BridgeService.running?.relay
        val connections = JSONObject()
            .put("tailscale", if (BridgeService.tailscaleAddresses().isEmpty()) "disconnected" else "connected")
            .put("adb", if (app.adb.connected) "connected" else "disconnected")
            .put("relay", if (relay?.status == "Connected") "connected" else "disconnected")

        // Services that make external calls are off while external calls are paused.
        val feedback = FeedbackUploader.configured
        // This shadows the sending switch. Here it means external calls are not paused.
        val enabled = !app.settings.externalCallsPaused
        val externalServices = JSONObject()
            .put("jev", if (feedback && enabled) "ready" else "off")
            .put("clef", if (feedback && enabled) "ready" else "off")
            .put("weather", if (enabled) caps.optString("weather", "unknown") else "off")
        val now = System.currentTimeMillis()
        val agents = app.agents.all()
        // At most 20 agents are listed in detail, while "agents" below lists every name.
        val agentStatus = JSONArray(agents.take(20).map { agent -> JSONObject()
            .put("name", agent.name).put("last_used_at", agent.lastUsedAt).put("paused", agent.paused) })
        val dogStatus = app.dog.state.value
        val applets = JSONArray().put(JSONObject().put("id", "dog").put("name", "Pet monitor").put("kind", "dog")
            .put("running", dogStatus.running).put("sensors", JSONArray(listOf("camera")))
            .put("actions", JSONArray(listOf("pet_observation"))).put("last_at", dogStatus.frameAt).put("last_action", "camera_capture"))
        // The current tour, if any.
        app.tours.current()?.let { tour -> applets.put(JSONObject()
            .put("id", "tour-${tour.id}").put("name", "City tour").put("kind", "tour")
            .put("running", !tour.paused).put("sensors", JSONArray(listOf("location", "camera")))
            .put("actions", JSONArray(listOf("tour_update"))).put("last_at", tour.lastTickAt)
            .put("last_action", "tour_update")) }
        val watches = agents.flatMap { app.watches.list(it.id) }
            .filter { it.expiresAt > now }
        // Expired watches are dropped first, then at most 48 are listed.
        watches.take(48).forEach { w -> applets.put(JSONObject().put("id", "watch-${w.id}")
            .put("name", w.spec.label).put("kind", "watch")
            .put("running", !w.userPaused && w.pausedUntil <= now).put("sensors", JSONArray(w.spec.data))
            .put("actions", JSONArray(listOf("watch_check"))).put("last_at", w.lastCheckAt)
            .put("last_action", "watch_check")) }
        return JSONObject()
            .put("caps", caps)
            .put("listening", listening)
            .put("agents", JSONArray(agents.map { it.name }))
            .put("app_version", appVersion(app))
            .put("device", device)
            .put("connections", connections)
            .put("services", externalServices)
            .put("agent_status", agentStatus)
            .put("applets", applets)
    }

    private fun deviceInventory(): JSONArray {
        val state = app.dog.state.value
        return JSONArray(app.lanCameras.all().map { camera ->
            val allowed = app.appDevices.allows("dog_monitor", camera.id)
            val active = state.running && (camera.id in state.cameras ||
                app.dog.feeding.holdingCamera() == camera.id)
            // null when LAN cameras are off. Otherwise a TCP connect to port 554 with a 1.5 s
            // timeout, where any failure reports false. Cameras are probed one after another.
            val online = if (!app.settings.isOn("lan_camera")) null else runCatching {
                LanNetwork.sockets(app, camera.host).createSocket().use {
                    it.connect(InetSocketAddress(camera.host, 554), 1_500) }
                true
            }.getOrDefault(false)
            JSONObject().put("id", camera.id).put("type", "camera").put("name", camera.name)
                .put("model", camera.model ?: JSONObject.NULL)
                .put("verified_at", camera.verifiedAt ?: JSONObject.NULL)
                .put("online", online ?: JSONObject.NULL)
                .put("connection_checked_at", System.currentTimeMillis())
                .put("features", PortalCameraFeatures.json(camera,
                    app.settings.isOn("lan_camera"), app.settings.isOn("lan_camera_audio"),
                    app.settings.isOn("lan_camera_speaker")))
                .put("features_checked_at", camera.capabilityReport?.optLong("checked_at")
                    ?.takeIf { it > 0 } ?: JSONObject.NULL)
                .put("state", when {
                    // needs_attention only while the camera is in use and the error is one of
                    // these codes.
                    active && state.errorCode in setOf("camera", "camera_busy", "device_access_removed") -> "needs_attention"
                    active -> "in_use"
                    else -> "idle"
                })
                .put("applets", JSONArray(if (allowed && dogBackend) listOf("dog") else emptyList()))
                .put("apps", JSONArray(if (allowed && dogBackend) listOf("dog") else emptyList()))
        })
    }

    /** Hardware class the page shows instead of making the user derive it from the model number. */
    internal fun deviceType(): String {
        val model = Build.MODEL.lowercase()
        // Matches a lowercased model starting with "sm-x" or "sm-t" followed by a digit.
        val tabletModel = model.contains(Regex("^sm-[xt]\\d")) ||
            model.contains("tablet") || model.contains(" tab")
        val tabletFeature = app.packageManager.hasSystemFeature("com.sec.feature.tablet")
        val smallestWidth = app.resources.configuration.smallestScreenWidthDp
        // A smallest width of 600 dp or more counts as a tablet even without a model or feature
        // match.
        return if (tabletModel || tabletFeature || smallestWidth >= 600) "tablet" else "phone"
    }

    /** A name a person recognises, with the hardware class. Known Samsung tablet model numbers
     *  are shown by their marketing names. */
    fun deviceLabel(): String {
        val model = Build.MODEL.uppercase()
        // Matched by prefix, so "SM-X130" maps to the "SM-X13" entry.
        val marketingName = mapOf(
            "SM-X13" to "Galaxy Tab A11", "SM-X23" to "Galaxy Tab A11+",
            "SM-X11" to "Galaxy Tab A9", "SM-X21" to "Galaxy Tab A9+",
        ).entries.firstOrNull { model.startsWith(it.key) }?.value
        val brand = marketingName?.let { "Samsung $it" } ?: phoneName()
        return "$brand · ${deviceType().replaceFirstChar { it.uppercase() }}"
    }

    private fun phoneName(): String =
        listOf(Build.MANUFACTURER.replaceFirstChar { it.uppercase() }, Build.MODEL)
            .distinct().joinToString(" ").take(60)

    private fun call(path: String, body: JSONObject?): JSONObject {
        // The request runs as the phone's own outbound call.
        return Outbound.on(Outbound.Actor.PHONE) {
            // Taken before sending so that deletion and control replies are applied only to the
            // consent in force when this request left.
            val startSince = dogSince
            // The body is copied through its string form, so the fields added below never change
            // the caller's object.
            val sent = body?.let { JSONObject(it.toString()) }; val capabilityHeaders = dogBackend && path in setOf("/v1/watch/events", "/v1/watch/dog")
            // Pet-monitor requests report the supported portal features and the last control applied.
            if (capabilityHeaders && sent != null) sent.put("dog_capture_version", 2).put("dog_capture_supported", true).put("dog_control_supported", true).put("dog_control_ack", JSONObject().put("generation", prefs.getString(DOG_CONTROL_GENERATION, "")).put("revision", prefs.getLong(DOG_CONTROL_REVISION, 0)))
            val sentBytes = sent?.toString().orEmpty().toByteArray()
            val target = ("https://relay.example".trimEnd('/') + path).toHttpUrl()
            val signed = FeedbackUploader.auth(app, "POST", target, sentBytes, register = true)
                ?: throw Failed("This phone has no Sylatro install key yet.")
            val installId = signed["X-Sylatro-Install"]
            // A signed request without an install key starting with "bgi_" is refused locally and
            // never sent.
            if (installId == null || !installId.startsWith("bgi_")) {
                throw Failed("This phone hasn't registered its install key with Sylatro yet. Try again in a minute.")
            }
            val request = Request.Builder().url(target).apply {
                signed.forEach { (name, value) -> header(name, value) }
                header("User-Agent", UpdateLogic.userAgent(appVersion(app), Build.VERSION.RELEASE))
            }.post(sentBytes.toRequestBody(JSON)).build()
            AppletCalls.execute(app, if (path == "/v1/watch/dog") "dog" else null, FeedbackUploader.client.newCall(request)).use { response ->
                val text = response.body?.string().orEmpty()
                // Throwing here means callers never reach the state they persist after a
                // successful call.
                if (!response.isSuccessful) {
                    FeedbackUploader.onSignedRefusal(app, response.code, text)
                    val refusal = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
                    // A portal deletion only counts for the consent that was active when the request went out.
                    if (refusal.optString("error") == "portal_deleted" && dogSince == startSince) webPortalDeleted()
                    throw Failed(refusal.optString("message").ifEmpty { "The Sylatro server said HTTP ${response.code}." })
                }
                // A success body that is not JSON is treated as an empty object. Any dog_control
                // it carries is applied under the consent captured at send time.
                val result = runCatching { JSONObject(text) }.getOrDefault(JSONObject()); result.optJSONObject("dog_control")?.also { applyDogControl(it, startSince); applyCapture(it.optJSONObject("capture"), startSince) }; result
            }
        }
    }

    class Failed(message: String) : Exception(message)

    companion object {
        const val PREFS = "remote_view"

        /** Where a person finishes linking. */
        const val PAGE = "https://portal.example/myapps"

        /** Events per request. */
        private const val BATCH = 100

        /** The user's sending switch. */
        const val PREF_ON = "on"

        /** Per-device image preference for pet-monitor observations; defaults on. */
        const val PREF_DOG_PHOTO = "dog_photo"
        private const val DOG_CHOSEN = "backend_dog_chosen"
        private const val DOG_BACKEND = "backend_dog"; private const val DOG_SINCE = "backend_dog_since"; private const val DOG_PENDING = "backend_dog_delete"; private const val DOG_PORTAL_EMAIL = "dog_portal_email"; private const val DOG_PORTAL_ALIAS = "dog_portal_alias"; private const val DOG_WEB_PAUSED = "dog_web_paused"; private const val DOG_CONTROL_GENERATION = "dog_control_generation"; private const val DOG_CONTROL_REVISION = "dog_control_revision"
        private const val DOG_CAPTURE_ID = "last_capture_id"
        private const val DOG_CAPTURE_AT = "last_capture_at"
        private const val KEY_LAST_SEQ = "last_seq"
        private const val KEY_LINKED = "linked_email"
        private const val KEY_LINK_EXPIRES_AT = "link_expires_at"
        private const val KEY_PENDING_UNLINK = "pending_unlink"
        /**
         * Shares the key with PREF_ON, so code reading PREF_ON sees this switch.
         */
        private const val KEY_ON = PREF_ON
        /** Heartbeat interval while the pet-monitor backend is off, and the minimum age of a
         *  status before an unforced push sends a new one. */
        private const val HEARTBEAT_MS = 300_000L; private const val STATUS_EVERY_MS = 60_000L

        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
