package cc.sylatro.app.interact

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.api.Reply
import cc.sylatro.app.api.Req
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.core.CallbackQueue
import cc.sylatro.app.core.CallbackRules
import cc.sylatro.app.core.CallbackStore
import cc.sylatro.app.core.SafeHttp
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.Redactor
import cc.sylatro.app.outbound.Outbound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * Push delivery. For agents with a callback configured, interaction events are POSTed
 * to that agent's own URL instead of waiting to be read.
 *
 * It's an extra delivery mode, not a second source of truth: events stay in
 * `GET /v1/events` either way. Failed deliveries are retried with a delay; giving up
 * only writes a log entry, and the agent can still read the event by polling.
 */
class CallbackDispatcher(private val app: BridgeApp, private val store: CallbackStore) {
    /**
     * Delivery does blocking HTTP, hence the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = CallbackQueue<Event>()
    /**
     * Conflated, so a burst of onEvent calls collapses into one wake-up. No event is lost because
     * the worker drains every due item before waiting again.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    @Volatile
    private var knownAgents: Set<String> = app.agents.all().map { it.id }.toSet()

    /** What grants were last acted on, so only agents whose grant actually changed
     *  lose their queued deliveries. */
    private var knownGrants: Map<String, Set<String>?> =
        app.agents.all().associate { it.id to it.caps }

    init {
        app.agents.addListener {
            val nowGrants = app.agents.all().associate { it.id to it.caps }
            // The caps sets are compared per agent. An agent missing from one side compares
            // against null, so added and removed agents both count as changed.
            synchronized(queue) {
                // Only agents whose grant actually changed (or that are gone) forfeit their backlog.
                for (id in (knownGrants.keys + nowGrants.keys)) {
                    if (knownGrants[id] != nowGrants[id] || id !in nowGrants) queue.removeAgent(id)
                }
                knownGrants = nowGrants
            }
            val now = nowGrants.keys
            // Pruning runs only when the set of agent ids changes, not on every grant change.
            // Callback configs that prune drops lose their queued items too.
            if (now != knownAgents) {
                knownAgents = now
                val orphans = store.prune(now)
                if (orphans.isNotEmpty()) synchronized(queue) { orphans.forEach(queue::removeAgent) }
            }
        }
        scope.launch { worker() }
    }

    /** A no-op for test events and for agents without a callback or access to the event type. */
    fun onEvent(e: Event) {
        if (e.type == TEST_TYPE) return
        if (store.get(e.agentId) == null) return
        if (!EventAccess.allowed(app.agents.get(e.agentId), e.type)) return
        // Attempt 1, due immediately. add returns how many of the oldest items it evicted to make
        // room.
        val dropped = synchronized(queue) { queue.add(CallbackQueue.Item(e.agentId, e, 1, System.currentTimeMillis())) }
        if (dropped > 0) {
            log(e.agentId, "warn", null, null,
                "Callback queue full: dropped $dropped oldest event${if (dropped == 1) "" else "s"} (they stay in /v1/events)")
        }
        wake.trySend(Unit)
    }

    /** Drops the agent's pending deliveries, retries included. */
    fun cancel(agentId: String) {
        synchronized(queue) { queue.removeAgent(agentId) }
    }

    private suspend fun worker() {
        while (true) {
            val now = System.currentTimeMillis()
            val due = synchronized(queue) { queue.takeDue(now) }
            if (due == null) {
                val wait = synchronized(queue) { queue.nextDueAt() }
                    ?.minus(now)?.coerceAtLeast(1) ?: Long.MAX_VALUE
                withTimeoutOrNull(wait) { wake.receive() }
                continue
            }
            try {
                attempt(due)
            } catch (t: Throwable) {
                // One bad item must never be able to take pending and future deliveries with it.
                log(due.agentId, "warn", null, null,
                    "Callback delivery crashed: ${t.javaClass.simpleName}")
            }
        }
    }

    private fun attempt(item: CallbackQueue.Item<Event>) {
        // Re-checked at delivery time, not trusted from enqueue time.
        if (!EventAccess.allowed(app.agents.get(item.agentId), item.value.type)) return
        val cfg = store.get(item.agentId) ?: return  // callback removed since
        val name = app.agents.get(item.agentId)?.name ?: return
        // Re-read rather than delivering the queued snapshot.
        val event = app.interactions.eventById(item.value.id, item.agentId) ?: return
        val out = deliver(cfg, name, event)
        if (out.delivered) {
            log(item.agentId, "info", out, event, "Callback to ${out.host}: ${out.words()} (${event.type})")
            return
        }
        // Null once retries for this attempt number are exhausted. The retry carries the freshly
        // read event, not the original snapshot.
        val delay = CallbackRules.nextDelayMs(item.attempt)
        if (delay != null) {
            synchronized(queue) {
                queue.add(
                    CallbackQueue.Item(item.agentId, event, item.attempt + 1,
                        System.currentTimeMillis() + delay),
                )
            }
            log(item.agentId, "warn", out, event,
                "Callback to ${out.host} failed (${out.words()}), retrying in ${CallbackRules.delayWords(delay)}")
        } else {
            log(item.agentId, "warn", out, event,
                "Callback to ${out.host} failed (${out.words()}), giving up; the event is still in /v1/events")
        }
    }

