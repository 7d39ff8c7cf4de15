package cc.sylatro.app.tour

import android.location.Location
import android.net.Uri
import android.os.BatteryManager
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.Compass
import cc.sylatro.app.capability.Gallery
import cc.sylatro.app.capability.LocationReader
import cc.sylatro.app.capability.isoAt
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The city-tour session.
 *
 * A tour lets an agent accompany the wearer without being in the loop: on a fixed interval it
 * pushes a context scan through the interaction mailbox (`tour.tick`), the agent speaks when it
 * has something to say via /v1/speaker/say, and the wearer can type to it or shoot photos to it
 * on demand. The location fix asked for on each tick is not a high-accuracy one.
 *
 * Exactly one tour runs at a time. It rides the interaction layer: `tour.started` on the
 * mailbox, then ticks, questions and photos. Stopping clears the tour's location-bearing events
 * from the mailbox.
 */
class TourManager(private val app: BridgeApp) {

    private val tour = TourState()

    val state: StateFlow<Tour?> get() = tour.flow
    fun current(): Tour? = tour.current()

    /**
     * SupervisorJob keeps a failure in one child, such as the notifier or a loop, from cancelling
     * the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val reader = LocationReader(app)

    // Drive the tour notification from state changes, for as long as the process lives.
    init {
        scope.launch { TourNotifier.follow(app, tour.flow) }
    }

    private var job: Job? = null

    /**
     * The service is looked up on every access, not cached.
     */
    private val battery get() = app.getSystemService(BatteryManager::class.java)

    /** Wearer's battery level 0..100, or null when it can't be read. */
    fun batteryPct(): Int? = runCatching {
        // Readings outside 0..100, such as an error value from an unsupported property, count as
        // unreadable.
        battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }.getOrNull()?.takeIf { it in 0..100 }

    /** Whether the wearer's battery is charging. False when it can't be read. */
    fun charging(): Boolean = runCatching { battery?.isCharging }.getOrNull() ?: false

    /** Battery the wearer used on the tour so far, as [TourBattery.used] reckons it. */
    fun batteryUsed(t: Tour): Int? {
        val nowCharging = charging()
        // Charging is sticky: once the phone is seen charging, the tour stays marked as charged,
        // even if it's unplugged again before the end.
        val charged = if (nowCharging && !t.charged) {
            // update yields null when this tour is no longer current. The local copy still reports
            // charging in that case.
            tour.update(t.id) { it.copy(charged = true) } ?: t.copy(charged = true)
        } else t
        return TourBattery.used(
            startPct = charged.batteryStartPct,
            nowPct = batteryPct(),
            charged = charged.charged || nowCharging,
        )
    }

    /** Whether this agent is picking up the interaction mailbox. */
    fun listening(agentId: String): Boolean =
        app.callbacks.get(agentId) != null ||
            System.currentTimeMillis() - app.interactions.lastPoll(agentId) < LISTEN_WINDOW_MS

    /** Whether this particular tour's agent has polled since the tour started. */
    fun pickedUp(t: Tour): Boolean =
        app.callbacks.get(t.agentId) != null ||
            (app.interactions.lastPoll(t.agentId) >= t.startedAt)

    /** Why a tour would fail to narrate, by name, so the card can say what's missing. */
    fun missing(): List<String> = buildList {
        if (!app.settings.isOn("interactions")) add("Interactions switch")
        if (!app.settings.isOn("location")) add("Location switch")
        if (reader.precision() == null) add("Location permission")
        if (!reader.enabled()) add("Android's Location setting")
        if (!app.settings.isOn("speaker")) add("Speaker switch")
        if (!app.captureNotificationsOn()) add("Notifications")
    }

