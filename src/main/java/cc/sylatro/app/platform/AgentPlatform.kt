package cc.sylatro.app.platform

import cc.sylatro.app.AgentBranding
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.Policy
import cc.sylatro.app.api.ApiError
import cc.sylatro.app.planned.ProjectionService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hub of the agent control tools (`/v2` and `POST /mcp`): grants that last 16 hours, durable
 * operations that may wait for the owner's approval on the phone (5 minutes), the engines beside it
 * (files, deliveries, applet events, workflows, device tools) and a one-second tick loop.
 */
class AgentPlatform(val app: BridgeApp) {
    val store = PlatformStore(app)
    /** Runs operations, deliveries and workflow runs; one failure never cancels the others. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val files = DeviceFiles(app, store)
    internal val delivery = DeliveryManager(this)
    internal val applicationEvents = ApplicationEvents(this)
    val workflows = WorkflowEngine(this)
    val tools = DeviceTools(this)
    val peripherals = PeripheralTools(app)
    internal val sessions = ControlSessions(this)

    private val counter = AtomicLong()
    /** Grows on every change of grants, operations, interactions or sessions. */
    val epoch: Long get() = counter.get()
    private val changes = MutableStateFlow(0L)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /** Running operation jobs by operation id. */
    private val running = ConcurrentHashMap<String, Job>()

    init {
        // Operations that were running when Sylatro stopped may or may not have happened.
        scope.launch {
            runCatching {
                store.list(kind = "operation", limit = 1_000).filter { it.optString("status") == "running" }.forEach {
                    finish(it, "unknown_outcome", error = "interrupted", message = "Sylatro restarted while this ran")
                }
            }
            while (isActive) {
                runCatching { tick() }
                delay(1_000)
            }
        }
    }

    /** One pass of the timers: approval expiry, deliveries and timed workflows. */
    private suspend fun tick() {
        val now = System.currentTimeMillis()
        store.list(kind = "operation", limit = 1_000).filter {
            it.optString("status") == "awaiting_owner" && it.optLong("expires_at") in 1..now
        }.forEach { finish(it, "expired", error = "approval_expired", message = "The owner did not approve within 5 minutes") }
        store.list(kind = "interaction", limit = 1_000).filter {
            it.optString("status") == "pending" && it.optLong("expires_at") in 1..now
        }.forEach {
            store.save(it.getString("agent_id"), "interaction", it.put("status", "expired"))
            store.emit(it.getString("agent_id"), "interaction.expired", it.getString("id"))
            changed()
        }
        sessions.tick()
        delivery.tick()
        if (app.settings.listenerEnabled) workflows.tick()
    }

    // ─── agents and grants ───────────────────────────────────────────────────

    /** The paired agent, or 401 when it was removed. */
    fun getAgent(id: String): Policy.Agent =
        app.policy.agents().firstOrNull { it.id == id }
            ?: throw ApiError(401, "unauthorized", "Agent was removed")

    fun hasGrant(agent: String, scope: String): Boolean = store.allowed(agent, scope)

    /** Throws agent_not_allowed without the grant, or the first blocker of the capability. */
    fun authorize(agent: String, scope: String) {
        if (!hasGrant(agent, scope)) {
            throw ApiError(403, "agent_not_allowed", "Ask the owner to grant $scope in Device tools on the phone")
        }
        val capability = Capabilities.all.firstOrNull { it.id == scope } ?: return
        val blockers = Capabilities.blockers(app, capability)
        if (blockers.isNotEmpty()) throw ApiError(
            409, blockers.first(), "$scope is not ready on the phone",
            mapOf("blockers" to JSONArray(blockers), "user_action_required" to true),
        )
    }

    /** The owner's switch for one scope of one agent; it lasts 16 hours. */
    fun grant(agent: String, scope: String) {
        store.grant(agent, scope, System.currentTimeMillis() + GRANT_MS)
        store.emit(agent, "grant.changed", scope)
        changed()
    }

    fun revoke(agent: String, scope: String) {
        store.revoke(agent, scope)
        store.emit(agent, "grant.changed", scope)
        stopRunning { it.optString("agent_id") == agent && it.optString("scope") == scope }
        changed()
    }

