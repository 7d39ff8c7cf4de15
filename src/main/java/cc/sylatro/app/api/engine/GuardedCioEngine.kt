package cc.sylatro.app.api.engine

import io.ktor.http.cio.Request
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.server.application.ApplicationStopPreparing
import io.ktor.server.application.ServerReady
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.cio.HttpServer
import io.ktor.server.cio.HttpServerSettings
import io.ktor.server.cio.backend.ServerRequestScope
import io.ktor.server.engine.ApplicationEngineEnvironment
import io.ktor.server.engine.BaseApplicationEngine
import io.ktor.server.engine.ConnectorType
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.EngineConnectorConfig
import io.ktor.server.engine.handleFailure
import io.ktor.util.pipeline.execute

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The CIO engine with a guarded accept loop: every connector listens through [guardedHttpServer],
 * so a transient accept failure backs off and retries, and a listener beyond repair ends [stopped]
 * with [DeadListener] instead of leaving a server that no longer answers. Ktor's own CIO engine
 * class is final, so this class runs the engine loop itself, with the CIO configuration.
 */
class GuardedCioEngine(
    environment: ApplicationEngineEnvironment,
    configure: CIOApplicationEngine.Configuration.() -> Unit,
) : BaseApplicationEngine(environment) {

    private val configuration = CIOApplicationEngine.Configuration().apply(configure)

    private val stoppedJob = Job()

    /**
     * Completes normally once [stop] has run, and with [DeadListener] (or whatever else ended the
     * server) when a listener gave up.
     */
    val stopped: Job get() = stoppedJob

    private val startup = CompletableDeferred<Unit>()
    private val stopRequest = Job()

    private val serverJob: Job = CoroutineScope(environment.parentCoroutineContext + Dispatchers.IO)
        .launch(start = CoroutineStart.LAZY) { serve() }

    init {
        serverJob.invokeOnCompletion { cause ->
            if (cause != null) {
                startup.completeExceptionally(cause)
                stopRequest.completeExceptionally(cause)
            }
            // A cancelled server (stop past its grace period) still counts as a normal stop.
            if (cause == null || cause is CancellationException) stoppedJob.complete()
            else stoppedJob.completeExceptionally(cause)
            environment.stop()
        }
    }

    override fun start(wait: Boolean): GuardedCioEngine {
        serverJob.start()
        runBlocking {
            startup.await()
            runCatching { environment.monitor.raise(ServerReady, environment) }
                .onFailure { environment.log.error("One or more ServerReady handlers failed", it) }
            if (wait) serverJob.join()
        }
        return this
    }

    /**
     * Stops accepting, lets running calls finish for [gracePeriodMillis], then cancels what is
     * left and waits up to [timeoutMillis] in all.
     */
    override fun stop(gracePeriodMillis: Long, timeoutMillis: Long) {
        stopRequest.complete()
        runBlocking {
            val finished = withTimeoutOrNull(gracePeriodMillis) {
                serverJob.join()
                true
            }
            if (finished == null) {
                serverJob.cancel()
                val forced = withTimeoutOrNull(timeoutMillis - gracePeriodMillis) {
                    serverJob.join()
                    false
                } ?: true
                if (forced) environment.stop()
            }
        }
        stoppedJob.complete()
    }

    /** Starts the application and one guarded server per connector, then waits for [stop]. */
    private suspend fun CoroutineScope.serve() {
        val servers = ArrayList<HttpServer>(environment.connectors.size)
        try {
            for (spec in environment.connectors) {
                if (spec.type == ConnectorType.HTTPS) {
                    throw UnsupportedOperationException("The guarded CIO engine serves plain HTTP only.")
                }
            }
            withContext(Dispatchers.IO) { environment.start() }
            val started = environment.connectors.map { spec -> spec to startConnector(spec) }
            servers.addAll(started.map { it.second })
            // Port 0 binds a free port: report the one the socket really got.
            val resolved: List<EngineConnectorConfig> = started.map { (spec, server) ->
                val bound = (server.serverSocket.await().localAddress as? InetSocketAddress)?.port ?: spec.port
                EngineConnectorBuilder(spec.type).apply {
                    host = spec.host
                    port = bound
                }
            }
            resolvedConnectors.complete(resolved)
        } catch (cause: Throwable) {
            servers.forEach { it.rootServerJob.cancel() }
            stopRequest.completeExceptionally(cause)
            startup.completeExceptionally(cause)
            throw cause
        }
        startup.complete(Unit)
        stopRequest.join()

        // Stopping: no new connections; running calls finish within the grace period.
        servers.forEach { it.acceptJob.cancel() }
        withContext(Dispatchers.IO) {
            environment.monitor.raise(ApplicationStopPreparing, environment)
        }
    }

    private fun CoroutineScope.startConnector(spec: EngineConnectorConfig): HttpServer {
        val settings = HttpServerSettings(
            host = spec.host,
            port = spec.port,
            connectionIdleTimeoutSeconds = configuration.connectionIdleTimeoutSeconds.toLong(),
            reuseAddress = configuration.reuseAddress,
        )
        return guardedHttpServer(settings) { request -> handleRequest(request) }
    }

    /** Runs one parsed request through the application's pipeline. */
    private suspend fun ServerRequestScope.handleRequest(request: Request) {
        withContext(Dispatchers.IO) {
            val call = GuardedCioCall(
                application, request, input, output, remoteAddress, localAddress, upgraded, Dispatchers.IO,
            )
            try {
                pipeline.execute(call)
            } catch (error: Throwable) {
                handleFailure(call, error)
            } finally {
                call.release()
            }
        }
    }
}