    fun start(agentId: String, kinds: List<String>, intervalS: Int): Tour {
        // An unknown agent, a missing grant, empty or unknown kinds, and a bad interval all
        // surface as IllegalArgumentException.
        val agent = app.agents[agentId] ?: throw IllegalArgumentException("No such agent")
        require(agent.allows("tour") && agent.allows("interactions") &&
            agent.allows("location") && agent.allows("speaker")
        ) { "This agent needs Tour, Location, Interactions and Speaker access" }
        require(kinds.isNotEmpty() && kinds.all { it in TourKinds.all }) { "Pick at least one kind of tour" }
        require(intervalS in TourKinds.intervals) { "Bad interval" }

        val session = Tour(
            id = "t" + UUID.randomUUID().toString().replace("-", "").take(10),
            agentId = agent.id, agent = agent.name, kinds = kinds, intervalS = intervalS,
            startedAt = System.currentTimeMillis(),
            batteryStartPct = batteryPct(), charged = charging(),
        )
        tour.locked {
            // One at a time. Starting a tour replaces any running one.
            tour.take()?.let { finish(it, "a new tour started") }
            this.tour.begin(session)

            app.interactions.event(
                agent.id, "tour.started",
                JSONObject()
                    .put("tour_id", session.id)
                    .put("kinds", JSONArray(kinds))
                    .put("interval_s", intervalS)
                    .put("brief", TourKinds.brief(kinds))
                    .put(
                        "how_to_reply",
                        "POST /v1/speaker/say {\"text\",\"tour_id\"} or /v1/speaker/play; newer narration replaces queued",
                    )
                    .put(
                        "report_model",
                        if (agent.model == null) "Tell the owner which model you are: POST /v1/me {\"model\",\"harness\"}" else JSONObject.NULL,
                    ),
            )
            job = scope.launch { loop(session.id) }
        }
        // The audit line is written after the lock is released.
        app.log.system("audit", "agent", "You started a ${kinds.joinToString("/")} city tour with ${agent.name}")
        return session
    }