    // ─── reads ───────────────────────────────────────────────────────────────

    /** A read tool: answers at once (or after its wait), never creates an operation. */
    suspend fun read(agent: String, tool: String, args: JSONObject, hash: String? = null): JSONObject {
        current(agent, hash)
        return when (tool) {
            "capabilities" -> Capabilities.describe(app, getAgent(agent))
            "operation.get" -> publicView(store.require(args.text("id", 128), agent, "operation"))
            "operation.list" -> JSONObject().put("operations",
                JSONArray(store.list(agent, "operation", args.optInt("limit", 100)).map(::publicView)))
            "session.list" -> JSONObject().put("sessions", JSONArray(store.list(agent, "session")))
            "screen.wait" -> { authorize(agent, "screen.control"); sessions.wait(agent, args) }
            "events" -> {
                authorize(agent, "events.read")
                val after = args.optLong("after", 0)
                waitFor(agent, args) { applicationEvents.events(agent, after).takeIf { it.getJSONArray("events").length() > 0 } }
                    ?: applicationEvents.events(agent, after)
            }
            "interaction.get" -> {
                authorize(agent, "interactions")
                val id = args.text("id", 128)
                waitFor(agent, args) { store.require(id, agent, "interaction").takeIf { it.optString("status") != "pending" } }
                    ?: store.require(id, agent, "interaction")
            }
            "interaction.list" -> {
                authorize(agent, "interactions")
                JSONObject().put("interactions", JSONArray(store.list(agent, "interaction")))
            }
            "file.list" -> { authorize(agent, "files"); files.list(agent) }
            "file.get" -> { authorize(agent, "files"); files.get(agent, args.text("id", 128)) }
            "workflow.list" -> {
                authorize(agent, "workflows")
                JSONObject().put("workflows", JSONArray(store.list(agent, "workflow")))
            }
            "workflow.validate" -> { authorize(agent, "workflows"); workflows.validate(args) }
            "alert.list" -> { authorize(agent, "alerts"); delivery.list(agent) }
            "peripheral.list" -> { authorize(agent, "peripherals"); peripherals.list() }
            "screen.observe" -> {
                authorize(agent, "screen.observe")
                DeviceControlService.instance?.observe(agent, args)
                    ?: ProjectionService.instance?.observe(agent)
                    ?: throw ApiError(409, "screen_share_required", "Start a fresh share session on the phone")
            }
            else -> {
                authorize(agent, Commands.scope(tool))
                tools.read(agent, tool, args)
            }
        }
    }

    /**
     * Long-poll helper: returns the first non-null value of [check] within the request's `wait`
     * seconds (0-55), or null. At most 4 open waits per agent, 32 on the phone.
     */
    private suspend fun waitFor(agent: String, args: JSONObject, check: () -> JSONObject?): JSONObject? {
        val seconds = args.optInt("wait", 0).coerceIn(0, 55)
        check()?.let { return it }
        if (seconds == 0) return null
        if (!app.requests.waits.enter(agent)) throw ApiError(429, "too_many_waits", "At most 4 open waits per agent")
        try {
            return withTimeoutOrNull(seconds * 1000L) {
                var found: JSONObject? = null
                while (found == null) {
                    val seen = changes.value
                    found = check()
                    // Wakes on the next change, or after a second at the latest.
                    if (found == null) withTimeoutOrNull(1_000) { changes.first { it != seen } }
                }
                found
            }
        } finally {
            app.requests.waits.exit(agent)
        }
    }

    // ─── operations ──────────────────────────────────────────────────────────

