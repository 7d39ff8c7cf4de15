package cc.sylatro.app.watch

import android.content.Context
import android.os.PowerManager
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.core.CallbackRules
import cc.sylatro.app.core.SafeHttp
import cc.sylatro.app.feedback.InstallIdentity
import cc.sylatro.app.interact.CardActionRunner
import cc.sylatro.app.interact.CardActions
import cc.sylatro.app.interact.Event
import cc.sylatro.app.judgment.Jev
import cc.sylatro.app.outbound.Outbound
import cc.sylatro.app.vision.ChangeGate
import cc.sylatro.app.vision.FrameDiff
import cc.sylatro.app.vision.Grids
import java.io.File
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches: checks an agent asked for that read the phone every
 * interval_s and, unless the model is "none", ask TypeSafe Jev or
 * Cloudflare Clef about the readings. With model "none" a picture watch
 * compares each photo against a reference on the phone instead. For
 * other picture watches a [ChangeGate] reuses the last paid answer while
 * the picture hasn't changed.
 *
 * Matches, fired tally rules and the end of a watch reach the agent as
 * events and, with a callback_url, are delivered there as well.
 *
 * The watch stops itself (one watch.ended event) when a condition
 * matched without repeat, the model rejects the question, its time runs
 * out, five checks in a row failed, the budget is used up, access was
 * withdrawn, or it was deleted or stopped by the owner.
 */
class Watches(internal val app: BridgeApp) {

    private val prefs = app.getSharedPreferences("watches", Context.MODE_PRIVATE)