    private suspend fun loop(id: String) {
        while (scope.isActive) {
            // The id check stops this loop once its tour ends or a new tour replaces it, so a
            // stale loop can never tick a newer session.
            val t = tour.current()?.takeIf { it.id == id } ?: return
            // The four-hour limit (14,400,000 ms) is checked once per pass, so a tour can run up
            // to one interval past it.
            if (System.currentTimeMillis() - t.startedAt > MAX_DURATION_MS) {
                endTour(id, "time limit"); return
            }
            if (!t.paused) {
                // Cancellation is rethrown so that job.cancel() in finish actually stops the loop.
                // Any other failure is logged and the next tick still runs.
                try { tick(id) } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    app.log.system("diagnostic", "service", "Tour tick failed: ${e.javaClass.simpleName}", "warn")
                }
            }
            // The first tick fires as soon as the loop starts. A paused tour still sleeps and
            // re-checks each interval, which lets it resume or hit the time limit.
            delay(t.intervalS * 1_000L)
        }
    }

    /** Location switched off (or the agent lost one of the tour's grants) ends the tour. */
    private fun locationStillOn(id: String): Boolean {
        // Losing any one of the four grants ends the tour too, and it ends with the same "location
        // switched off" reason.
        val ok = app.settings.isOn("location") &&
            tour.current()?.takeIf { it.id == id }?.let { app.agents[it.agentId] }
                ?.let { it.allows("tour") && it.allows("interactions") &&
                    it.allows("location") && it.allows("speaker") } == true
        if (!ok) endTour(id, "location switched off")
        return ok
    }

    /** Gallery context for the agent, gated on the gallery switch *and* this agent's grant. */
    private fun galleryAllowed(agentId: String): Boolean =
        app.settings.isOn("gallery") && app.agents[agentId]?.allows("gallery") == true

    private suspend fun tick(id: String) {
        if (!locationStillOn(id)) return
        val snapshot = tour.current()?.takeIf { it.id == id && !it.paused } ?: return

        // A low-accuracy fix with a 10 s timeout, falling back to the last known one. If both are
        // missing, the tick sends location as null.
        val loc = reader.fresh(highAccuracy = false, timeoutMs = 10_000)
            ?: reader.lastKnown()
        val compass = Compass.read(app)
        val nowCharging = charging()

        // Anything added to the gallery since the last tick (or the start), at most 10, and only
        // with the gallery switch and this agent's grant.
        val since = if (snapshot.lastTickAt > 0) snapshot.lastTickAt else snapshot.startedAt
        val fresh = if (!galleryAllowed(snapshot.agentId) || Gallery(app).accessMode() == null) emptyList()
            else Gallery(app).recent(20)
                .filter { it.addedAt > since }
                .take(10)

        tour.locked {
            // The tour may have ended or been paused while the location fix was in flight. Drop the
            // reading rather than log it under a tour that no longer runs.
            val current = tour.current()?.takeIf { it.id == id && !it.paused } ?: return@locked
            // A fresh check here, not just the one at the top: a switch can flip mid-fix.
            if (!locationStillOn(id)) return@locked
            // The distance is 0 when there is no fix or no previous point, so the first tick
            // always reports moved_m 0. distanceBetween writes metres into the array's first slot.
            val movedM = loc?.let { l -> current.lastLat?.let { lat -> current.lastLon?.let { lon ->
                FloatArray(1).also { Location.distanceBetween(lat, lon, l.latitude, l.longitude, it) }[0].toDouble()
            } } } ?: 0.0
            app.interactions.event(
                current.agentId, "tour.tick",
                JSONObject()
                    .put("tour_id", id).put("kinds", JSONArray(current.kinds)).put("tick", current.ticks + 1)
                    .put("location", loc?.let { LocationReader.json(it, reader.precision() ?: "none", ::isoAt) } ?: JSONObject.NULL)
                    .put("compass", compass?.let(Compass::json) ?: JSONObject.NULL)
                    .put("moved_m", Math.round(movedM))
                    // Pointers, not the photos: the agent fetches what it needs.
                    .put("new_photos", JSONArray(fresh.filter { galleryAllowed(current.agentId) }.map {
                        JSONObject().put("id", it.id.toString()).put("taken_at", isoAt(it.takenAt))
                            .put("fetch", "/v1/gallery/photo/${it.id}?size=agent")
                    }))
                    // What this agent's narration is playing right now, if anything.
                    .put("playing", app.speaker.current?.takeIf { p -> p.agentId == current.agentId }?.caption ?: JSONObject.NULL),
            )
            tour.update(id) {
                it.copy(
                    lastTickAt = System.currentTimeMillis(), ticks = it.ticks + 1,
                    distanceM = it.distanceM + movedM,
                    lastLat = loc?.latitude ?: it.lastLat, lastLon = loc?.longitude ?: it.lastLon,
                    photos = it.photos + (if (galleryAllowed(current.agentId)) fresh.size else 0),
                    // Last compass reading, not an average.
                    heading = compass?.azimuthDeg ?: it.heading,
                    // Charging is sticky for the whole tour.
                    charged = it.charged || nowCharging,
                )
            }
        }
    }

    /** Record a line the agent narrated on its tour, for the wearer's feed. */
    fun narrated(tourId: String, text: String?) {
        if (text.isNullOrBlank()) return
        // The feed keeps only the last 100 lines, so older entries fall off.
        tour.update(tourId) { it.copy(caption = text, said = (it.said + Said(System.currentTimeMillis(), it.agent, text)).takeLast(100)) }
    }

    /** Wearer typed a question mid-tour — delivered to the agent through the mailbox. */
    suspend fun ask(text: String, spoken: Boolean) {
        val snapshot = tour.current() ?: return
        // The question is trimmed and capped at 1,000 characters. A blank question is dropped
        // before any check.
        val question = text.trim().take(1_000)
        if (question.isEmpty()) return
        if (!locationStillOn(snapshot.id)) return
        // Sensors are read before the lock, so a slow reading doesn't hold it.
        val loc = reader.lastKnown()
        val compass = Compass.read(app)
        // The newest gallery shot, under the same grants as the tick.
        val shot = if (!galleryAllowed(snapshot.agentId) || Gallery(app).accessMode() == null) null
            else Gallery(app).recent(1).firstOrNull()
        // The block yields false when the tour ended or location went off while the sensors were
        // read. Nothing is sent or logged in that case.
        tour.locked {
            val current = tour.current()?.takeIf { it.id == snapshot.id } ?: return@locked false
            if (!locationStillOn(current.id)) return@locked false
            app.interactions.event(
                current.agentId, "tour.question",
                JSONObject()
                    .put("tour_id", current.id)
                    .put("question", question)
                    .put("spoken", spoken)
                    .put("location", loc?.let { LocationReader.json(it, reader.precision() ?: "none", ::isoAt) } ?: JSONObject.NULL)
                    // The direction the wearer is facing.
                    .put("compass", compass?.let(Compass::json) ?: JSONObject.NULL)
                    // A pointer, not the photo. The agent fetches it only if it needs to see.
                    .put("latest_photo", shot?.takeIf { galleryAllowed(current.agentId) }
                        ?.let { JSONObject().put("id", it.id.toString()).put("fetch", "/v1/gallery/photo/${it.id}?size=agent") }
                        ?: JSONObject.NULL)
                    .put("how_to_answer", "POST /v1/speaker/say {\"text\",\"tour_id\",\"urgent\":true}"),
            )
            tour.update(current.id) { it.copy(said = (it.said + Said(System.currentTimeMillis(), "You", question)).takeLast(100)) }
            true
        }.let { answered ->
            if (answered) app.log.system("audit", "agent", "You asked ${snapshot.agent} a question on the tour")
        }
    }

    /** Wearer shot a photo during the tour — forwarded now rather than with the next tick. */
    suspend fun photoTaken(uri: Uri) {
        val snapshot = tour.current() ?: return
        if (!locationStillOn(snapshot.id)) return
        // Stamped before the sensors are read.
        val shotAt = System.currentTimeMillis()
        val loc = reader.lastKnown()
        val compass = Compass.read(app)
        tour.locked {
            val current = tour.current()?.takeIf { it.id == snapshot.id } ?: return@locked false
            if (!locationStillOn(current.id)) return@locked false
            // n is the 1-based position this photo will take in shots once it is appended below.
            // The fetch path relies on that position, so shots must only ever grow at the end.
            val n = current.shots.size + 1
            app.interactions.event(
                current.agentId, "tour.photo",
                JSONObject()
                    .put("tour_id", current.id).put("n", n)
                    .put("taken_at", isoAt(shotAt))
                    .put("fetch", "/v1/tour/photo/$n?size=agent")
                    .put("location", loc?.let { LocationReader.json(it, reader.precision() ?: "none", ::isoAt) } ?: JSONObject.NULL)
                    .put("compass", compass?.let(Compass::json) ?: JSONObject.NULL)
                    .put("how_to_answer", "GET the photo, then POST /v1/speaker/say {\"text\",\"tour_id\",\"urgent\":true}"),
            )
            tour.update(current.id) {
                it.copy(
                    photos = it.photos + 1,
                    said = (it.said + Said(shotAt, "You", app.getString(R.string.tour_said_photo))).takeLast(100),
                    shots = it.shots + Shot(uri, shotAt),
                )
            }
            true
        }.also { sent ->
            if (sent) app.log.system("audit", "agent", "You sent ${snapshot.agent} a photo on the tour")
        }
    }

    fun setPaused(p: Boolean, tourId: String? = null) = tour.setPaused(p, tourId)

    /** End the current tour. */
    fun end(reason: String) {
        // This ends whichever tour is current. endTour ends only the named one and does nothing
        // otherwise.
        tour.locked { tour.take()?.let { finish(it, reason) } }
    }

    /** Ends the tour only if it's still the current one. */
    fun endIfCurrent(tourId: String, reason: String) = endTour(tourId, reason)

    private fun endTour(tourId: String, reason: String) {
        tour.locked { tour.take(tourId)?.let { finish(it, reason) } }
    }

    /**
     * End, but only if the request comes from the tour's own agent. Returns the ended tour, or
     * null when there's nothing for this agent to end.
     */
    fun endIfOwned(agentId: String, tourId: String?, reason: String): Tour? =
        tour.locked { tour.takeIfOwned(agentId, tourId)?.also { finish(it, reason) } }

    private fun finish(t: Tour, reason: String) {
        // When the loop itself triggers the end (time limit, a lost grant), this cancels the
        // loop's own coroutine, and the loop returns right after.
        job?.cancel(); job = null
        // Silence whatever this agent still has queued.
        app.speaker.stop(t.agentId)
        // Drop the tour's mailbox events: they carry the location trail.
        runCatching { app.interactions.scrubTourEvents(t.agentId, t.id) }
            .onFailure {
                app.log.system(
                    "diagnostic", "service",
                    "Couldn't clear the tour's locations: ${it.javaClass.simpleName}", "warn",
                )
            }

        val started = t.batteryStartPct
        val duration = System.currentTimeMillis() - t.startedAt
        val nowCharging = charging()
        // Once charged is true, TourBattery.used may return null, and battery_used_pct is then
        // sent as null.
        val charged = t.charged || nowCharging // unknown the moment a charge enters the picture
        val used = TourBattery.used(started, batteryPct(), charged)
        app.interactions.event(
            t.agentId, "tour.ended",
            JSONObject()
                .put("tour_id", t.id).put("reason", reason).put("duration_s", duration / 1000)
                .put("distance_m", Math.round(t.distanceM)).put("ticks", t.ticks).put("photos_sent", t.photos)
                // Null when the battery reading can't be trusted across this tour; the flag says why.
                .put("battery_used_pct", used ?: JSONObject.NULL)
                .put("charged_during_tour", charged),
        )
        app.log.system("audit", "agent", "City tour with ${t.agent} ended ($reason)")
    }

    companion object {
        /** How recently the agent must have polled its mailbox to count as listening. */
        const val LISTEN_WINDOW_MS = 90_000L
        // Hard stop for a tour.
        private const val MAX_DURATION_MS = 4L * 60 * 60 * 1000
    }
}