    /**
     * An action tool: reserves a durable operation under the agent's Idempotency-Key. Commands in
     * [APPROVED] wait for the owner on the phone (5 minutes); the rest start at once. A reused key
     * with the same input replays the same operation.
     */
    suspend fun mutate(agent: String, cmd: String, body: JSONObject, key: String, hash: String? = null): JSONObject {
        current(agent, hash)
        if (cmd !in Commands.mutations) throw ApiError(404, "unknown_tool", "Unknown tool")
        if (cmd == "operation.cancel") return cancelOperation(agent, body.text("id", 128))
        val scope = scopeOf(cmd, body)
        authorize(agent, scope)
        if (cmd == "device.action" && body.optString("type") == "open_file") authorize(agent, "files")
        if (cmd == "notification.reply") authorize(agent, "notifications.read")
        // Checked before the operation exists, so a malformed request never waits for the owner.
        val review = if (cmd == "owner.configure") app.ownerFeatures.review(agent, body) else null
        val (operation, created) = store.reserve(agent, key, cmd, body)
        if (!created) return publicView(operation)
        val identity = AgentBranding.json(getAgent(agent))
        operation.put("scope", scope).put("credential", getAgent(agent).hash).put("identity", identity)
        if (cmd in APPROVED) {
            operation.put("status", "awaiting_owner").put("expires_at", System.currentTimeMillis() + APPROVAL_MS)
            if (review != null) operation.put("review_context", review)
            val saved = store.save(agent, "operation", operation)
            store.emit(agent, "operation.awaiting_owner", saved.getString("id"))
            PlatformNotifications.show(app, saved)
            changed()
            return publicView(saved)
        }
        return publicView(start(store.save(agent, "operation", operation)))
    }

    /** The owner approved an awaiting operation on the phone: it runs now. */
    fun approve(id: String): JSONObject {
        val operation = store.find(id, kind = "operation") ?: throw ApiError(404, "resource_not_found", "No such operation")
        if (operation.optString("status") != "awaiting_owner") throw ApiError(409, "operation_state", "This request is no longer waiting")
        if (operation.optLong("expires_at") <= System.currentTimeMillis()) {
            finish(operation, "expired", error = "approval_expired", message = "The owner did not approve within 5 minutes")
            throw ApiError(409, "approval_expired", "This request expired")
        }
        val agent = operation.getString("agent_id")
        current(agent, operation.optString("credential").ifEmpty { null })
        authorize(agent, operation.getString("scope"))
        operation.put("approved_at", System.currentTimeMillis())
        return publicView(start(store.save(agent, "operation", operation)))
    }

    /** The owner declined an awaiting operation: it never runs. */
    fun deny(id: String): JSONObject {
        val operation = store.find(id, kind = "operation") ?: throw ApiError(404, "resource_not_found", "No such operation")
        if (operation.optString("status") != "awaiting_owner") throw ApiError(409, "operation_state", "This request is no longer waiting")
        return finish(operation, "cancelled", error = "owner_denied", message = "The owner declined this request")
    }