    /** The whole delivery decision, in one place so test() and real delivery can't diverge.
     *  Access is revalidated here, not only at enqueue time. */
    private fun deliver(cfg: CallbackStore.Config, agentName: String?, e: Event): Outcome {
        // Outcomes, and therefore logs and replies, carry only this host, never the full URL.
        val redacted = cfg.host
        if (!EventAccess.allowed(app.agents.get(cfg.agentId), e.type)) {
            return Outcome(redacted, null, "access_revoked")
        }
        // The URL rules are evaluated on every attempt with current settings, so a settings change
        // also applies to queued retries.
        val selfHost = CallbackRules.tailnetDomain(app.listener.value.magicDns)
        val decided = CallbackRules.check(cfg.url, selfHost, app.settings.allowInternetCallbacks)
        if (decided !is CallbackRules.Check.Ok) return Outcome(redacted, null, "not_allowed")
        val secret = store.secret(cfg.agentId) ?: return Outcome(redacted, null, "no_secret")
        val body = CallbackRules.body(e.toJson(::isoAt), agentName)
        // The timestamp is in seconds. The headers are derived from this exact body, so the body
        // must not be rebuilt after this point.
        val headers = CallbackRules.headers(secret, System.currentTimeMillis() / 1000, e.id.toString(), body, appVersion(app))
        return try {
            Outcome(
                redacted,
                Outbound.on(
                    Outbound.Actor.agent(cfg.agentId, agentName ?: cfg.agentId),
                    Outbound.Hint(
                        service = "Agent's callback URL",
                        purpose = "Interaction callback: ${e.type} event to the agent",
                        categories = listOf("owner_answer"),
                    ),
                ) {
                    SafeHttp.post(cfg.url, decided.policy, headers, body, 10_000L, decided.extraPort)
                },
                null,
            )
        } catch (r: SafeHttp.Failure) {
            // The failure reason's enum name, lowercased, becomes the outcome reason.
            Outcome(redacted, null, r.reason.name.lowercase())
        } catch (e: Exception) {
            // Any other exception becomes "error", so deliver never throws and callers always get
            // an Outcome.
            Outcome(redacted, null, "error")
        }
    }

    /** Delivers a canned `callback.test` event right away so an agent can verify its callback
     *  setup. It bypasses the queue and retries, uses the same path as real delivery, and
     *  reports truthfully whether the event was accepted. */
    suspend fun test(r: Req): Reply {
        // Throws if the request carries no agent.
        val agent = r.agent!!
        val cfg = store.get(agent.id)
            ?: throw ErrorCatalog.error("not_found", "The owner hasn't set a callback URL for you. Use GET /v1/events instead.")
        // Because this has TEST_TYPE, onEvent ignores it, so the direct delivery below is the only
        // one.
        val e = app.interactions.event(agent.id, TEST_TYPE,
            JSONObject().put("note", "Test from Sylatro. If you can read this, your callback works."))
        // Blocking I/O off the caller's thread, same as a real delivery.
        val out = withContext(Dispatchers.IO) { deliver(cfg, agent.name, e) }
        r.params.put("host", out.host)
        r.message = "Callback test to ${out.host}: ${out.words()}"
        // Keep delivered as a truthful boolean; map a non-success into the error taxonomy so
        // the failure is unmistakable and structured, while a success stays a normal reply.
        val data = JSONObject().put("host", out.host)
            .put("http_status", out.status ?: JSONObject.NULL).put("delivered", out.delivered)
        // Set before the failure check so the data is present even when the error is thrown.
        r.data = data
        log(agent.id, if (out.delivered) "info" else "warn", out, e,
            "Callback test to ${out.host}: ${out.words()}")
        if (!out.delivered) {
            val ctx = mutableMapOf<String, Any?>("host" to out.host, "delivered" to false)
            // The context carries the HTTP status when the server answered, otherwise the local
            // reason.
            if (out.status != null) ctx["http_status"] = out.status else ctx["reason"] = out.reason
            throw ErrorCatalog.error("callback_failed",
                "Your callback URL didn't accept the test event (${out.words()}).", ctx)
        }
        return Reply.Json(JSONObject().put("delivered", true).put("http_status", out.status).put("host", out.host))
    }

    private fun log(agentId: String, level: String, out: Outcome?, e: Event?, message: String) {
        val details = JSONObject()
        if (out != null) {
            details.put("host", out.host)
            if (out.reason != null) details.put("reason", out.reason)
        }
        if (e != null) details.put("event_id", e.id).put("event_type", e.type)
        app.log.append(
            LogEntry(
                ts = System.currentTimeMillis(),
                channel = "diagnostic",
                level = level,
                kind = "interaction",
                agentId = agentId,
                agent = app.agents.get(agentId)?.name,
                http = out?.status,
                result = out?.let { if (it.delivered) "delivered" else "failed" },
                message = Redactor.string(message, 300),
                data = details,
            ),
        )
    }

    /** What a delivery attempt decided. */
    class Outcome(val host: String, val status: Int?, val reason: String?) {
        /**
         * An outcome with only a reason is never delivered. Any received status is judged by
         * CallbackRules.success.
         */
        val delivered: Boolean get() = status != null && CallbackRules.success(status)
        /**
         * For example, status 503 gives "HTTP 503", and no status with reason "no_secret" gives
         * "no_secret".
         */
        fun words(): String = status?.let { "HTTP $it" } ?: (reason ?: "failed")
    }

    companion object {
        /** Never queued for callback delivery; see [onEvent]. */
        const val TEST_TYPE = "callback.test"
    }
}
