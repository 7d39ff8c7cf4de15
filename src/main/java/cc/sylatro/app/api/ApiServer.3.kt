package cc.sylatro.app.api

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.core.Agent
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.Redactor
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ApiServer(private val app: BridgeApp) {

    /** Registered handlers, keyed by [handlerKey]. */
    private val handlers = ConcurrentHashMap<String, suspend (Req) -> Reply>()
    /** Optional admission checks that run before capture charging. */
    private val admits = ConcurrentHashMap<String, suspend (Map<String, String>, Agent) -> Unit>()
    private val idempotency = IdempotencyCache()

    /**
     * Runs one call through the grant, power and idempotency checks, admission and its
     * handler, and writes the audit entry for the outcome.
     */
    suspend fun dispatch(spec: EndpointSpec, agent: Agent, source: String,
                         queries: Map<String, String>, pathParams: Map<String, String>,
                         body: JSONObject, idempotencyKey: String?, via: String): Outcome {
        val started = System.currentTimeMillis()
        val rid = newRequestId()
        val logParams = JSONObject()
        // Query and body values go through spec.loggedParam, while path params are logged as
        // given.
        queries.forEach { (k, v) -> logParams.put(k, spec.loggedParam(k, v)) }
        pathParams.forEach { (k, v) -> logParams.put(k, v) }
        body.keys().forEach { k -> logParams.put(k, spec.loggedParam(k, body.get(k))) }
        logParams.put("via", via)

        // Only these two header names answer, and any other name gives null; "idempotency-key" and
        // "IDEMPOTENCY-KEY" both match.
        val headers = { name: String ->
            when {
                name.equals("Content-Type", true) -> "application/json"
                name.equals("Idempotency-Key", true) -> idempotencyKey
                else -> null
            }
        }
        // viaMcp is set for every call, whatever via says.
        val req = Req(spec, agent, rid, source, body, null, queries, pathParams, headers).also { it.viaMcp = true }
        var ikey: String? = null
        var outStatus = 200
        var outResult = "ok"
        fun audit(status: Int, result: String) {
            val viaLabel = if (via == "mcp") "MCP" else via
            // Fold the params recorded on the request into the logged params.
            req.params.keys().forEach { k -> logParams.put(k, req.params.get(k)) }
            app.usage.count("mcp:${spec.method} ${spec.fullPath}:$result")
            val message = req.message?.let { m ->
                if (m.contains("MCP") || m.contains(viaLabel)) m else "$m (via $viaLabel)"
            } ?: (describe(agent.name, spec, status, result) + " (via $viaLabel)")
            // 5xx is logged as error, 4xx as warn and everything else as info; for example, 499 is
            // warn.
            val level = if (status >= 500) "error" else if (status >= 400) "warn" else "info"
            app.log.append(LogEntry(0L, started, "audit", level, "request", agent.id,
                agent.name, source, spec.method, spec.fullPath, Redactor.params(logParams),
                status, result, body.toString().length.toLong(), req.bytesOut,
                System.currentTimeMillis() - started, rid, Redactor.string(message, 300),
                Redactor.params((req.data ?: JSONObject()).put("via", via))))
        }

        return try {
            requireGrant(agent, spec)
            val handler = handlers[handlerKey(spec)]
                ?: throw ErrorCatalog.error("not_found", "No such endpoint.")
            spec.power?.let { PowerGate.require(agent, it, spec.fullPath) }
            // Idempotency (opt-in): retries replay the stored result instead of rerunning.
            ikey = idempotencyKey?.trim()?.takeIf { spec.idempotent }
            if (ikey != null) {
                if (!IdempotencyCache.KEY_RE.matches(ikey)) {
                    // Cleared before every throw in this block, because this request owns no cache
                    // entry to finish or abandon.
                    ikey = null
                    throw ErrorCatalog.error("invalid_parameter",
                        "idempotency_key must be 8-128 letters, digits, - or _ (a UUID works).")
                }
                logParams.put("idempotency", "key")
                when (val claim = idempotency.claim(agent.id, ikey, "${spec.method} ${spec.fullPath}")) {
                    is IdempotencyCache.Claim.Full -> {
                        ikey = null
                        throw ErrorCatalog.error("rate_limited",
                            "Too many Idempotency-Keys in the last 24 h. Retry later.",
                            mapOf("retry_after_s" to 60))
                    }
                    is IdempotencyCache.Claim.Mismatch -> {
                        ikey = null
                        throw ErrorCatalog.error("invalid_parameter",
                            "This Idempotency-Key was already used for a different " +
                                "endpoint. Use a new key for each new request.")
                    }
                    is IdempotencyCache.Claim.Running -> {
                        ikey = null
                        throw ErrorCatalog.error("in_progress",
                            "A request with this idempotency_key is still running. " +
                                "Retry with the same key shortly.")
                    }
                    is IdempotencyCache.Claim.Expired -> {
                        ikey = null
                        throw ErrorCatalog.error("idempotency_expired",
                            "This idempotency_key was already used; its media result is " +
                                "no longer kept.")
                    }
                    is IdempotencyCache.Claim.Done -> {
                        // Cleared so the catch blocks never finish or abandon the entry being
                        // replayed.
                        ikey = null
                        requireReplayUsable(spec)
                        val e = claim.stored
                        outStatus = e.status
                        logParams.put("replay", true)
                        var replayBody = e.body!!
                        val replayType = e.contentType
                        if (replayType.startsWith("application/json")) {
                            // Point the stored JSON at this request; a body that fails to parse is replayed as is.
                            runCatching {
                                val old = JSONObject(String(replayBody, Charsets.UTF_8))
                                val oldRid = old.optString("request_id")
                                replayBody = old.put("request_id", rid)
                                    .put("idempotent_replay_of", oldRid)
                                    .toString().toByteArray(Charsets.UTF_8)
                                // Audit detail picks this up through req.data.
                                req.data = JSONObject().put("replay_of", oldRid)
                            }
                        }
                        req.bytesOut = replayBody.size.toLong()
                        req.message = "${agent.name}: replayed ${spec.method} ${spec.fullPath}" +
                            " (idempotency_key, via MCP)"
                        val replayHeaders = e.headers + ("Idempotent-Replay" to "true")
                        // Returning from inside try still runs finally, which audits with the
                        // stored status and result "ok".
                        return Outcome(e.status, replayType, replayBody, replayHeaders)
                    }
                    IdempotencyCache.Claim.New -> { /* run the handler, then finish() the entry */ }
                }
            }
            // Admission check on the raw queries, then capture charging.
            admits[handlerKey(spec)]?.invoke(queries, agent)
            // Reached only after grant, power, the idempotency claim and admission have all
            // passed, so a rejected call is never charged.
            chargeCapture(spec, agent, source)
            val reply = runGuarded(req, handler)
            val (status, contentType, body, headers) = render(reply, rid)
            outStatus = status
            // Fall back to the rendered size when the handler recorded no bytesOut.
            if (req.bytesOut == 0L) req.bytesOut = body.size.toLong()
            ikey?.let {
                idempotency.finish(agent.id, it, status, contentType, body, headers, spec.media)
                // Cleared once stored so the catch blocks leave the completed entry alone.
                ikey = null
            }
            Outcome(status, contentType, body, headers)
        } catch (e: ApiError) {
            outStatus = e.http
            outResult = e.code
            val errBody = e.toJson(rid).toString().toByteArray(Charsets.UTF_8)
            // An ApiError is stored under the claimed key, so a retry with that key replays the
            // same error instead of rerunning.
            ikey?.let { key ->
                idempotency.finish(agent.id, key, e.http, "application/json", errBody, emptyMap(), false)
            }
            Outcome(e.http, "application/json", errBody, emptyMap(), e)
        } catch (e: Exception) {
            // Any non-ApiError failure, cancellation included, releases the claim instead of
            // storing a result, so a retry with the same key runs the handler again.
            ikey?.let { idempotency.abandon(agent.id, it) }
            if (e is CancellationException) {
                // Recorded as 499 for the audit only; the exception is rethrown so the caller
                // still sees the cancellation.
                outStatus = 499
                outResult = "cancelled"
                throw e
            }
            outStatus = 500
            outResult = "internal_error"
            app.log.system("diagnostic", "crash",
                "Error in ${spec.fullPath} (via MCP): ${e.javaClass.simpleName} " +
                    "at ${e.stackTrace.firstOrNull()}", "error")
            val err = ErrorCatalog.error("internal_error",
                "Sylatro hit a bug (${e.javaClass.simpleName}). It's in the diagnostic log.")
            Outcome(500, "application/json", err.toJson(rid).toString().toByteArray(Charsets.UTF_8),
                emptyMap(), err)
        } finally {
            // Runs on every path, including the replay return and a rethrown cancellation, so each
            // call gets exactly one audit entry with whatever outStatus and outResult were last
            // set.
            audit(outStatus, outResult)
        }
    }

    companion object
}