    private fun start(operation: JSONObject): JSONObject {
        val agent = operation.getString("agent_id")
        val id = operation.getString("id")
        val saved = store.save(agent, "operation", operation.put("status", "running").put("started_at", System.currentTimeMillis()))
        changed()
        // Started only once it is in the map, so its finally always removes a present entry.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val result = withTimeout(RUN_MS) { run(agent, saved.getString("command"), saved.getJSONObject("input")) }
                finish(store.require(id, agent, "operation"), "completed", result = result)
            } catch (e: TimeoutCancellationException) {
                finish(store.require(id, agent, "operation"), "unknown_outcome", error = "timeout", message = "The action ran longer than 150 seconds")
            } catch (e: CancellationException) {
                // cancelOperation or a lost grant already recorded the outcome.
            } catch (e: ApiError) {
                finish(store.require(id, agent, "operation"), "failed", error = e.code, message = e.message.orEmpty(),
                    details = JSONObject(e.extra.mapValues { it.value ?: JSONObject.NULL }))
            } catch (e: Exception) {
                finish(store.require(id, agent, "operation"), "failed", error = "action_failed", message = e.message ?: e.javaClass.simpleName)
            } finally {
                running.remove(id)
            }
        }
        running[id] = job
        job.start()
        return saved
    }

    /** Runs one action tool and returns its result. */
    private suspend fun run(agent: String, cmd: String, args: JSONObject): JSONObject = when (cmd) {
        "applet.event", "application.event" -> applicationEvents.receive(agent, args)
        "interaction.create" -> interaction(agent, args)
        "interaction.cancel" -> {
            val record = store.require(args.text("id", 128), agent, "interaction")
            if (record.optString("status") == "pending") {
                store.save(agent, "interaction", record.put("status", "cancelled"))
                store.emit(agent, "interaction.cancelled", record.getString("id"))
                changed()
            }
            record
        }
        "note.create", "feedback.create" -> {
            args.only("text")
            val kind = cmd.substringBefore('.')
            val saved = store.save(agent, kind, JSONObject().put("text", args.text("text", 4096))
                .put("status", "received").put("identity", AgentBranding.json(getAgent(agent))))
            store.emit(agent, "$kind.created", saved.getString("id"))
            changed()
            saved
        }
        "file.put" -> files.put(agent, args)
        "workflow.propose" -> workflows.propose(agent, args)
        "workflow.pause" -> workflows.pause(agent, args.text("id", 128))
        "workflow.run" -> workflows.runOnce(agent, args.text("id", 128))
        "alert.trigger" -> delivery.trigger(agent, args)
        "alert.cancel" -> delivery.cancel(agent, args.text("id", 128))
        "peripheral.action" -> peripherals.action(agent, args)
        "owner.configure" -> app.ownerFeatures.execute(agent, args)
        "device.action" -> tools.action(agent, args)
        "session.request" -> sessions.request(agent, args)
        "session.heartbeat" -> sessions.heartbeat(agent, args)
        "session.stop" -> sessions.stop(agent, args)
        "ui.action" -> sessions.action(agent, args)
        "ui.sequence" -> sessions.sequence(agent, args)
        else -> tools.mutate(agent, cmd, args)
    }

    /** Records the end of an operation and tells the agent with `operation.finished`. */
    private fun finish(
        operation: JSONObject, status: String, result: JSONObject? = null, error: String? = null,
        message: String? = null, details: JSONObject? = null,
    ): JSONObject {
        val agent = operation.getString("agent_id")
        operation.put("status", status).put("finished_at", System.currentTimeMillis())
        if (result != null) operation.put("result", result)
        if (error != null) operation.put("error", error).put("message", message.orEmpty())
        if (details != null && details.length() > 0) operation.put("details", details)
        val saved = store.save(agent, "operation", operation)
        store.emit(agent, "operation.finished", saved.getString("id"), JSONObject().put("status", status))
        changed()
        return publicView(saved)
    }

    /** Cancels an operation of the agent: one that never ran is `cancelled`, a running one `unknown_outcome`. */
    fun cancelOperation(agent: String, id: String): JSONObject {
        val operation = store.require(id, agent, "operation")
        return when (operation.optString("status")) {
            "accepted", "awaiting_owner" -> finish(operation, "cancelled", error = "cancelled", message = "Cancelled by the agent")
            "running" -> {
                running.remove(id)?.cancel()
                finish(store.require(id, agent, "operation"), "unknown_outcome", error = "cancelled",
                    message = "Cancelled while running")
            }
            else -> publicView(operation)
        }
    }

    /** Stops running and awaiting operations that match; used when a grant or credential ends. */
    private fun stopRunning(match: (JSONObject) -> Boolean) {
        store.list(kind = "operation", limit = 1_000).filter(match).forEach {
            when (it.optString("status")) {
                "awaiting_owner", "accepted" -> finish(it, "cancelled", error = "grant_ended", message = "The grant or key changed")
                "running" -> {
                    running.remove(it.getString("id"))?.cancel()
                    finish(it, "unknown_outcome", error = "grant_ended", message = "The grant or key changed while this ran")
                }
            }
        }
    }

    // ─── interactions ────────────────────────────────────────────────────────

    /** A question or notice for the owner, shown as a notification and in Device tools. */
    fun interaction(agent: String, args: JSONObject): JSONObject {
        args.only("kind", "title", "text", "choices", "expires_seconds")
        authorize(agent, "interactions")
        val kind = args.text("kind", 16, "question")
        if (kind !in setOf("question", "notice")) throw ApiError(422, "invalid_parameter", "kind must be question or notice")
        val choices = if (args.has("choices")) args.strings("choices", 6) else emptyList()
        val seconds = args.whole("expires_seconds", 3_600, 30, 86_400)
        if (kind == "question" && store.list(agent, "interaction").count { it.optString("status") == "pending" } >= 20) {
            throw ApiError(429, "interaction_limit", "At most 20 unanswered questions")
        }
        val saved = store.save(agent, "interaction", JSONObject()
            .put("kind", "interaction").put("interaction_kind", kind)
            .put("title", args.text("title", 120)).put("text", args.text("text", 4096, ""))
            .put("choices", JSONArray(choices))
            .put("status", if (kind == "notice") "delivered" else "pending")
            .put("expires_at", if (kind == "notice") 0 else System.currentTimeMillis() + seconds * 1000L)
            .put("identity", AgentBranding.json(getAgent(agent))))
        store.emit(agent, "interaction.created", saved.getString("id"))
        PlatformNotifications.show(app, saved)
        changed()
        return saved
    }

    /** The owner's answer to a pending question, from Device tools. */
    fun answer(id: String, answer: String?): JSONObject {
        val record = store.find(id, kind = "interaction") ?: throw ApiError(404, "resource_not_found", "No such question")
        if (record.optString("status") != "pending") return record
        val agent = record.getString("agent_id")
        record.put("status", if (answer == null) "dismissed" else "answered").put("answered_at", System.currentTimeMillis())
        if (answer != null) record.put("answer", answer)
        val saved = store.save(agent, "interaction", record)
        store.emit(agent, if (answer == null) "interaction.dismissed" else "interaction.answered", id)
        changed()
        return saved
    }

    // ─── changes and credentials ─────────────────────────────────────────────

    /** Tells waiters and screens that platform state changed. */
    fun changed() {
        changes.value = counter.incrementAndGet()
        listeners.forEach { runCatching { it() } }
    }

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /**
     * The agent's key changed or the agent was removed: work started under the old key ends, and a
     * removed agent loses its grants, deliveries and workflows.
     */
    fun invalidate(id: String) {
        val agent = app.policy.agents().firstOrNull { it.id == id }
        stopRunning { it.optString("agent_id") == id && (agent == null || it.optString("credential") != agent.hash) }
        if (agent == null) {
            store.revoke(id)
            delivery.stopAgent(id)
            workflows.pauseAgent(id)
        }
        changed()
    }

    /** A capability was switched off on the phone: its running work stops. */
    fun invalidateScope(scope: String) {
        stopRunning { it.optString("scope") == scope }
        changed()
    }

    /** Runs [invalidate] for every agent whose work no longer matches the stored keys. */
    fun recheckCredentials() {
        val agents = app.policy.agents().associateBy { it.id }
        store.list(kind = "operation", limit = 1_000)
            .filter { it.optString("status") in setOf("running", "awaiting_owner", "accepted") }
            .map { it.getString("agent_id") to it.optString("credential") }
            .filter { (id, hash) -> agents[id]?.hash != hash }
            .map { it.first }.distinct().forEach(::invalidate)
    }

    /** Refuses calls from a removed agent, from an old key, or while the owner paused Sylatro. */
    private fun current(agent: String, hash: String?) {
        val known = getAgent(agent)
        if (hash != null && known.hash != hash) throw ApiError(401, "unauthorized", "This key was replaced")
        if (!app.settings.listenerEnabled) throw ApiError(503, "listener_paused", "The owner paused Sylatro")
    }

    companion object {
        const val GRANT_MS = 16 * 60 * 60_000L
        const val APPROVAL_MS = 5 * 60_000L
        const val RUN_MS = 150_000L

        /** Actions the owner approves one by one on the phone. */
        val APPROVED = setOf(
            "ui.action", "ui.sequence", "device.action", "notification.reply", "peripheral.action",
            "translation.download", "speech.transcribe", "stream.start", "alert.trigger", "owner.configure",
        )

        /** What an operation returns to agents: the request digest stays on the phone. */
        fun publicView(operation: JSONObject): JSONObject =
            PlatformStore.copy(operation).also { it.remove("digest"); it.remove("credential") }

        /** device.action's scope depends on its type; every other command has one scope. */
        fun scopeOf(cmd: String, args: JSONObject): String {
            if (cmd != "device.action") return Commands.scope(cmd)
            return when (args.optString("type")) {
                "speak" -> "audio.speak"
                "camera.snapshot" -> "camera.snapshot"
                "microphone.clip" -> "microphone.clip"
                "flashlight", "volume", "dnd", "brightness", "ring", "media", "battery_saver", "screen_timeout" -> "phone.control"
                else -> "intents"
            }
        }
    }
}