    class Watch(
        val id: String,
        val agentId: String,
        val agentName: String,
        /** The original request body, kept for restart and inspection. */
        val request: JSONObject,
        val spec: WatchRules.Spec,
        val createdAt: Long,
        val expiresAt: Long,
    ) {
        @Volatile var userPaused = false
        @Volatile var checks = 0
        @Volatile var matches = 0
        @Volatile var checksLocal = 0
        @Volatile var checksPaid = 0
        @Volatile var paidCostUsd = 0.0
        @Volatile var skippedCap = 0
        @Volatile var lastMatchAt = 0L
        @Volatile var lastState: JSONObject? = null
        @Volatile var reference: IntArray? = null
        @Volatile var failures = 0
        @Volatile var pausedUntil = 0L // rate limited: epoch ms
        var lastSteps: Float? = null // previous cumulative step count
        var job: Job? = null
        val readings = ArrayDeque<JSONObject>()
        val recent = ArrayDeque<JSONObject>() // the last ten checks
        // Calls that actually reached the paid model, for max_paid_per_hour.
        private val paidTimes = ArrayDeque<Long>()
        // Measures picture change and reuses paid answers while the
        // picture holds still.
        val gate = ChangeGate<Jev.Answer>(spec.local)

        // Tally state: mutated under its own monitor, persisted to a file.
        var tally: WatchTally.State? = null
        @Volatile var lastCheckAt = 0L
        @Volatile var rulesFired = 0
        @Volatile var tallySavedAt = 0L

        /** The summary, or null when the request carried no tally block. */
        fun tallySummary(now: Long = System.currentTimeMillis()): JSONObject? {
            val counting = spec.tally ?: return null
            val state = tally ?: return null
            val zone = ZoneId.systemDefault()
            return synchronized(state) { WatchTally.summary(counting, state, now, zone, spec.intervalS) }
        }

        fun todayLine(now: Long = System.currentTimeMillis()): String? {
            val counting = spec.tally ?: return null
            val state = tally ?: return null
            val zone = ZoneId.systemDefault()
            return synchronized(state) { WatchTally.todayLine(counting, state, now, zone, spec.intervalS) }
        }

        /** Paid calls in the last hour (for max_paid_per_hour). */
        fun paidLastHour(now: Long): Int = synchronized(paidTimes) {
            // This is a sliding one-hour window, and a call exactly 60 minutes old no longer
            // counts. Example: with paid calls at 10:00 and 10:30, a check at 11:00 sees one.
            while (paidTimes.isNotEmpty() && now - paidTimes.first() >= 60 * 60_000L) {
                paidTimes.removeFirst()
            }
            paidTimes.size
        }

        // Only answers that came back from the model are recorded. Failed calls and reused answers
        // never count against max_paid_per_hour.
        fun paidCall(now: Long, cost: Double) {
            synchronized(paidTimes) { paidTimes.addLast(now) }
            checksPaid += 1
            paidCostUsd += cost
        }

        /** What the owner pays: checks per model, answered locally or paid. */
        fun usage(now: Long = System.currentTimeMillis()): JSONObject = JSONObject()
            .put("model", spec.model)
            .put("answered_locally", checksLocal)
            .put("paid_calls", checksPaid)
            .put("paid_cost_usd", Math.round(paidCostUsd * 1e7) / 1e7)
            .put("paid_calls_last_hour", paidLastHour(now))
            .put("max_paid_per_hour", spec.maxPaidPerHour ?: JSONObject.NULL)
            .put("skipped_over_paid_cap", skippedCap)
            // The local frame difference only means something with a camera.
            .put("change_check", if (spec.camera != null) spec.local.enabled else JSONObject.NULL)

        fun json(full: Boolean): JSONObject {
            val out = JSONObject()
                .put("watch_id", id)
                .put("label", spec.label)
                .put("user_paused", userPaused)
                .put("created_at", isoAt(createdAt))
                .put("expires_at", isoAt(expiresAt))
                .put("interval_s", spec.intervalS)
                .put("data", JSONArray(spec.data))
                .put("checks", checks)
                .put("matches", matches)
                .put("last_match_at", if (lastMatchAt > 0) isoAt(lastMatchAt) else JSONObject.NULL)
                .put("readings_held", synchronized(readings) { readings.size })
                .put("last_check", synchronized(recent) { recent.lastOrNull() } ?: JSONObject.NULL)
                .put("usage", usage())
            if (spec.tally != null) {
                out.put("tally_today", todayLine() ?: JSONObject.NULL)
                    .put("rules_fired", rulesFired)
            }
            if (full) {
                val tallyBody = tallySummary()
                if (tallyBody != null) out.put("tally", tallyBody)
                out.put("spec", spec.json())
                    .put("recent_checks", JSONArray(synchronized(recent) { recent.toList() }))
                    .put("last_state", lastState ?: JSONObject.NULL)
            }
            return out
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val sampler = WatchSampler(app)
    private val watches = LinkedHashMap<String, Watch>()

    // One file per watch that carries a tally.
    private val tallyDir = File(app.filesDir, "watch-tallies")

    // One wake lock for all watches, held until the last one expires.
    private val wake = (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sylatro:watches")
        .apply { setReferenceCounted(false) }

    // Serializes pause and resume: two toggles at once must not each
    // start a loop.
    private val pauseLock = Mutex()

    /** Arms the wake lock while any unpaused watch has time left, none otherwise. */
    private fun updateWake() = synchronized(watches) {
        // Paused watches don't keep the phone awake.
        val until = watches.values
            .filter { !it.userPaused }
            .maxOfOrNull { it.expiresAt }
        // Release only when held: with no unpaused watch left, a second call must not release an
        // unheld lock.
        if (until == null) {
            if (wake.isHeld) wake.release()
        } else {
            // The lock is not reference counted, so each acquire replaces the previous timeout. It
            // is clamped to between 60 s and 90 days plus 60 s. Example: if the latest unpaused
            // watch expires in 2 h, the lock is held for 2 h; if that time is already past, it is
            // held for 60 s.
            wake.acquire((until - System.currentTimeMillis()).coerceIn(60_000L, 90L * 24 * 3_600_000L + 60_000L))
        }
    }

    fun start() {
        val now = System.currentTimeMillis()
        for ((id, blob) in prefs.all) {
            val o = runCatching { JSONObject(blob as String) }.getOrNull()
            val requestJson = o?.optJSONObject("request")
            val spec = requestJson?.let { runCatching { WatchRules.parse(it) }.getOrNull() }
            if (o != null && spec != null) {
                val watch = Watch(
                    id, o.getString("agent_id"), o.optString("agent"), o.getJSONObject("request"),
                    spec, o.getLong("created_at"), o.getLong("expires_at"),
                )
                watch.userPaused = o.optBoolean("user_paused")
                watch.checks = o.optInt("checks")
                watch.matches = o.optInt("matches")
                watch.lastMatchAt = o.optLong("last_match_at")
                watch.checksLocal = o.optInt("checks_local")
                watch.checksPaid = o.optInt("checks_paid")
                watch.paidCostUsd = o.optDouble("paid_cost_usd", 0.0)
                watch.skippedCap = o.optInt("skipped_over_paid_cap")
                watch.rulesFired = o.optInt("rules_fired")
                if (spec.tally != null) {
                    // A missing or unreadable tally file starts a fresh count from the watch's
                    // creation time.
                    watch.tally = loadTally(id) ?: WatchTally.State(watch.createdAt)
                }
                synchronized(watches) { watches[id] = watch }
                // Watches that expired while the app was not running end on start with one
                // watch.ended, instead of starting a loop.
                if (now >= watch.expiresAt) {
                    end(watch, "expired", "The watch ran its time.")
                } else {
                    watch.job = scope.launch { loop(watch) }
                }
            } else {
                // The stored entry and its callback secret go, and the agent gets a "rejected"
                // event only when the blob itself still parsed as JSON.
                forget(id)
                app.callbacks.removeWatchSecret(id)
                // A stored watch whose body no longer parses: tell the
                // agent once instead of dropping it silently.
                if (o != null) {
                    val agentId = o.optString("agent_id")
                    if (app.agents.get(agentId) != null) {
                        app.interactions.event(
                            agentId, "watch.ended",
                            JSONObject().put("watch_id", id).put("reason", "rejected")
                                .put("message", "After a Sylatro update this watch no longer fits the rules. " +
                                    "Start it again with POST /v1/watches."),
                        )
                    }
                }
            }
        }
        // Callback secrets of watches that no longer exist are dropped.
        val alive = synchronized(watches) { watches.keys.toSet() }
        app.callbacks.watchSecretIds().filter { it !in alive }.forEach(app.callbacks::removeWatchSecret)
        // So are tally files without a watch.
        tallyDir.listFiles()?.filter { it.nameWithoutExtension !in alive }?.forEach(File::delete)
        updateWake()
        // The listener is added after all stored watches are in the map, so the revocation sweep
        // sees them.
        app.agents.addListener { onAgentsChanged() }
    }

    fun list(agentId: String): List<Watch> =
        synchronized(watches) { watches.values.filter { it.agentId == agentId } }

    fun get(agentId: String, id: String): Watch? =
        synchronized(watches) { watches[id]?.takeIf { it.agentId == agentId } }

    private fun checksPerHour(): Int =
        synchronized(watches) { watches.values.sumOf { it.spec.paidPerHour } }

    /**
     * Why this agent could not watch these inputs, as a (code, message)
     * pair shared by the create route, the driver, and the revocation
     * sweep; null when access is fine. A [camera] starting with "lan:"
     * is a paired LAN camera, which must still exist.
     */
    fun accessProblem(agentId: String, data: List<String>, camera: String? = null): Pair<String, String>? {
        val agent = app.agents.get(agentId)
            ?: return "agent_not_allowed" to "Your agent was removed."
        if (!agent.allows("watches")) {
            return "agent_not_allowed" to "The owner hasn't given you Watches."
        }
        // The first grant the agent lacks, or whose switch is off, decides the answer. The message
        // lists every requested element that needs that grant.
        for (capability in WatchRules.grantsFor(data, camera)) {
            if (!agent.allows(capability)) {
                val names = data.filter { capability in WatchRules.grantsFor(listOf(it), camera) }.joinToString()
                return "agent_not_allowed" to
                    "Reading $names needs the $capability permission, which the owner hasn't given you."
            }
            if (!app.settings.isOn(capability)) {
                val names = data.filter { capability in WatchRules.grantsFor(listOf(it), camera) }.joinToString()
                val title = app.registry.byId(capability)?.title ?: capability
                return "capability_disabled" to
                    "Reading $names needs the $title switch, which is off on the phone."
            }
        }
        if (camera != null && camera.startsWith("lan:")) {
            // A lookup that throws means the paired LAN camera no longer exists.
            runCatching { app.lanCameras.get(camera) }
                .getOrElse { return "agent_not_allowed" to "The selected camera was removed." }
        }
        return null
    }

    /**
     * Checks access, the callback URL, the five-open-watches limit and
     * the combined paid rate, in that order.
     *
     * @return the watch and its one-time callback secret (null without a
     *   callback_url; never logged).
     */
    fun create(agentId: String, agentName: String, request: JSONObject, spec: WatchRules.Spec): Pair<Watch, String?> {
        accessProblem(agentId, spec.data, spec.camera)?.let { (code, message) ->
            throw Refused(code, message, when (code) {
                "capability_disabled" -> mapOf("setting" to WatchRules.grantsFor(spec.data, spec.camera).firstOrNull { !app.settings.isOn(it) })
                else -> mapOf()
            })
        }
        val callbackUrl = spec.callbackUrl
        if (callbackUrl != null) {
            val check = CallbackRules.check(
                callbackUrl, CallbackRules.tailnetDomain(app.listener.value.magicDns),
                app.settings.allowInternetCallbacks,
            )
            if (check is CallbackRules.Check.Bad) {
                throw Refused("invalid_parameter", "callback_url: ${check.reason}")
            }
        }
        val now = System.currentTimeMillis()
        // Counting, the paid-rate check and the insert share one lock. Without it, two concurrent
        // creates could both pass the limit of 5 or the hourly cap.
        val watch = synchronized(watches) {
            if (watches.values.count { it.agentId == agentId } >= WatchRules.MAX_PER_AGENT) {
                throw Refused("too_many_open",
                    "You have 5 watches running. Delete one first (DELETE /v1/watches/{id}).")
            }
            val used = checksPerHour()
            // The install's trust level decides the combined paid rate.
            val trust = runCatching { InstallIdentity.status(app)?.trust }.getOrNull()
            val cap = WatchRules.maxChecksPerHour(trust)
            // Watches with no paid checks always pass. Example: with 200 paid checks an hour used,
            // a new watch adding 60 and a cap of 240, the total of 260 is refused.
            if (spec.paidPerHour > 0 && used + spec.paidPerHour > cap) {
                val extra = if (cap < WatchRules.MAX_CHECKS_PER_HOUR) {
                    " (this install isn't attested by the Sylatro team, so Jev allows it fewer calls)"
                } else ""
                throw Refused("rate_limited",
                    "The phone's watches could make ${used + spec.paidPerHour} paid checks an hour; " +
                    "the limit is $cap$extra. Use a longer interval_s, " +
                    "set max_paid_per_hour, or delete a watch.",
                    mapOf("checks_per_hour_used" to used, "checks_per_hour_limit" to cap, "retry_after_s" to 600))
            }
            // The id is "w" followed by 12 hex characters of a random UUID.
            val id = "w" + UUID.randomUUID().toString().replace("-", "").take(12)
            Watch(id, agentId, agentName, request, spec, now, now + spec.expiresS * 1000L)
                .also {
                    if (spec.tally != null) it.tally = WatchTally.State(now)
                    watches[it.id] = it
                }
        }
        // The secret is made only after the watch is in the map, and it is returned once to the
        // caller.
        val secret = if (spec.callbackUrl != null) app.callbacks.newWatchSecret(watch.id) else null
        save(watch)
        saveTally(watch)
        app.log.system("audit", "watch",
            "$agentName started watch ${watch.id}: \"${spec.label}\" every ${spec.intervalS} s " +
            "(${spec.data.joinToString()})" +
            spec.tally?.let { " counting ${it.track}, ${it.rules.size} rules" }.orEmpty())
        // The loop is started after save, so a restart right away finds the stored watch.
        watch.job = scope.launch { loop(watch) }
        updateWake()
        return watch to secret
    }

    fun delete(agentId: String, id: String): Boolean {
        val watch = get(agentId, id) ?: return false
        end(watch, "deleted", "You deleted the watch.")
        return true
    }

    /** Watches with a tally_rules block, for the status line. */
    fun tallies(): List<Watch> =
        synchronized(watches) { watches.values.filter { it.spec.tally != null } }

    /** Owner control from the phone: stops the watch for good. */
    fun stopByOwner(id: String): Boolean {
        val watch = synchronized(watches) { watches[id] } ?: return false
        end(watch, "stopped_by_owner", "The owner stopped this watch on the phone.")
        return true
    }

    // Losing access to anything a watch reads ends it with one watch.ended.
    private fun onAgentsChanged() {
        // A copy is iterated because end() removes entries from the map.
        for (watch in synchronized(watches) { watches.values.toList() }) {
            accessProblem(watch.agentId, watch.spec.data, watch.spec.camera)?.let { (_, message) ->
                end(watch, "access_revoked", message)
            }
        }
    }

    internal suspend fun loop(w: Watch) {
        // The identity check ends this loop once end() removes the watch from the map, and also
        // when another Watch object now holds the same id. setPaused keeps the same object, so its
        // fresh loop passes.
        while (scope.isActive && synchronized(watches) { watches[w.id] } === w) {
            val now = System.currentTimeMillis()
            // end() cancels this loop's own job, so the return only has to stop the current pass.
            // Expiry and access are checked even while the watch is paused, so a paused watch
            // still ends on time.
            if (now >= w.expiresAt) return end(w, "expired", "The watch ran its time without a match.")
            accessProblem(w.agentId, w.spec.data, w.spec.camera)
                ?.let { (_, message) -> return end(w, "access_revoked", message) }
            val checkStart = System.currentTimeMillis()
            try {
                if (!w.userPaused) tick(w)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                app.log.system("diagnostic", "watch",
                    "Watch ${w.id} check failed: ${e.javaClass.simpleName}", "warn")
            }
            // Timed from tick start: the interval bounds a check from the
            // previous one, and model latency does not stretch it.
            val wait = w.spec.intervalS * 1000L - (System.currentTimeMillis() - checkStart)
            delay(wait.coerceAtLeast(1000L))
        }
    }

    private suspend fun tick(w: Watch) {
        val sample = sampler.read(w.spec.data, w.lastSteps, w.spec.camera, "Watch: ${w.spec.label}", w.agentId)
        w.lastSteps = sample.steps
        val sampledAt = System.currentTimeMillis()
        w.lastCheckAt = sampledAt
        val bytes = sample.photo
        // grid is null when no photo was taken or it could not be decoded.
        val grid = bytes?.let(Grids::fromJpeg)
        // The agent sees the share the decision was based on (one field,
        // same definition in the local diff and the gate), so "why did I
        // just get this answer?" is answerable from the lists alone.
        val camera = sample.reading.optJSONObject("camera")
        if (grid != null && camera != null) {
            val share = when {
                // With model "none" the share is only reported once a reference exists, so the
                // very first photo carries no changed_share.
                w.spec.model == "none" -> w.reference?.let {
                    FrameDiff.largestPatch(grid, it, cellChange = w.spec.local.cellChange)
                }
                w.spec.local.enabled -> w.gate.changeShare(grid, sampledAt)
                else -> null
            }
            if (share != null) {
                // The share is rounded to three decimals, so 0.12345 is shown as 0.123.
                camera.put("changed_share", Math.round(share * 1000) / 1000.0)
            }
        }
        val readings = synchronized(w.readings) {
            w.readings.addLast(sample.reading)
            // Readings are appended even when no model is asked next, and the oldest are dropped
            // beyond spec.window.
            while (w.readings.size > w.spec.window) w.readings.removeFirst()
            w.readings.toList()
        }
        val now = System.currentTimeMillis()
        // shouldAsk also honours pausedUntil, set after a rate limit, so paused periods still
        // collect readings.
        if (!WatchRules.shouldAsk(w.spec, readings.size, w.lastMatchAt, now, w.pausedUntil)) return
        val check = JSONObject().put("at", isoAt(now)).put("readings", readings.size).put("model", w.spec.model)
        // A missing photo is not added to w.checks but still reaches the tally as a null answer.
        if (w.spec.camera != null && bytes == null) {
            // The agent asked for a picture and the camera gave none.
            val reason = sample.reading.optJSONObject("camera")?.optString("reason").orEmpty()
            remember(w, check.put("error", "no_photo")
                .put("message", "No photo this time${if (reason.isNotEmpty()) ": $reason" else ""}.")
                .put("paid", false))
            counted(w, null, now)
            return
        }
        if (w.spec.model == "none") {
            pictureChanged(w, grid, readings, now, check)
            return
        }
        // Reuse only applies to camera watches with the local change check enabled. For all others
        // reused stays null.
        val reused = if (w.spec.camera != null && w.spec.local.enabled) {
            w.gate.reusable(grid, now, w.spec.model)
        } else null
        if (reused != null) {
            // Unchanged picture: the last paid answer is reused, the
            // state is recomputed now.
            w.checks += 1
            w.checksLocal += 1
            val state = WatchRules.state(w.spec, readings, now, ZoneId.systemDefault())
            w.lastState = state
            val conditions = WatchRules.matches(w.spec.conditions, reused)
            remember(w, check.put("answers", reused.answers).put("matched", conditions)
                .put("model", reused.model).put("paid", false)
                .put("answered_locally", "the picture hasn't changed since the last paid check, so its answer was reused"))
            counted(w, reused, now)
            if (conditions && WatchRules.callbackDue(w.spec, w.lastMatchAt, now)) {
                onMatch(w, reused, state, now, localAnswer = true)
            }
            save(w)
            return
        }
        // The cap is checked after reuse, so unchanged pictures keep being answered for free while
        // the cap is reached.
        if (w.spec.maxPaidPerHour != null && w.paidLastHour(now) >= w.spec.maxPaidPerHour) {
            // The hourly paid-call cap is reached: the check is recorded,
            // no model is asked.
            w.checks += 1
            w.skippedCap += 1
            remember(w, check.put("skipped", "max_paid_per_hour").put("paid", false)
                .put("message", "${w.spec.maxPaidPerHour} paid checks in the last hour already " +
                    "(max_paid_per_hour); no model was asked."))
            counted(w, null, now)
            save(w)
            return
        }
        val clef = w.spec.model == "clef"
        // Only Jev checks give the photo an id of its own.
        val imageId = bytes?.takeUnless { clef }?.let { "photo-${w.id}-${UUID.randomUUID().toString().take(8)}" }
        val state = WatchRules.state(w.spec, readings, now, ZoneId.systemDefault(),
            bytes?.let { imageId ?: "the image sent before this state" })
        w.lastState = state
        try {
            val service = if (clef) "Cloudflare Clef (via Sylatro team backend)"
                else "TypeSafe Jev (via Sylatro team backend)"
            val categories = buildList {
                add("questions")
                add("agent_state")
                if ("location" in w.spec.data) add("location_exact")
                if ("battery" in w.spec.data) add("battery_state")
                if (bytes != null) add("image")
            }
            // The model call blocks on the network, so it runs on the IO dispatcher.
            val answer = withContext(Dispatchers.IO) {
                tickAnswer(w, Outbound.Hint(service, "Watch ${w.id}: phone readings and the agent's question", categories),
                    this@Watches, imageId, bytes, clef, state)
            }
            w.checks += 1
            // A success resets the run of consecutive failures.
            w.failures = 0
            w.paidCall(now, answer.costUsd)
            // Lets the gate reuse this answer for the next unchanged
            // picture.
            val learned = w.spec.camera != null && w.spec.local.enabled &&
                w.gate.answered(grid, now, w.spec.model, answer, LearnedComparer(WatchRules))
            val conditions = WatchRules.matches(w.spec.conditions, answer)
            remember(w, check.put("answers", answer.answers).put("matched", conditions)
                .put("model", answer.model).put("paid", true).put("cost_usd", answer.costUsd)
                .apply { if (learned) put("learned_noise", true) })
            counted(w, answer, now)
            if (conditions && WatchRules.callbackDue(w.spec, w.lastMatchAt, now)) {
                onMatch(w, answer, state, now, localAnswer = false)
            }
        } catch (f: Jev.Failure) {
            w.checks += 1
            remember(w, check.put("error", f.reason).put("message", f.message))
            counted(w, null, now)
            // The order matters: a used-up budget and refusals end the watch at once. Retryable
            // failures neither end it nor count toward the five-in-a-row limit; only the remaining
            // failures do.
            when {
                // A used-up budget doesn't come back by retrying.
                f.reason == "spend_cap" ->
                    end(w, "budget", f.message ?: "The Jev and Clef budget is used up.")
                f.reason in setOf("jev_rejected", "clef_rejected", "invalid_parameter", "invalid_json",
                    "not_configured", "refused") ->
                    end(w, "rejected", "The model refused the question: ${f.message}")
                f.retryable -> {
                    // A rate limit pauses asking for 10 minutes through pausedUntil; the readings
                    // continue.
                    if (f.reason == "rate_limited" || f.http == 429) w.pausedUntil = now + WatchRules.RATE_LIMIT_PAUSE_MS
                    app.log.system("diagnostic", "watch",
                        "Watch ${w.id}: ${w.spec.model} unavailable (${f.reason}), trying again later", "warn")
                }
                else -> {
                    w.failures += 1
                    if (w.failures >= WatchRules.MAX_FAILURES) {
                        end(w, "failing", "5 checks in a row failed; the last: ${f.message}")
                    }
                }
            }
        }
        // After an end() in the branches above, save is a no-op because the watch is no longer in
        // the map.
        save(w)
    }

    /**
     * Feeds a check into the tally. Failed and no-photo checks arrive
     * with a null answer.
     */
    private fun counted(w: Watch, answer: Jev.Answer?, now: Long) {
        val counting = w.spec.tally ?: return
        val state = w.tally ?: return
        val zone = ZoneId.systemDefault()
        // record and due run under one lock, so the rules see the check that was just recorded.
        val (fired, due) = synchronized(state) {
            val fired = WatchTally.record(counting, state, now, answer, zone)
            fired to WatchTally.due(counting, state, now, zone, w.spec.intervalS)
        }
        if (due.isNotEmpty()) {
            // Rules fire outside the lock because fire() reads the summary and sends events.
            due.forEach { fire(w, it, now) }
        }
        // Without a fired or due rule, the tally is written at most once every 60 s after the last
        // successful save.
        if (fired.isNotEmpty() || due.isNotEmpty() || now - w.tallySavedAt >= 60_000L) saveTally(w)
    }

    private fun fire(w: Watch, f: WatchTally.Fired, now: Long) {
        w.rulesFired += 1
        app.log.system("audit", "watch",
            "Watch ${w.id} for ${w.agentName}: rule ${f.rule.id} fired: ${f.message}")
        val data = JSONObject()
            .put("watch_id", w.id)
            .put("label", w.spec.label)
            .put("rule", f.rule.id)
            .put("message", f.message)
            .put("when", f.rule.json().optJSONObject("when") ?: JSONObject())
            .put("fired_at", isoAt(now))
            .put("today", w.tallySummary(now)?.optJSONObject("today") ?: JSONObject.NULL)
        val call = f.rule.call
        if (call == null) {
            send(w, "watch.rule", data.put("action", JSONObject.NULL))
            return
        }
        // The rule's stored call runs through the card action runner; its
        // result goes along with the event.
        scope.launch {
            val result = app.agents.get(w.agentId)?.let { agent ->
                try {
                    val action = CardActions.parse(WatchTally.fill(call, f.message, w.spec.label).toString())
                    CardActionRunner.call(
                        app, agent, action, "watch:${w.id}", "watch",
                        JSONObject().put("watch_id", w.id).put("rule", f.rule.id), "watch rule",
                    )
                } catch (e: CardActions.Refused) {
                    CardActions.refused(e.code, e.message ?: e.code,
                        if (e.code == "not_found") 404 else 400)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    app.log.system("diagnostic", "crash",
                        "Watch rule action failed: ${e.javaClass.simpleName}", "error")
                    CardActions.refused("internal_error", "Sylatro hit a bug running this rule's action.", 500)
                }
            } ?: CardActions.refused("unauthorized", "The agent was removed.", 401)
            send(w, "watch.rule", data.put("action", JSONObject()
                .put("method", call.optString("method", "POST"))
                .put("path", call.optString("path"))
                .put("ok", result.optBoolean("ok"))
                .put("status", result.optInt("status"))
                .put("body", result.opt("body") ?: JSONObject.NULL)))
        }
    }

    private fun onMatch(w: Watch, answer: Jev.Answer, state: JSONObject, now: Long, localAnswer: Boolean) {
        w.matches += 1
        w.lastMatchAt = now
        app.log.system("audit", "watch", "Watch ${w.id} for ${w.agentName} matched: \"${w.spec.label}\"")
        send(w, "watch.matched", JSONObject()
            .put("watch_id", w.id)
            .put("label", w.spec.label)
            .put("question", w.spec.question ?: JSONObject.NULL)
            .put("answers", answer.answers)
            .put("callback_when", JSONArray(w.spec.conditions.map { it.json() }))
            .put("model", answer.model)
            .put("answered_locally", localAnswer)
            .put("cost_usd", if (localAnswer) 0.0 else answer.costUsd)
            .put("checked_at", isoAt(now))
            .put("match", w.matches)
            .put("repeat", w.spec.repeat)
            .put("state", state)
            .put("usage", w.usage(now)))
        // The matched event is sent before end(), so the agent receives watch.matched and then
        // watch.ended.
        if (!w.spec.repeat) end(w, "matched", "The answer matched; the watch is done.")
    }

    // The local frame difference (model "none"). The first photo is the
    // reference, each later check compares its picture against it, and a
    // changed picture becomes the new reference.
    private fun pictureChanged(w: Watch, grid: IntArray?, readings: List<JSONObject>, now: Long, check: JSONObject) {
        // An unreadable photo counts neither as a check nor toward the tally.
        if (grid == null) {
            remember(w, check.put("error", "no_photo").put("message", "The photo couldn't be read.")
                .put("paid", false))
            return
        }
        w.checks += 1
        w.checksLocal += 1
        val reference = w.reference
        if (reference == null) {
            // The first photo only becomes the reference and never matches.
            w.reference = grid
            remember(w, check.put("paid", false).put("matched", false)
                .put("answered_locally", "first photo: the reference later photos are compared with"))
            save(w)
            return
        }
        val area = FrameDiff.largestPatch(grid, reference, cellChange = w.spec.local.cellChange)
        val changed = area >= w.spec.local.minPatch
        remember(w, check.put("paid", false).put("matched", changed)
            .put("changed_share", Math.round(area * 1000) / 1000.0)
            .put("answered_locally", "change check on the phone (model none)"))
        if (changed) {
            // The reference moves only on a match. Slow drift therefore builds up against the old
            // reference until it reaches minPatch.
            w.reference = grid
            w.matches += 1
            w.lastMatchAt = now
            val state = WatchRules.state(w.spec, readings, now, ZoneId.systemDefault())
            w.lastState = state
            app.log.system("audit", "watch", "Watch ${w.id} for ${w.agentName}: the picture changed")
            send(w, "watch.matched", JSONObject()
                .put("watch_id", w.id)
                .put("label", w.spec.label)
                .put("model", "none")
                .put("change", JSONObject().put("largest_patch_share", Math.round(area * 1000) / 1000.0)
                    .put("sensitivity", w.spec.local.sensitivity))
                .put("answered_locally", true)
                .put("cost_usd", 0.0)
                .put("checked_at", isoAt(now))
                .put("match", w.matches)
                .put("repeat", w.spec.repeat)
                .put("state", state)
                .put("usage", w.usage(now)))
            if (!w.spec.repeat) end(w, "matched", "The picture changed; the watch is done.")
        }
        save(w)
    }

    private fun remember(w: Watch, check: JSONObject) = synchronized(w.recent) {
        w.recent.addLast(check)
        while (w.recent.size > WatchRules.RECENT_CHECKS) w.recent.removeFirst()
    }

    private fun end(w: Watch, reason: String, message: String) {
        // Only the caller that actually removes this object proceeds, so concurrent ends emit one
        // watch.ended.
        val removed = synchronized(watches) { watches.remove(w.id) === w }
        if (!removed) return // already ended by another path
        forget(w.id)
        // The summary is taken from memory before the file goes. The watch is already out of the
        // map, so saveTally cannot recreate the file.
        val tallySummary = w.tallySummary()
        File(tallyDir, "${w.id}.json").delete()
        updateWake()
        app.log.system("audit", "watch", "Watch ${w.id} for ${w.agentName} ended ($reason)")
        // No event is queued for an agent that was removed.
        if (app.agents.get(w.agentId) != null) { // agent still registered: the event means something
            val data = JSONObject().put("watch_id", w.id).put("label", w.spec.label)
                .put("reason", reason).put("message", message).put("checks", w.checks)
                .put("matches", w.matches).put("usage", w.usage())
            if (tallySummary != null) {
                data.put("tally", tallySummary).put("rules_fired", w.rulesFired)
            }
            send(w, "watch.ended", data)
        }
        // The removed watch's callback secret goes with it.
        app.callbacks.removeWatchSecret(w.id)
        // Cancelling comes last because end() may run inside this watch's own loop. The cleanup
        // and event above must happen before the coroutine stops at its next suspension.
        w.job?.cancel()
    }

    private fun send(w: Watch, type: String, data: JSONObject) {
        val event = app.interactions.event(w.agentId, type, data)
        // Events always reach /v1/events. Delivery to the callback URL needs both the URL and a
        // stored secret.
        val url = w.spec.callbackUrl ?: return
        val secret = app.callbacks.watchSecret(w.id) ?: return
        scope.launch(Dispatchers.IO) { deliver(w, url, secret, event) }
    }

    private suspend fun deliver(w: Watch, url: String, secret: String, event: Event) {
        val host = CallbackRules.hostOf(url)
        // The body is built once. The signed headers are rebuilt on each attempt with the current
        // time.
        val bytes = CallbackRules.body(event.toJson(IsoAt), w.agentName)
        var attempt = 1
        while (true) {
            // The URL rules are checked again on every attempt, because settings and the tailnet
            // domain can change between retries.
            val rules = CallbackRules.check(url, CallbackRules.tailnetDomain(
                app.listener.value.magicDns),
                app.settings.allowInternetCallbacks)
            val why = when {
                rules is CallbackRules.Check.Ok -> try {
                    val headers = CallbackRules.headers(secret, System.currentTimeMillis() / 1000,
                        event.id.toString(), bytes, appVersion(app))
                    // The callback goes to the agent and carries agent state.
                    val status = Outbound.on(
                        Outbound.Actor.agent(w.agentId, w.agentName),
                        Outbound.Hint("Watch callback URL", "Watch ${w.id}: ${event.type} to the agent",
                            listOf("agent_state")),
                    ) {
                        SafeHttp.post(url, rules.policy, headers, bytes, 10_000L, rules.extraPort)
                    }
                    if (CallbackRules.success(status)) {
                        app.log.system("diagnostic", "watch",
                            "Watch callback to $host: HTTP $status (${event.type})")
                        return
                    }
                    "HTTP $status"
                } catch (e: SafeHttp.Failure) {
                    e.reason.name.lowercase()
                } catch (e: Exception) { "error" }
                else -> "not allowed"
            }
            // If the URL is no longer allowed, or nextDelayMs returns null, delivery gives up at
            // once.
            val delayMs = if (rules is CallbackRules.Check.Ok) CallbackRules.nextDelayMs(attempt) else null
            if (delayMs == null) {
                // Giving up is a log line, not an event.
                app.log.system("diagnostic", "watch",
                    "Watch callback to $host failed ($why), giving up; the event is still in /v1/events",
                    "warn")
                return
            }
            app.log.system("diagnostic", "watch",
                "Watch callback to $host failed ($why), retrying in ${CallbackRules.delayWords(delayMs)}",
                "warn")
            delay(delayMs)
            attempt += 1
        }
    }

    /**
     * Pauses or resumes one of the agent's watches: the running loop is
     * cancelled and a fresh one started, which skips the checks while
     * the watch is paused. The stored watch keeps the flag.
     */
    suspend fun setPaused(agent: String, id: String, paused: Boolean): JSONObject =
        pauseLock.withLock {
            val watch = get(agent, id) ?: throw ErrorCatalog.error("not_found", "No watch for you.")
            // Wait out the in-flight check rather than racing it: the
            // cancellation is cooperative, the loop observes it at its
            // next suspension point.
            watch.job?.cancelAndJoin()
            watch.userPaused = paused
            save(watch)
            // A loop is started even when paused. It skips checks but still ends the watch on
            // expiry or lost access.
            watch.job = scope.launch { pauseLoop(this@Watches, watch) }
            // Paused watches no longer keep the wake lock, so it is recomputed.
            updateWake()
            app.interactions.event(agent, if (paused) "watch.paused" else "watch.resumed",
                JSONObject().put("watch_id", id))
            watch.json(full = false)
        }

    private fun save(w: Watch) {
        // This check keeps a late write from a running tick from storing an ended watch again.
        if (synchronized(watches) { watches[w.id] } !== w) return // ended watches leave no storage behind
        prefs.edit().putString(w.id, JSONObject()
            .put("agent_id", w.agentId).put("agent", w.agentName).put("request", w.request)
            .put("user_paused", w.userPaused)
            .put("created_at", w.createdAt).put("expires_at", w.expiresAt).put("checks", w.checks)
            .put("matches", w.matches).put("last_match_at", w.lastMatchAt)
            .put("checks_local", w.checksLocal).put("checks_paid", w.checksPaid)
            .put("paid_cost_usd", w.paidCostUsd).put("skipped_over_paid_cap", w.skippedCap)
            .put("rules_fired", w.rulesFired)
            .toString()).apply()
    }

    // A watch ends exactly once (removal from the map guards it), and
    // the file disappears with it; a write after that is cancelled by
    // the same check.
    private fun saveTally(w: Watch) {
        val state = w.tally ?: return
        if (synchronized(watches) { watches[w.id] } !== w) return
        // The snapshot is taken under the state's lock, and the file is written outside it.
        val snapshot = synchronized(state) { state.json().toString() }
        runCatching {
            if (!tallyDir.exists()) tallyDir.mkdirs()
            // Writing a temp file and renaming it leaves the previous file whole if the write is
            // interrupted.
            val tmp = File(tallyDir, "${w.id}.json.tmp")
            tmp.writeText(snapshot)
            if (!tmp.renameTo(File(tallyDir, "${w.id}.json")))
                throw java.io.IOException("rename failed")
            // The time is only set on success, so a failed save is retried on the next check
            // instead of 60 s later.
            w.tallySavedAt = System.currentTimeMillis()
        }.onFailure { e ->
            // Counting continues in memory.
            app.log.system("diagnostic", "watch",
                "Watch ${w.id}: couldn't save its tally (${e.javaClass.simpleName})", "warn")
        }
    }

    private fun loadTally(id: String): WatchTally.State? = runCatching {
        // A missing or corrupt file yields null.
        WatchTally.State.from(JSONObject(File(tallyDir, "$id.json").readText()))
    }.getOrNull()

    /**
     * The tally body of a watch: the tally summary plus one tabulated
     * episode set; null when the watch doesn't exist, an empty object
     * for one without a tally_rules block.
     */
    fun tallyOf(agentId: String, id: String, days: Int, label: String?): JSONObject? {
        val watch = get(agentId, id) ?: return null
        val counting = watch.spec.tally ?: return JSONObject()
        val state = watch.tally ?: return JSONObject()
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        return synchronized(state) {
            WatchTally.summary(counting, state, now, zone, watch.spec.intervalS)
                .put("watch_id", watch.id)
                .put("label", watch.spec.label)
                .put("episodes", WatchTally.episodesJson(counting, state, now, zone, watch.spec.intervalS, days, label))
                .put("rules_fired", watch.rulesFired)
        }
    }

    /**
     * Stored entries are keyed by watch id.
     */
    private fun forget(id: String) = prefs.edit().remove(id).apply()

    /** A refusal with the extra fields the contract's error takes. */
    class Refused(val code: String, message: String, val extra: Map<String, Any?> = emptyMap()) : Exception(message)
}
