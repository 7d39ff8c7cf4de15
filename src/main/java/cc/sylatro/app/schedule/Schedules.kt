package cc.sylatro.app.schedule

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.app.NotificationCompat
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.EndpointSpec
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.capability.SpeakerQueue
import cc.sylatro.app.capability.SpeakerRules
import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.SafeHttp
import cc.sylatro.app.outbound.Outbound
import java.io.File
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The agents' schedules: one record per agent (the approved manifest, the one awaiting the owner,
 * the polled source, the run state of each action and the saved files), kept in
 * `files/schedules/schedules.json`, with the saved files beside it. [tick] runs what is due and arms
 * the alarm that reaches [ScheduleAlarmReceiver] for the next slot.
 */
class Schedules(private val app: BridgeApp) {

    private val dir = File(app.filesDir, "schedules").apply { mkdirs() }
    private val file = File(dir, "schedules.json")
    private val lock = Any()
    /** agent id -> record; guarded by [lock]. */
    private val records: MutableMap<String, JSONObject> = load()
    private val listeners = mutableListOf<() -> Unit>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** One tick at a time, so two ticks never run the same slot. */
    private val ticking = Mutex()
    /** Router for scheduled calls, bound to the running service; rebuilt when the service changes. */
    @Volatile private var router: Pair<BridgeService, ApiServer>? = null

    // ── Lifecycle ──────────────────────────────────────────────────────────

