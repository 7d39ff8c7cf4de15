package cc.sylatro.app.api

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.alerts.EmailGate
import cc.sylatro.app.api.engine.GuardedCio
import cc.sylatro.app.api.engine.GuardedCioEngine
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.AuthResult
import cc.sylatro.app.core.Net
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.Redactor
import cc.sylatro.app.platform.PlatformApi
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondOutputStream
import io.ktor.server.response.respondText
import io.ktor.server.routing.RootRouteSelector
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import java.io.FilterOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.typeOf
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The HTTP surface: an embedded Ktor server whose endpoints are built from [EndpointSpec]s.
 */
class ApiServer(
    val service: BridgeService,
    private val hosts: List<String>,
    val port: Int,
) {
    companion object {
        const val MAX_CONCURRENT_UPLOADS = 2

        /** The largest JSON body any endpoint will read. */
        const val MAX_BODY = 2 * 1024 * 1024

        /** The largest decoded payload. */
        const val MAX_PAYLOAD = 12 * 1024 * 1024

        /** The largest raw request body. */
        const val MAX_RAW = 40 * 1024 * 1024
    }

    /** Null while not listening. */
    @Volatile private var engine: GuardedCioEngine? = null
    /**
     * Throws ClassCastException if the service's application is not a BridgeApp.
     */
    val app = service.application as BridgeApp

    /* ---- The request plane, shared through the app ---- */
    private val limiter = app.requests.limiter
    val waits = app.requests.waits
    private val idempotency = app.requests.idempotency
    private val uploadSlots = app.requests.uploadSlots

    /** Upload directory under the cache dir, created eagerly. */
    private val uploads = File(app.cacheDir, "uploads").apply { mkdirs() }

    /** Registered handlers, keyed by [handlerKey]. */
    private val handlers = ConcurrentHashMap<String, suspend (Req) -> Reply>()
    /** Optional admission checks that run before capture charging. */
    private val admits = ConcurrentHashMap<String, suspend (Map<String, String>, Agent) -> Unit>()
    internal val mcp = McpDispatch(this)

    /** Wires the capability modules without starting a socket. */
    fun prepareRelay() {
        // A detached root route: modules register their handlers and admits through endpoint()
        // without any socket, and the route tree itself is then dropped.
        val root = Route(parent = null, selector = RootRouteSelector(""))
        for (module in app.registry.modules) with(module) { root.install(this@ApiServer) }
    }

    fun start() {
        // Inside the environment builder, `this` and `port` refer to the builder, so the server is
        // captured here to reach its port and app.
        val server = this
        val environment = applicationEngineEnvironment {
            // One connector per configured listen address.
            for (h in hosts) connectors.add(EngineConnectorBuilder().apply {
                this.host = h
                this.port = server.port
            })

            module {
                routing {
                    // The app shell's own API, registered before the catch-all.
                    PlatformApi(server.app).install(this)

                    route("/v1") {
                        val v1 = this
                        for (module in app.registry.modules) with(module) { v1.install(server) }
                    }
                    // Anything unmatched gets a JSON error: 403 off-tailnet, 404 otherwise.
                    val unmatched = NotFoundBlock(server)
                    route("{...}") { handle { unmatched(this, it) } }
                }
            }
        }

        val engine = embeddedServer(GuardedCio, environment) {
            connectionIdleTimeoutSeconds = 90
        }
        engine.start(wait = false)
        this.engine = engine

        // Report a dead listener only while it is still the current engine; stop() clears it first.
        engine.stopped.invokeOnCompletion { cause ->
            if (cause != null && this.engine === engine) service.poke("listener died")
        }
    }

    /**
     * False while no engine is set, and false once the current engine's stopped job has completed.
     */
    val running get() = engine?.stopped?.isCompleted == false

    fun stop() {
        // Clearing the field before stopping makes the completion handler in start() see a
        // different engine, so a deliberate stop never reports "listener died".
        val dying = engine
        engine = null
        dying?.stop(500, 2_000)
    }

    /**
     * Registers [handler] for [spec] on this route. [admit], if given, is stored alongside it
     * under the same key. The handler sees the request both as its receiver and as its argument,
     * so `{ body }`, `{ it.body }` and `{ r -> r.body }` all work.
     */
    fun Route.endpoint(
        spec: EndpointSpec,
        admit: (suspend (Map<String, String>, Agent) -> Unit)? = null,
        handler: suspend Req.(Req) -> Reply,
    ) {
        val block: suspend (Req) -> Reply = { req -> handler(req, req) }
        // Keyed by handlerKey(spec), so a later spec with the same key replaces the earlier
        // handler.
        handlers[handlerKey(spec)] = block
        if (admit != null) admits[handlerKey(spec)] = admit
        val run = EndpointPipelineBlock(this@ApiServer, spec, admit, block)
        route(spec.path, HttpMethod.parse(spec.method)) {
            handle { run(this, it) }
        }
    }

    /** [Route.endpoint] for callers that hold the route as an argument. */
    @JvmName("endpointOn")
    fun endpoint(
        route: Route,
        spec: EndpointSpec,
        admit: (suspend (Map<String, String>, Agent) -> Unit)? = null,
        handler: suspend Req.(Req) -> Reply,
    ) = route.endpoint(spec, admit, handler)

    /** Answers an unmatched path: 403 for callers off the tailnet, otherwise 404. Always audited. */
    internal suspend fun notFound(call: ApplicationCall) {
        val rid = newRequestId()
        val src = sourceOf(call)
        // Set before respondText so the id travels with the response body that carries it.
        call.response.header("X-Request-Id", rid)
        // The source check comes first, so a caller off the tailnet gets 403 for any unmatched
        // path and never a 404.
        val e = if (!Net.isTailnet(src))
            ErrorCatalog.error("forbidden_source", "Only devices on the owner's Tailscale network may call Sylatro.")
        else
            ErrorCatalog.error("not_found", "No such endpoint. GET /v1/guide lists them all.")
        call.respondText(e.toJson(rid).toString(), ContentType.Application.Json, HttpStatusCode.fromValue(e.http))
        // Logged only after the response is sent; the path goes through Redactor.string with a 120
        // limit.
        app.log.append(
            LogEntry(
                ts = System.currentTimeMillis(),
                channel = "audit",
                level = "warn",
                kind = "request",
                sourceIp = src,
                method = call.request.httpMethod.value,
                endpoint = Redactor.string(call.request.path(), 120),
                http = e.http,
                result = e.code,
                requestId = rid,
                message = "Unknown endpoint",
            )
        )
    }

    /**
     * The HTTP twin of [dispatch]: source and key checks, body reading, grant, power and
     * idempotency checks, admission, capture charging, the guarded run, the response and the
     * audit entry for one call to [spec].
     */
    internal suspend fun pipeline(
        call: ApplicationCall,
        spec: EndpointSpec,
        admit: (suspend (Map<String, String>, Agent) -> Unit)?,
        block: suspend (Req) -> Reply,
    ) {
        val started = System.currentTimeMillis()
        val rid = newRequestId()
        val source = sourceOf(call)
        // Set first, so every reply (errors included) carries the id its body names.
        call.response.header("X-Request-Id", rid)
        var agent: Agent? = null
        var req: Req? = null
        var bytesIn = 0L
        var ikey: String? = null
        var outStatus = 200
        var outResult = "ok"
        val logParams = JSONObject()
        try {
            if (!Net.isTailnet(source)) {
                throw ErrorCatalog.error("forbidden_source", "Only devices on the owner's Tailscale network may call Sylatro.")
            }
            if (spec.auth) {
                // A source over its failed sign-in budget is refused before its key is checked.
                if (limiter.count("auth:$source") >= RateLimiter.AUTH_FAILS_PER_IP) throw authBlockedError(source)
                val key = call.request.headers["Authorization"]
                    ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
                when (val auth = app.agents.authenticate(key)) {
                    is AuthResult.Ok -> agent = auth.agent
                    is AuthResult.Revoked -> {
                        recordAuthFailure(source)
                        throw ErrorCatalog.error(
                            "unauthorized",
                            "This key was revoked (${auth.reason}). Ask the owner for a new one.",
                            mapOf("reason" to auth.reason),
                        )
                    }
                    AuthResult.Invalid -> {
                        recordAuthFailure(source)
                        throw ErrorCatalog.error("unauthorized", "Missing or wrong key. Send it as Authorization: Bearer <key>.")
                    }
                }
                app.agents.recordUse(agent.id, source)
                // The model an agent names in its headers follows it onto the owner's agent card.
                call.request.headers["${BrandHeaders.PREFIX}Model"]?.let { model ->
                    app.agents.reportModel(agent.id, model, call.request.headers["${BrandHeaders.PREFIX}Harness"])
                }
            }
            // Bodies: JSON is buffered and parsed; anything else is streamed to a temp file.
            var body = JSONObject()
            var rawFile: File? = null
            val method = call.request.httpMethod
            if (method == HttpMethod.Post || method == HttpMethod.Put || method == HttpMethod.Patch) {
                val type = call.request.headers["Content-Type"]
                if (type == null || type.startsWith("application/json", ignoreCase = true)) {
                    val raw = readBody(call, spec.maxBody.coerceAtMost(MAX_PAYLOAD))
                    bytesIn = raw.size.toLong()
                    body = parseBody(raw)
                } else {
                    rawFile = readBodyToFile(call, spec.maxBody.coerceAtMost(MAX_RAW))
                    bytesIn = rawFile.length()
                }
            }
            val r = Req(call, spec, agent, rid, source, body, rawFile)
            req = r
            r.queries.forEach { (k, v) -> logParams.put(k, spec.loggedParam(k, v)) }
            body.keys().forEach { k -> logParams.put(k, spec.loggedParam(k, body.get(k))) }

            val a = agent
            if (a != null) requireGrant(a, spec)
            spec.power?.let { PowerGate.require(a, it, spec.fullPath) }
            // Idempotency (opt-in per endpoint): a retry with the same key replays the stored reply.
            ikey = call.request.headers["Idempotency-Key"]?.trim()?.takeIf { spec.idempotent && a != null }
            if (spec.idempotencyRequired && ikey == null) {
                throw ErrorCatalog.error("invalid_parameter", "This endpoint needs an Idempotency-Key header (a UUID works).")
            }
            if (ikey != null && a != null) {
                val replay = runCatching { claimIdempotency(spec, a, ikey!!, rid, r, logParams, "Idempotency-Key") }
                    .onFailure { ikey = null }.getOrThrow()
                if (replay != null) {
                    ikey = null
                    outStatus = replay.status
                    respond(call, replay, a)
                    return
                }
            }
            if (a != null) admit?.invoke(r.queries, a)
            chargeCapture(spec, a, source)
            val reply = runGuarded(r, block)
            if (reply is Reply.Stream && ikey == null) {
                // Streams go straight to the socket; only a keyed stream is buffered for replay.
                for ((name, value) in BrandHeaders.withLegacy(revisionHeaders(a))) call.response.header(name, value)
                call.respondOutputStream(ContentType.parse(reply.contentType)) {
                    val counted = object : FilterOutputStream(this) {
                        override fun write(b: Int) { out.write(b); r.bytesOut++ }
                        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); r.bytesOut += len }
                    }
                    ReplyStreamResponder(reply).respond(counted)
                }
                return
            }
            val rendered = render(reply, rid)
            outStatus = rendered.status
            if (r.bytesOut == 0L) r.bytesOut = rendered.bytes.size.toLong()
            ikey?.let {
                idempotency.finish(a!!.id, it, rendered.status, rendered.contentType, rendered.bytes, rendered.headers, spec.media)
                ikey = null
            }
            respond(call, rendered, a)
        } catch (e: ApiError) {
            outStatus = e.http
            outResult = e.code
            val errBody = e.toJson(rid).toString().toByteArray(Charsets.UTF_8)
            ikey?.let { key ->
                idempotency.finish(agent!!.id, key, e.http, "application/json", errBody, emptyMap(), false)
            }
            respond(call, Rendered(e.http, "application/json", errBody, emptyMap()), agent)
        } catch (e: Exception) {
            ikey?.let { key -> agent?.let { idempotency.abandon(it.id, key) } }
            if (e is CancellationException) {
                outStatus = 499
                outResult = "cancelled"
                throw e
            }
            outStatus = 500
            outResult = "internal_error"
            app.log.system("diagnostic", "crash",
                "Error in ${spec.fullPath}: ${e.javaClass.simpleName} at ${e.stackTrace.firstOrNull()}", "error")
            val err = ErrorCatalog.error("internal_error",
                "Sylatro hit a bug (${e.javaClass.simpleName}). It's in the diagnostic log.")
            runCatching {
                respond(call, Rendered(500, "application/json",
                    err.toJson(rid).toString().toByteArray(Charsets.UTF_8), emptyMap()), agent)
            }
        } finally {
            // A body file no handler took is deleted once the call is over.
            req?.leftoverRawFile()?.delete()
            val r = req
            r?.params?.keys()?.forEach { k -> logParams.put(k, r.params.get(k)) }
            val message = r?.message ?: describe(agent?.name, spec, outStatus, outResult)
            val level = if (outStatus >= 500) "error" else if (outStatus >= 400) "warn" else "info"
            app.log.append(LogEntry(0L, started, "audit", level, "request", agent?.id,
                agent?.name, source, spec.method, spec.fullPath, Redactor.params(logParams),
                outStatus, outResult, bytesIn, r?.bytesOut ?: 0L,
                System.currentTimeMillis() - started, rid, Redactor.string(message, 300),
                Redactor.params(r?.data ?: JSONObject())))
        }
    }

    /** Writes a rendered reply with its headers; brand headers also go out under their legacy names. */
    private suspend fun respond(call: ApplicationCall, out: Rendered, agent: Agent?) {
        for ((name, value) in BrandHeaders.withLegacy(out.headers + revisionHeaders(agent))) {
            call.response.header(name, value)
        }
        call.respondBytes(out.bytes, ContentType.parse(out.contentType), HttpStatusCode.fromValue(out.status))
    }

    /**
     * Every reply names the API revision; an agent that has not caught up with it also gets where
     * to read what changed, until it reads the guide or the change list.
     */
    private fun revisionHeaders(agent: Agent?): Map<String, String> {
        val headers = linkedMapOf("${BrandHeaders.PREFIX}API-Revision" to ApiChanges.CURRENT.toString())
        val known = agent?.let { app.agents.get(it.id) ?: it }?.knownApiRevision
        if (known != null && known < ApiChanges.CURRENT) {
            headers["${BrandHeaders.PREFIX}Whats-New"] = "/v1/changes?since=$known"
        }
        return headers
    }

    // Capture endpoints are rate limited per agent and per source address.
    private fun chargeCapture(spec: EndpointSpec, agent: Agent?, source: String) {
        if (!spec.capture) return
        // Capture endpoints require an authenticated agent; a null agent throws here.
        agent!!
        if (!limiter.tryAcquire("cap-agent:${agent.id}", RateLimiter.CAPTURES_PER_AGENT)) {
            throw ErrorCatalog.error(
                "rate_limited", "At most 10 captures per minute per agent.",
                mapOf("retry_after_s" to limiter.retryAfterS("cap-agent:${agent.id}")),
            )
        }
        if (!limiter.tryAcquire("cap-ip:$source", RateLimiter.CAPTURES_PER_IP)) {
            throw ErrorCatalog.error(
                "rate_limited", "At most 30 captures per minute from one address.",
                mapOf("retry_after_s" to limiter.retryAfterS("cap-ip:$source")),
            )
        }
    }

    /**
     * Runs [block] under the revocation watch of [GuardedRequest]: the work is cancelled once the
     * agent loses its grant, and the grant is checked again when it finishes.
     */
    private suspend fun runGuarded(req: Req, block: suspend (Req) -> Reply): Reply =
        GuardedRequest(req, block, this).run()

    // Cached responses are refused while the endpoint's capability is turned off.
    private fun requireReplayUsable(spec: EndpointSpec) {
        val capability: Capability? = app.registry.byId(spec.capability)
        // An unknown capability id (null) does not block cached responses.
        if (capability != null && !capability.enabled) {
            throw ErrorCatalog.error(
                "capability_disabled",
                "The capability is off; cached responses are unavailable.",
            )
        }
    }

    // Re-checks the agent against its current stored record before the call goes through.
    internal fun requireGrant(agent: Agent, spec: EndpointSpec) {
        val current = app.agents.get(agent.id)
            ?: throw ErrorCatalog.error("unauthorized", "Agent removed.")
        // A differing key hash means the key was rotated after this request authenticated, so the
        // old key stops working mid-flight.
        if (current.keyHash != agent.keyHash) {
            throw ErrorCatalog.error("unauthorized", "Agent key was rotated during the request.")
        }
        // Pause is checked before permissions, so a paused agent gets the pause reason rather than
        // a permission error.
        if (current.paused) {
            throw ErrorCatalog.error(
                "forbidden",
                "The owner paused ${current.name} on this phone. Wait until they resume you; don't retry before then.",
                mapOf("reason" to "agent_paused"),
            )
        }
        if (!current.allows(spec.capability)) {
            throw ErrorCatalog.error(
                "agent_not_allowed",
                "This agent does not have ${spec.capability} access. Ask the owner to update its permissions on the phone.",
            )
        }
        // Alerts are checked only after every grant check has passed.
        app.alerts.checkAgentCall(EmailGate.exempt(spec.capability))
    }

    /**
     * For example, method GET and path /status give the key "GET /status".
     */
    private fun handlerKey(spec: EndpointSpec): String = "${spec.method} ${spec.path}"

    /**
     * Runs one call through the grant, power and idempotency checks, admission and its
     * handler, and writes the audit entry for the outcome.
     */
    suspend fun dispatch(spec: EndpointSpec, agent: Agent, source: String,
                         queries: Map<String, String>, pathParams: Map<String, String>,
                         body: JSONObject, idempotencyKey: String?, via: String = "mcp"): Outcome {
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
            if (spec.idempotencyRequired && ikey == null) {
                throw ErrorCatalog.error("invalid_parameter", "This endpoint needs an idempotency_key (a UUID works).")
            }
            if (ikey != null) {
                // A refusal or a replay leaves this request with no cache entry to finish or abandon.
                val replay = runCatching { claimIdempotency(spec, agent, ikey!!, rid, req, logParams, "idempotency_key") }
                    .onFailure { ikey = null }.getOrThrow()
                if (replay != null) {
                    ikey = null
                    outStatus = replay.status
                    // Returning from inside try still runs finally, which audits with the
                    // stored status and result "ok".
                    return Outcome(replay.status, replay.contentType, replay.bytes, replay.headers)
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

    /**
     * The 429 for a source blocked after too many failed sign-ins, with a hint of
     * how many seconds to wait. Sign-in failures are counted under an "auth:" key.
     */
    private fun authBlockedError(source: String): ApiError =
        ErrorCatalog.error(
            "rate_limited",
            "Too many failed sign-ins from this address. Wait a minute.",
            mapOf("retry_after_s" to limiter.retryAfterS("auth:$source")),
        )

    /**
     * Count a sign-in miss toward the unauthenticated budget, keyed by where the
     * request came from.
     */
    fun recordAuthFailure(source: String) { limiter.record("auth:$source") }

    /** Prune dedupe windows and orphaned upload files (call periodically). */
    fun maintenance() {
        idempotency.prune()
        // Delete upload files older than 30 minutes
        val cutoff = System.currentTimeMillis() - 30 * 60 * 1000L
        // listFiles() gives null when the directory can't be listed, and the sweep then deletes
        // nothing. Failed deletes are not reported.
        uploads.listFiles()?.filter { it.lastModified() < cutoff }?.forEach {
            it.delete()
        }
        // Expire leftover agent speech; failures here are ignored.
        runCatching { app.speaker.sweep() }
    }

    /**
     * Json and Text keep their own status, while Bytes and Stream always render as 200. Only Json
     * gets the request id, stamped into its body. A Stream is buffered up to the 8 MiB of
     * [SizeLimitedOutputStream].
     */
    private fun render(reply: Reply, rid: String): Rendered = when (reply) {
        is Reply.Json -> Rendered(reply.status, "application/json",
            reply.body.put("request_id", rid).toString().toByteArray(), emptyMap())
        is Reply.Bytes -> Rendered(200, reply.contentType, reply.bytes,
            BrandHeaders.withLegacy(reply.headers))
        is Reply.Text -> Rendered(reply.status, reply.contentType,
            reply.text.toByteArray(Charsets.UTF_8), emptyMap())
        is Reply.Stream -> Rendered(200, reply.contentType,
            SizeLimitedOutputStream().also { reply.write(it) }.toByteArray(), emptyMap())
    }

    /** One log line per request: caller, endpoint and, on failure, the result. */
    private fun describe(agent: String?, spec: EndpointSpec, http: Int, result: String): String {
        val who = agent ?: "Unknown caller"
        return if (http < 400) "$who: ${spec.method} ${spec.fullPath}"
        else "$who: ${spec.method} ${spec.fullPath} failed ($result)"
    }

    /// Buffer a request body up to [max] bytes, refusing anything bigger. The declared
    /// Content-Length is checked first, before any byte is buffered.
    private suspend fun readBody(call: ApplicationCall, max: Int): ByteArray {
        // Integer division rounds down, so a 1.5 MB limit reads "1 MB" and any limit under 1 MB
        // reads "0 MB".
        val oversize = "Request bodies are limited to ${max / 1024 / 1024} MB."
        val declared = call.request.headers["Content-Length"]?.toLongOrNull()
        if (declared != null && declared > max) throw ErrorCatalog.error("payload_too_large", oversize)
        // Reading at most max + 1 bytes is enough to tell a body of exactly max from a bigger one
        // without buffering the rest. This also catches a missing or understated Content-Length.
        return call.receive<ByteReadChannel>().readRemaining(max.toLong() + 1).readBytes()
            .also { if (it.size > max) throw ErrorCatalog.error("payload_too_large", oversize) }
    }

    /**
     * Claims an agent's Idempotency-Key ([keyName] as the caller gave it) for one call of [spec]. Throws the refusal
     * for a malformed, spent, busy or mismatched key; returns the stored reply, pointed at [req], for a finished one
     * (a replay); null for a new key, whose handler then runs and finish()es the entry. The caller owns no cache
     * entry after a refusal or a replay.
     */
    private fun claimIdempotency(spec: EndpointSpec, agent: Agent, ikey: String, rid: String, req: Req,
                                 logParams: JSONObject, keyName: String): Rendered? {
        if (!IdempotencyCache.KEY_RE.matches(ikey)) {
            throw ErrorCatalog.error("invalid_parameter",
                "$keyName must be 8-128 letters, digits, - or _ (a UUID works).")
        }
        logParams.put("idempotency", "key")
        when (val claim = idempotency.claim(agent.id, ikey, "${spec.method} ${spec.fullPath}")) {
            is IdempotencyCache.Claim.Full -> {
                throw ErrorCatalog.error("rate_limited",
                    "Too many Idempotency-Keys in the last 24 h. Retry later.",
                    mapOf("retry_after_s" to 60))
            }
            is IdempotencyCache.Claim.Mismatch -> {
                throw ErrorCatalog.error("invalid_parameter",
                    "This Idempotency-Key was already used for a different " +
                        "endpoint. Use a new key for each new request.")
            }
            is IdempotencyCache.Claim.Running -> {
                throw ErrorCatalog.error("in_progress",
                    "A request with this $keyName is still running. " +
                        "Retry with the same key shortly.")
            }
            is IdempotencyCache.Claim.Expired -> {
                throw ErrorCatalog.error("idempotency_expired",
                    "This $keyName was already used; its media result is " +
                        "no longer kept.")
            }
            is IdempotencyCache.Claim.Done -> {
                requireReplayUsable(spec)
                val e = claim.stored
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
                    " ($keyName${if (req.viaMcp) ", via MCP" else ""})"
                return Rendered(e.status, replayType, replayBody, e.headers + ("Idempotent-Replay" to "true"))
            }
            IdempotencyCache.Claim.New -> return null
        }
    }

    class Outcome(
        val status: Int,
        val contentType: String,
        val bytes: ByteArray,
        val headers: Map<String, String>,
        val error: ApiError? = null,
    )

    private data class Rendered(
        val status: Int,
        val contentType: String,
        val bytes: ByteArray,
        val headers: Map<String, String>,
    )

    // ── Body plumbing ───────────────────────────────────────────────────

    /** Stream the body to a temp file, enforcing the cap without buffering it. */
    private suspend fun readBodyToFile(call: ApplicationCall, max: Int): File {
        /**
         * Integer division, e.g. 10_485_760 gives "10 MB".
         */
        val tooLarge = "Request bodies are limited to ${max / 1024 / 1024} MB."
        /**
         * A missing or unparseable length falls through to the streaming count below.
         */
        val declared = call.request.headers["Content-Length"]?.toLongOrNull()
        if (declared != null && declared > max) {
            throw ErrorCatalog.error("payload_too_large", tooLarge)
        }
        /**
         * The slot is taken outside the try, so a timed-out wait never releases a slot it never
         * held. Waits up to 10 s, then rejects with a 5-second retry hint.
         */
        withTimeoutOrNull(10_000) { uploadSlots.acquire() }
            ?: throw ErrorCatalog.error(
                "rate_limited",
                "Too many uploads at once. Retry in a few seconds.",
                mapOf("retry_after_s" to 5),
            )
        val part = File(uploads, "${UUID.randomUUID()}.part")
        var ok = false
        try {
            val channel = call.receiveNullable<ByteReadChannel>()
                ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
            var read = 0L
            part.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = channel.readAvailable(buffer, 0, buffer.size)
                    if (n < 0) break
                    read += n
                    // Checked before writing, so the file never holds more than max bytes.
                    if (read > max) {
                        throw ErrorCatalog.error("payload_too_large", tooLarge)
                    }
                    out.write(buffer, 0, n)
                }
            }
            ok = true
            return part
        } finally {
            // Runs on success, on an oversize body and on a read failure, so every taken slot is
            // returned. The part file survives only when returned, and the caller then owns it.
            uploadSlots.release()
            if (!ok) part.delete()
        }
    }

    /** An empty body parses as an empty object; a malformed one is rejected. */
    private fun parseBody(raw: ByteArray): JSONObject {
        val text = String(raw).trim()
        // Whitespace-only bodies count as empty too.
        if (text.isEmpty()) return JSONObject()
        return try {
            JSONObject(text)
        } catch (_: Throwable) {
            throw ErrorCatalog.error("bad_request", "The body must be a JSON object.")
        }
    }

    private fun sourceOf(call: ApplicationCall): String =
        (call.request.local.remoteAddress.removePrefix("/")).substringBefore('%')

    private fun newRequestId(): String =
        UUID.randomUUID().toString().replace("-", "").take(12)
}
