package cc.sylatro.app.api

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.engine.GuardedCio
import cc.sylatro.app.api.engine.GuardedCioEngine
import cc.sylatro.app.core.Agent
import cc.sylatro.app.core.Net
import cc.sylatro.app.log.LogEntry
import cc.sylatro.app.log.Redactor
import cc.sylatro.app.platform.PlatformApi
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RootRouteSelector
import io.ktor.server.routing.routing
import io.ktor.server.routing.route
import java.io.File
import java.util.concurrent.ConcurrentHashMap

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

    private val handlers = ConcurrentHashMap<String, suspend Req.() -> Reply>()
    private val admits = ConcurrentHashMap<String, suspend (Map<String, String>, Agent) -> Unit>()
    private val mcp = McpDispatch(this)

    /** Wires the capability modules without starting a socket. */
    fun prepareRelay() {
        // A detached root route: modules register their handlers and admits through endpoint()
        // without any socket, and the route tree itself is then dropped.
        val root = Route(parent = null, selector = RootRouteSelector(""))
        for (module in app.registry.modules) module.install(root, this)
    }

    fun start() {
        // Inside the environment builder, `this` and `port` refer to the builder, so the server is
        // captured here to reach its port and app.
        val host = this
        val environment = applicationEngineEnvironment {
            // One connector per configured listen address.
            for (h in hosts) connectors.add(EngineConnectorBuilder().apply {
                this.host = h
                this.port = host.port
            })

            module {
                routing {
                    // The app shell's own API, registered before the catch-all.
                    PlatformApi(host.app).install(this)

                    route("/v1") {
                        for (module in app.registry.modules) module.install(this, host)
                    }
                    // Anything unmatched gets a JSON error: 403 off-tailnet, 404 otherwise.
                    route("{...}") { handle { notFound(call) } }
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
     * Registers [block] for [spec] on this route. [admit], if given, is stored alongside it
     * under the same key.
     */
    fun Route.endpoint(
        spec: EndpointSpec,
        admit: (suspend (Map<String, String>, Agent) -> Unit)? = null,
        block: suspend Req.() -> Reply,
    ) {
        // Keyed by handlerKey(spec), so a later spec with the same key replaces the earlier
        // handler.
        handlers[handlerKey(spec)] = block
        if (admit != null) admits[handlerKey(spec)] = admit
        route(spec.path, HttpMethod.parse(spec.method)) {
            handle { runGuarded(Req(call, spec, admit), block) }
        }
    }

    /** Answers an unmatched path: 403 for callers off the tailnet, otherwise 404. Always audited. */
    private suspend fun notFound(call: ApplicationCall) {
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
                time = System.currentTimeMillis(),
                kind = "audit",
                level = "warn",
                source = "request",
                remote = src,
                method = call.request.httpMethod.value,
                path = Redactor.string(call.request.path(), 120),
                status = e.http,
                code = e.code,
                rid = rid,
                summary = "Unknown endpoint",
            )
        )
    }
}