    /** Creates the notification channel and runs a first tick, which arms the alarm. */
    fun start() {
        app.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, app.getString(R.string.schedule_title), NotificationManager.IMPORTANCE_DEFAULT),
        )
        tickSoon()
    }

    /** Runs [tick] in the background. */
    fun tickSoon() {
        scope.launch { runCatching { tick() } }
    }

    /** Drops the schedules (and files) of agents that no longer exist. */
    fun onAgentsChanged() {
        val gone = synchronized(lock) { records.keys.filter { app.agents.get(it) == null } }
        gone.forEach { remove(it) }
    }

    fun addListener(l: () -> Unit) { synchronized(listeners) { listeners.add(l) } }

    fun removeListener(l: () -> Unit) { synchronized(listeners) { listeners.remove(l) } }

    /** The phone's time zone, used for manifests without one. */
    fun zone(): ZoneId = ZoneId.systemDefault()

    // ── Records ────────────────────────────────────────────────────────────

    /** Every agent's record, by agent id (copies). */
    fun all(): Map<String, JSONObject> = synchronized(lock) { records.mapValues { JSONObject(it.value.toString()) } }

    /** A copy of [agentId]'s record: `active`, `pending`, `source`, `paused`, `state`, `assets`; null without one. */
    fun record(agentId: String): JSONObject? = synchronized(lock) { records[agentId]?.let { JSONObject(it.toString()) } }

    /**
     * Parses and checks [manifest] for [agent]; calls must name an endpoint a schedule may use.
     * [since] is when it came (received or approved), the start of actions that name none.
     */
    fun parse(agent: Agent, manifest: JSONObject, since: Long = System.currentTimeMillis()): ScheduleRules.Manifest =
        ScheduleRules.parse(manifest, zone(), since, SpeakerRules::urlAllowed) { method, path ->
            val spec = match(method, path)?.first
            when {
                spec == null -> "No endpoint $method $path. GET /v1/guide lists them."
                !schedulable(spec) -> "$method $path can't be scheduled."
                else -> null
            }
        }

    /**
     * Stores [manifest] as [agent]'s proposal for the owner to approve, or reports it already
     * running when it is the approved one. [source] is the polled URL it came from.
     */
    fun submit(agent: Agent, manifest: JSONObject, source: JSONObject?): JSONObject {
        val parsed = try { parse(agent, manifest) } catch (e: ScheduleRules.Invalid) {
            throw ErrorCatalog.error("invalid_parameter", e.message ?: "The manifest is not valid.")
        }
        val now = System.currentTimeMillis()
        val status = synchronized(lock) {
            val r = records.getOrPut(agent.id) { JSONObject() }
            source?.let { r.put("source", it) }
            if (r.optJSONObject("active")?.optString("digest") == parsed.digest) {
                // Resubmitting the running manifest drops any other proposal.
                r.remove("pending")
                "active"
            } else if (r.optJSONObject("pending")?.optString("digest") == parsed.digest) {
                // The same proposal again (a polled URL without ETag) is not announced twice.
                "waiting"
            } else {
                r.put("pending", JSONObject().put("manifest", manifest).put("digest", parsed.digest).put("received_at", now))
                "awaiting_owner"
            }
        }
        save()
        if (status == "awaiting_owner") {
            app.log.system("audit", "schedule", "${agent.name} proposed scheduled actions (${parsed.actions.size})")
            notifyOwner(agent)
        }
        changed()
        return JSONObject().put("status", if (status == "waiting") "awaiting_owner" else status)
            .put("digest", parsed.digest).put("actions", parsed.actions.size)
    }

    /**
     * Fetches the manifest at `url` now and submits it; keeps the URL as the record's source,
     * polled every `poll_minutes`. Null when the manifest is unchanged since the last fetch (ETag).
     */
    fun poll(agent: Agent, source: JSONObject): JSONObject? {
        val url = source.getString("url")
        val previous = record(agent.id)?.optJSONObject("source")?.takeIf { it.optString("url") == url }
        val etag = previous?.optString("etag")?.takeIf { it.isNotEmpty() }
        val now = System.currentTimeMillis()
        val result = try {
            Outbound.on(Outbound.Actor.agent(agent.id, agent.name),
                Outbound.Hint("Schedule manifest URL", "Fetch ${agent.name}'s schedule manifest")) {
                SafeHttp.get(url, SafeHttp.Policy.PUBLIC, 30_000L, ScheduleRules.MAX_MANIFEST_BYTES.toLong(),
                    headers = etag?.let { mapOf("If-None-Match" to it) } ?: emptyMap(), maxRedirects = 3)
            }
        } catch (e: SafeHttp.Failure) {
            sourceState(agent.id, url, source, etag, now, "Fetch failed: ${e.reason.name.lowercase()}")
            throw ErrorCatalog.error("upstream_failed", "The manifest URL couldn't be fetched (${e.reason.name.lowercase()}).",
                mapOf("reason" to e.reason.name.lowercase()))
        }
        if (result.status == 304) {
            sourceState(agent.id, url, source, etag, now, null)
            return null
        }
        if (result.status != 200) {
            sourceState(agent.id, url, source, etag, now, "HTTP ${result.status}")
            throw ErrorCatalog.error("upstream_failed", "The manifest URL answered HTTP ${result.status}.",
                mapOf("upstream_status" to result.status))
        }
        val manifest = runCatching { JSONObject(String(result.bytes ?: ByteArray(0), Charsets.UTF_8)) }.getOrNull()
        if (manifest == null) {
            sourceState(agent.id, url, source, etag, now, "Not a JSON manifest")
            throw ErrorCatalog.error("invalid_parameter", "The manifest URL didn't return a JSON object.")
        }
        val stored = JSONObject(source.toString()).put("last_poll", now)
            .put("etag", result.header("etag") ?: JSONObject.NULL)
        return try {
            submit(agent, manifest, stored)
        } catch (e: Exception) {
            sourceState(agent.id, url, source, etag, now, e.message ?: "Invalid manifest")
            throw e
        }
    }

    /** Records a poll of [url] that did not submit a manifest. */
    private fun sourceState(agentId: String, url: String, source: JSONObject, etag: String?, now: Long, error: String?) {
        synchronized(lock) {
            records.getOrPut(agentId) { JSONObject() }.put("source", JSONObject(source.toString())
                .put("url", url).put("etag", etag ?: JSONObject.NULL).put("last_poll", now)
                .put("last_error", error))
        }
        save(); changed()
    }

    /** The owner approves [agentId]'s pending manifest: it replaces the running one. */
    fun approve(agentId: String) {
        val agent = app.agents.get(agentId) ?: throw IllegalStateException("No such agent.")
        val pending = synchronized(lock) { records[agentId]?.optJSONObject("pending") }
            ?: throw IllegalStateException("Nothing is waiting for approval.")
        val manifest = parse(agent, pending.getJSONObject("manifest"))
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val r = records.getOrPut(agentId) { JSONObject() }
            // Run state is kept for actions that are unchanged, so their series go on.
            val old = r.optJSONObject("state") ?: JSONObject()
            val oldDigests = r.optJSONObject("digests") ?: JSONObject()
            val state = JSONObject(); val digests = JSONObject()
            manifest.actions.forEach { a ->
                digests.put(a.id, a.digest)
                if (oldDigests.optString(a.id) == a.digest) old.optJSONObject(a.id)?.let { state.put(a.id, it) }
            }
            r.put("active", JSONObject().put("manifest", pending.getJSONObject("manifest"))
                .put("digest", manifest.digest).put("approved_at", now))
            r.put("state", state).put("digests", digests)
            r.remove("pending")
        }
        save()
        cancelNotice(agentId)
        app.log.system("audit", "schedule", "Owner approved ${agent.name}'s scheduled actions")
        app.interactions.event(agentId, "schedule.approved", JSONObject()
            .put("digest", manifest.digest).put("actions", manifest.actions.size))
        changed()
        tickSoon()
    }

    /** The owner declines [agentId]'s pending manifest; the running one goes on. */
    fun decline(agentId: String) {
        val had = synchronized(lock) { records[agentId]?.remove("pending") != null }
        if (!had) return
        dropEmpty(agentId)
        save()
        cancelNotice(agentId)
        app.log.system("audit", "schedule", "Owner declined ${app.agents.get(agentId)?.name ?: "an agent"}'s scheduled actions")
        changed()
    }

    /** Pauses or resumes [agentId]'s approved schedule; [by] is true when the owner did it. */
    fun setPaused(agentId: String, paused: Boolean, by: Boolean) {
        synchronized(lock) {
            val r = records[agentId] ?: return
            if (paused) r.put("paused", true) else r.remove("paused")
        }
        save()
        val who = if (by) "Owner" else (app.agents.get(agentId)?.name ?: "An agent")
        app.log.system("audit", "schedule",
            "$who ${if (paused) "paused" else "resumed"} ${app.agents.get(agentId)?.name ?: "an agent"}'s scheduled actions")
        changed()
        tickSoon()
    }

    /** Removes [agentId]'s schedule; its saved files go too unless [keepAssets]. */
    fun remove(agentId: String, keepAssets: Boolean = false) {
        synchronized(lock) {
            val r = records[agentId] ?: return
            val assets = r.optJSONObject("assets")
            if (keepAssets && assets != null && assets.length() > 0) {
                records[agentId] = JSONObject().put("assets", assets)
            } else {
                records.remove(agentId)
                agentDir(agentId).deleteRecursively()
            }
        }
        save()
        cancelNotice(agentId)
        changed()
    }

    /** Runs action [actionId] of [agentId]'s approved schedule now, outside its timing. */
    suspend fun runNow(agentId: String, actionId: String): JSONObject {
        val agent = app.agents.get(agentId) ?: throw ErrorCatalog.error("not_found", "No approved schedule.")
        val active = record(agentId)?.optJSONObject("active") ?: throw ErrorCatalog.error("not_found", "No approved schedule.")
        val manifest = parse(agent, active.getJSONObject("manifest"), active.optLong("approved_at"))
        val action = manifest.actions.firstOrNull { it.id == actionId }
            ?: throw ErrorCatalog.error("not_found", "No action \"$actionId\" in the approved schedule.")
        return runChain(agent, manifest, action, System.currentTimeMillis())
    }

    // ── Assets ─────────────────────────────────────────────────────────────

    /** [agentId]'s saved files: name -> {name, mime, size, sha256, created_at, by}. */
    fun assets(agentId: String): JSONObject =
        synchronized(lock) { JSONObject((records[agentId]?.optJSONObject("assets") ?: JSONObject()).toString()) }

    /** One saved file's entry, or null. */
    fun asset(agentId: String, name: String): JSONObject? = assets(agentId).optJSONObject(name)

    /** Where a saved file's bytes are kept. */
    fun assetFile(agentId: String, asset: JSONObject): File = File(agentDir(agentId), asset.getString("name"))

    /** Deletes one saved file; false when there is none of that name. */
    fun deleteAsset(agentId: String, name: String): Boolean {
        val removed = synchronized(lock) { records[agentId]?.optJSONObject("assets")?.remove(name) } ?: return false
        File(agentDir(agentId), name).delete()
        dropEmpty(agentId)
        save(); changed()
        return removed is JSONObject
    }

    /** Stores [bytes] as [agentId]'s file [name], within the per-agent limits (oldest files make room). */
    private fun saveAsset(agentId: String, name: String, bytes: ByteArray, mime: String, by: String): JSONObject {
        if (bytes.size > ScheduleRules.MAX_ASSET_BYTES) throw IllegalStateException("The file is over 25 MB.")
        val entry = JSONObject().put("name", name).put("mime", mime).put("size", bytes.size.toLong())
            .put("sha256", ScheduleRules.sha256(bytes)).put("created_at", System.currentTimeMillis()).put("by", by)
        synchronized(lock) {
            val assets = records.getOrPut(agentId) { JSONObject() }.optJSONObject("assets")
                ?: JSONObject().also { records[agentId]!!.put("assets", it) }
            assets.remove(name)
            // The oldest files go first until this one fits the count and size limits.
            val others = assets.keys().asSequence().map { assets.getJSONObject(it) }.sortedBy { it.optLong("created_at") }.toMutableList()
            while (others.isNotEmpty() && (others.size + 1 > ScheduleRules.MAX_AGENT_ASSETS ||
                    others.sumOf { it.optLong("size") } + bytes.size > ScheduleRules.MAX_AGENT_ASSET_BYTES)) {
                val drop = others.removeAt(0)
                assets.remove(drop.getString("name"))
                File(agentDir(agentId), drop.getString("name")).delete()
            }
            File(agentDir(agentId).apply { mkdirs() }, name).writeBytes(bytes)
            assets.put(name, entry)
        }
        save(); changed()
        return entry
    }

    // ── Running ────────────────────────────────────────────────────────────

    /**
     * Runs every due slot of every approved, unpaused schedule, reports missed slots, polls the
     * sources that are due, drops files older than 30 days, then arms the alarm for the next slot.
     */
    suspend fun tick() = ticking.withLock {
        val now = System.currentTimeMillis()
        var next: Long? = null
        fun soonest(t: Long?) { if (t != null && (next == null || t < next!!)) next = t }
        val on = app.settings.isOn("schedule")
        for ((agentId, r) in all()) {
            pruneAssets(agentId, r, now)
            val agent = app.agents.get(agentId) ?: continue
            if (!on) continue
            r.optJSONObject("source")?.let { source ->
                val every = source.optInt("poll_minutes", 60) * 60_000L
                val due = source.optLong("last_poll") + every
                if (due <= now) {
                    runCatching { poll(agent, JSONObject().put("url", source.getString("url"))
                        .put("poll_minutes", source.optInt("poll_minutes", 60))) }
                    soonest(now + every)
                } else soonest(due)
            }
            val active = r.optJSONObject("active") ?: continue
            if (r.optBoolean("paused")) continue
            val manifest = runCatching { parse(agent, active.getJSONObject("manifest"), active.optLong("approved_at")) }.getOrNull() ?: continue
            for (action in manifest.actions) {
                if (action.whenSpec is ScheduleRules.When.After) continue
                val entry = stateOf(agentId, action.id)
                val last = if (entry.has("last_slot")) entry.getLong("last_slot") else null
                val due = ScheduleRules.due(action.whenSpec, last, entry.optInt("consumed"), now)
                if (due.lastConsumed != last || due.consumedAfter != entry.optInt("consumed")) {
                    updateState(agentId, action.id) {
                        it.put("last_slot", due.lastConsumed ?: JSONObject.NULL).put("consumed", due.consumedAfter)
                    }
                }
                if (due.skipped > 0) {
                    app.interactions.event(agentId, "schedule.missed", JSONObject()
                        .put("id", action.id).put("name", action.name ?: JSONObject.NULL)
                        .put("skipped", due.skipped)
                        .put("note", "Slots more than ${action.whenSpec.grace / 60_000} minutes late are skipped."))
                }
                due.run?.let { slot -> runChain(agent, manifest, action, slot) }
                soonest(due.next)
            }
        }
        arm(next)
    }

    /** Runs [action] for [slot], then the actions that run after it, while each succeeds. */
    private suspend fun runChain(agent: Agent, manifest: ScheduleRules.Manifest, action: ScheduleRules.Action, slot: Long): JSONObject {
        val result = run(agent, action, slot)
        if (result.optString("status") == "ok") {
            manifest.actions.filter { (it.whenSpec as? ScheduleRules.When.After)?.action == action.id }
                .forEach { runChain(agent, manifest, it, slot) }
        }
        return result
    }

    /** Runs one action for [slot], records the outcome and emits `schedule.ran`. */
    private suspend fun run(agent: Agent, action: ScheduleRules.Action, slot: Long): JSONObject {
        val out = JSONObject().put("id", action.id).put("name", action.name ?: JSONObject.NULL)
            .put("slot", ScheduleRules.iso(slot, zone()))
        try {
            val produced: ScheduleRules.Payload? = when (val d = action.action) {
                is ScheduleRules.Do.Call -> {
                    val (status, type, bytes) = call(agent, d)
                    out.put("http", status)
                    if (status !in 200..299) throw IllegalStateException(
                        runCatching { JSONObject(String(bytes)).optString("error") }.getOrNull()?.ifEmpty { null } ?: "HTTP $status")
                    // Small JSON results come back inside the event.
                    if (type.startsWith("application/json") && bytes.size <= SMALL_RESULT)
                        runCatching { out.put("result", org.json.JSONTokener(String(bytes)).nextValue()) }
                    ScheduleRules.payload(type, bytes) { Base64.decode(it, Base64.DEFAULT) }
                }
                is ScheduleRules.Do.Download -> download(agent, d)
                is ScheduleRules.Do.Send -> loadAsset(agent.id, d.asset)
                is ScheduleRules.Do.Show -> { show(agent, d); null }
                is ScheduleRules.Do.Play -> { play(agent, d); null }
                is ScheduleRules.Do.Delete -> {
                    if (!deleteAsset(agent.id, d.asset)) throw IllegalStateException("No saved file \"${d.asset}\".")
                    null
                }
            }
            if (produced != null) {
                action.saveAs?.let { name ->
                    saveAsset(agent.id, name, produced.bytes, produced.mime, action.id)
                    out.put("saved_as", name)
                }
                action.sendTo?.let { send(agent, action, slot, it, produced) }
            }
            out.put("status", "ok")
        } catch (e: Exception) {
            out.put("status", "error").put("error", e.message ?: e.javaClass.simpleName)
        }
        val now = System.currentTimeMillis()
        updateState(agent.id, action.id) {
            it.put("runs", it.optInt("runs") + 1).put("last_run_at", now)
                .put("last_status", out.getString("status"))
                .put("last_error", out.optString("error").ifEmpty { null })
        }
        app.interactions.event(agent.id, "schedule.ran", out)
        changed()
        return out
    }

    /** Dispatches a scheduled call as [agent] through the running service. */
    private suspend fun call(agent: Agent, d: ScheduleRules.Do.Call): Triple<Int, String, ByteArray> {
        val (spec, pathParams) = match(d.method, d.path) ?: throw IllegalStateException("No endpoint ${d.method} ${d.path}.")
        if (!schedulable(spec)) throw IllegalStateException("${d.method} ${d.path} can't be scheduled.")
        val api = api() ?: throw IllegalStateException("Sylatro's listener is off, so scheduled calls can't run.")
        val outcome = api.dispatch(spec, agent, "schedule", d.query, pathParams, JSONObject(d.body.toString()), null, "schedule")
        return Triple(outcome.status, outcome.contentType, outcome.bytes)
    }

    /** Downloads a file for [agent], checking its size and, when given, its SHA-256. */
    private fun download(agent: Agent, d: ScheduleRules.Do.Download): ScheduleRules.Payload {
        val r = Outbound.on(Outbound.Actor.agent(agent.id, agent.name),
            Outbound.Hint("Schedule download", "Scheduled download for ${agent.name}")) {
            SafeHttp.get(d.url, SafeHttp.Policy.PUBLIC, 120_000L, d.maxBytes, maxRedirects = 3)
        }
        if (r.status != 200) throw IllegalStateException("Download answered HTTP ${r.status}.")
        val bytes = r.bytes ?: ByteArray(0)
        if (d.sha256 != null && ScheduleRules.sha256(bytes) != d.sha256) throw IllegalStateException("The download's SHA-256 doesn't match.")
        val mime = d.mime ?: r.header("content-type")?.substringBefore(';')?.trim()?.ifEmpty { null } ?: "application/octet-stream"
        return ScheduleRules.Payload(bytes, mime)
    }

    /** POSTs [payload] to the action's send_to URL with its type, action and slot. */
    private fun send(agent: Agent, action: ScheduleRules.Action, slot: Long, to: ScheduleRules.SendTo, payload: ScheduleRules.Payload) {
        val headers = LinkedHashMap(to.headers)
        headers["Content-Type"] = payload.mime
        headers["X-Sylatro-Action"] = action.id
        headers["X-Sylatro-Slot"] = ScheduleRules.iso(slot, zone())
        val status = Outbound.on(Outbound.Actor.agent(agent.id, agent.name),
            Outbound.Hint("Schedule send_to URL", "Scheduled result of ${action.id} to the agent's address")) {
            SafeHttp.post(to.url, SafeHttp.Policy.PUBLIC, headers, payload.bytes, 60_000L)
        }
        if (status !in 200..299) throw IllegalStateException("send_to answered HTTP $status.")
    }

    /** Shows a saved file to the owner: a picture as a notification with the image, text as its body. */
    private fun show(agent: Agent, d: ScheduleRules.Do.Show) {
        val asset = loadAsset(agent.id, d.asset)
        val b = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(d.title)
            .setSubText(agent.name)
            .setAutoCancel(true)
        if (asset.mime.startsWith("image/")) {
            val bitmap = BitmapFactory.decodeByteArray(asset.bytes, 0, asset.bytes.size)
                ?: throw IllegalStateException("\"${d.asset}\" isn't a readable image.")
            b.setContentText(d.text).setLargeIcon(bitmap)
                .setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(d.text))
        } else if (asset.mime.startsWith("text/")) {
            val text = d.text ?: String(asset.bytes, Charsets.UTF_8).take(4_000)
            b.setContentText(text).setStyle(NotificationCompat.BigTextStyle().bigText(text))
        } else throw IllegalStateException("\"${d.asset}\" is ${asset.mime}; show takes images and text.")
        app.getSystemService(NotificationManager::class.java)
            .notify(SHOW_ID + Math.floorMod((agent.id + d.asset).hashCode(), 1000), b.build())
    }

    /** Queues a saved audio file on the phone's speaker. */
    private fun play(agent: Agent, d: ScheduleRules.Do.Play) {
        val asset = loadAsset(agent.id, d.asset)
        if (!asset.mime.startsWith("audio/")) throw IllegalStateException("\"${d.asset}\" is ${asset.mime}; play takes audio.")
        val file = app.speaker.newFile(asset.mime.substringAfter('/').filter { it.isLetterOrDigit() }.take(8).ifEmpty { "bin" })
        file.writeBytes(asset.bytes)
        app.speaker.enqueue(SpeakerQueue.Item(
            id = UUID.randomUUID().toString().take(12), agentId = agent.id, agent = agent.name, file = file,
            caption = d.caption, tourId = null, urgent = false), "after_current")
    }

    private fun loadAsset(agentId: String, name: String): ScheduleRules.Payload {
        val a = asset(agentId, name) ?: throw IllegalStateException("No saved file \"$name\".")
        return ScheduleRules.Payload(assetFile(agentId, a).readBytes(), a.optString("mime", "application/octet-stream"))
    }

    /** Drops [agentId]'s files older than 30 days. */
    private fun pruneAssets(agentId: String, r: JSONObject, now: Long) {
        val assets = r.optJSONObject("assets") ?: return
        assets.keys().asSequence().toList()
            .filter { now - assets.getJSONObject(it).optLong("created_at") > ASSET_DAYS * 86_400_000L }
            .forEach { deleteAsset(agentId, it) }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    /** The endpoint [method] [path] names among the installed modules, with its path parameters. */
    private fun match(method: String, path: String): Pair<EndpointSpec, Map<String, String>>? {
        val seg = path.split('/')
        for (spec in app.registry.modules.flatMap { it.endpoints }) {
            if (spec.method != method) continue
            val pat = spec.fullPath.split('/')
            if (pat.size != seg.size) continue
            val params = linkedMapOf<String, String>()
            val ok = pat.indices.all { i ->
                if (pat[i].startsWith("{")) { params[pat[i].trim('{', '}')] = seg[i]; seg[i].isNotEmpty() }
                else pat[i] == seg[i]
            }
            if (ok) return spec to params
        }
        return null
    }

    /** Schedules call authenticated endpoints, except schedule, feedback, MCP and developer-only ones. */
    private fun schedulable(spec: EndpointSpec): Boolean =
        spec.auth && spec.power == null && spec.capability !in setOf("schedule", "feedback", "mcp")

    /** A dispatch router bound to the running service; null while Sylatro is off. */
    private fun api(): ApiServer? {
        val svc = BridgeService.running ?: return null
        router?.let { if (it.first === svc) return it.second }
        synchronized(this) {
            router?.let { if (it.first === svc) return it.second }
            val api = ApiServer(svc, emptyList(), app.settings.port)
            api.prepareRelay()
            router = svc to api
            return api
        }
    }

    private fun stateOf(agentId: String, actionId: String): JSONObject =
        synchronized(lock) { JSONObject((records[agentId]?.optJSONObject("state")?.optJSONObject(actionId) ?: JSONObject()).toString()) }

    private fun updateState(agentId: String, actionId: String, change: (JSONObject) -> Unit) {
        synchronized(lock) {
            val r = records[agentId] ?: return
            val state = r.optJSONObject("state") ?: JSONObject().also { r.put("state", it) }
            change(state.optJSONObject(actionId) ?: JSONObject().also { state.put(actionId, it) })
        }
        save()
    }

    /** Forgets a record that holds nothing any more. */
    private fun dropEmpty(agentId: String) {
        synchronized(lock) {
            val r = records[agentId] ?: return
            if (!r.has("active") && !r.has("pending") && !r.has("source") && (r.optJSONObject("assets")?.length() ?: 0) == 0)
                records.remove(agentId)
        }
    }

    /** Arms (or cancels) the alarm that reaches [ScheduleAlarmReceiver] at [at]. */
    private fun arm(at: Long?) {
        val am = app.getSystemService(AlarmManager::class.java)
        val pi = PendingIntent.getBroadcast(app, 0, Intent(app, ScheduleAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (at == null) am.cancel(pi) else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    /** Tells the owner a manifest waits for approval; the tap opens [ScheduleActivity]. */
    private fun notifyOwner(agent: Agent) {
        val tap = PendingIntent.getActivity(app, NOTICE_ID, Intent(app, ScheduleActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(app.getString(R.string.schedule_notif_title))
            .setContentText(app.getString(R.string.schedule_notif_text, agent.name))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        runCatching { app.getSystemService(NotificationManager::class.java).notify(noticeId(agent.id), n) }
    }

    private fun cancelNotice(agentId: String) {
        app.getSystemService(NotificationManager::class.java).cancel(noticeId(agentId))
    }

    private fun noticeId(agentId: String) = NOTICE_ID + Math.floorMod(agentId.hashCode(), 1000)

    private fun agentDir(agentId: String) = File(dir, ScheduleRules.sha256(agentId.toByteArray()).take(16))

    private fun load(): MutableMap<String, JSONObject> {
        val out = LinkedHashMap<String, JSONObject>()
        runCatching {
            val o = JSONObject(file.readText())
            o.keys().forEach { out[it] = o.getJSONObject(it) }
        }
        return out
    }

    /** Writes the records through a temporary file, so a crash never leaves half a file. */
    private fun save() {
        synchronized(lock) {
            val tmp = File(dir, "schedules.json.tmp")
            tmp.writeText(JSONObject(records as Map<*, *>).toString())
            tmp.renameTo(file)
        }
    }

    private fun changed() {
        synchronized(listeners) { listeners.toList() }.forEach { runCatching { it() } }
    }

    companion object {
        const val CHANNEL = "schedule"
        /** Saved files are kept this many days. */
        const val ASSET_DAYS = 30
        /** JSON results up to this size are put inside `schedule.ran`. */
        const val SMALL_RESULT = 16 * 1024
        private const val NOTICE_ID = 7000
        private const val SHOW_ID = 8000
    }
}
