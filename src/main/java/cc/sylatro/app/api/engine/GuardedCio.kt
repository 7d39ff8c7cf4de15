package cc.sylatro.app.api.engine

import io.ktor.http.cio.Request
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.SocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.awaitClosed
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.network.sockets.toJavaAddress
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.cio.HttpServer
import io.ktor.server.cio.HttpServerSettings
import io.ktor.server.cio.backend.ServerIncomingConnection
import io.ktor.server.cio.backend.ServerRequestScope
import io.ktor.server.cio.backend.startServerConnectionPipeline
import io.ktor.server.cio.internal.WeakTimeoutQueue
import io.ktor.server.engine.ApplicationEngineEnvironment
import io.ktor.server.engine.ApplicationEngineFactory
import io.ktor.server.engine.DefaultUncaughtExceptionHandler
import io.ktor.util.InternalAPI
import io.ktor.util.logging.KtorSimpleLogger

import java.io.IOException
import java.nio.channels.ClosedChannelException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Engine factory that creates [GuardedCioEngine] instances using the CIO engine configuration. */
object GuardedCio : ApplicationEngineFactory<GuardedCioEngine, CIOApplicationEngine.Configuration> {
    /**
     * The type parameters let this replace the CIO factory while taking the same configuration
     * block.
     */
    override fun create(
        environment: ApplicationEngineEnvironment,
        configure: CIOApplicationEngine.Configuration.() -> Unit
    ): GuardedCioEngine = GuardedCioEngine(environment, configure)
}

/** First backoff in milliseconds. Doubles each consecutive failure, capped at [ACCEPT_BACKOFF_MAX_MS]. */
private const val ACCEPT_BACKOFF_MS = 10L

private const val ACCEPT_BACKOFF_MAX_MS = 1_000L

/**
 * Shift is clamped to 0..7, so no overflow: failures 1 gives 10 ms, 2 gives 20, 7 gives 640, and 8
 * or more gives 1280, capped to 1000.
 */
internal fun acceptBackoffMillis(failures: Int): Long =
    (ACCEPT_BACKOFF_MS shl (failures - 1).coerceIn(0, 7)).coerceAtMost(ACCEPT_BACKOFF_MAX_MS)

/**
 * Number of consecutive [acceptUntilDead] failures after which the listener counts as dead.
 */
internal const val ACCEPT_GIVE_UP_AFTER = 20

/**
 * Loops [accept], handing each result to [onAccepted], until the listener is dead.
 * Throws [DeadListener] once the channel is closed or [giveUpAfter] consecutive accepts failed.
 */
internal suspend fun <T> acceptUntilDead(
    accept: suspend () -> T,
    giveUpAfter: Int = ACCEPT_GIVE_UP_AFTER,
    onAccepted: (T) -> Unit,
) {
    var failures = 0
    while (true) {
        val accepted = try {
            accept()
        } catch (cause: IOException) {
            currentCoroutineContext().ensureActive() // not if cancelled - that's shutdown, not an error
            // A closed channel can't be recovered from
            val channelClosed = cause is ClosedChannelException
            // A closed channel ends the loop without touching the counter. Otherwise, with
            // giveUpAfter 20, the 20th consecutive failure throws, and a value of 1 or less makes
            // the first failure fatal.
            if (channelClosed || ++failures >= giveUpAfter) {
                throw DeadListener(cause)
            }

            delay(acceptBackoffMillis(failures))
            continue
        }
        failures = 0 // any accept that gets through means we're not in a death spiral
        onAccepted(accepted)
    }
}

/**
 * Starts a CIO HTTP server whose accept loop survives transient accept failures.
 */
@OptIn(InternalAPI::class, InternalCoroutinesApi::class)
public fun CoroutineScope.guardedHttpServer(
    settings: HttpServerSettings,
    giveUpAfter: Int = ACCEPT_GIVE_UP_AFTER,
    // Injectable so that accept failures can be simulated
    accept: suspend (ServerSocket) -> Socket = ServerSocket::accept,

    handler: suspend ServerRequestScope.(Request) -> Unit,
): HttpServer {
    val serverSocketJob = CompletableDeferred<ServerSocket>()
    val rootServerJob = Job()
    val allConnectionsScope = this
    // UNDISPATCHED makes this job wait on rootServerJob at once. It completes only after
    // rootServerJob completes when acceptJob finishes, and only once its children (accept and
    // connections) are done.
    val serverJob = launch(CoroutineName("server-root-${settings.port}"), start = CoroutineStart.UNDISPATCHED) {
        rootServerJob.join()
    }

    val selectorManager = SelectorManager(allConnectionsScope.coroutineContext)
    val timeoutQueue = WeakTimeoutQueue(settings.connectionIdleTimeoutSeconds * 1000L)
    val acceptJob = launch(serverJob + CoroutineName("accept-${settings.port}")) {
        aSocket(selectorManager).tcp().bind(settings.host, settings.port) {
            reuseAddress = settings.reuseAddress
        }.use { serverSocket ->
            serverSocketJob.complete(serverSocket)

            val exceptionHandler = coroutineContext[CoroutineExceptionHandler]
                ?: DefaultUncaughtExceptionHandler(KtorSimpleLogger("GuardedCio"))
            // Supervisor under serverJob, so a failed connection neither cancels its
            // siblings nor the accept loop, and shutdown waits for open connections.
            val connectionScope = CoroutineScope(
                coroutineContext +
                    SupervisorJob(serverJob) +
                    exceptionHandler +
                    CoroutineName("request"),
            )
            try {
                acceptUntilDead(
                    accept = { accept(serverSocket) },
                    giveUpAfter = giveUpAfter,
                    onAccepted = { clientSocket ->
                        val connection = ServerIncomingConnection(
                            clientSocket.openReadChannel(),
                            clientSocket.openWriteChannel(autoFlush = false),
                            clientSocket.remoteAddress.toNetworkAddress(),
                            clientSocket.localAddress.toNetworkAddress()
                        )

                        val connectionJob = connectionScope.startServerConnectionPipeline(
                            connection = connection,
                            timeout = timeoutQueue,
                            handler = handler,
                        )
                        connectionJob.invokeOnCompletion {
                            // Runs on success, failure or cancellation alike.
                            clientSocket.close()
                        }
                    },
                )
            } finally {
                // Close the listener before cancelling connections so no new connection starts
                // while the rest are torn down.
                serverSocket.close()
                serverSocket.awaitClosed()
                connectionScope.coroutineContext.cancel()
            }
        }
    }
    // Bind failures reach callers awaiting the server socket. After a successful complete,
    // completeExceptionally has no effect.
    acceptJob.invokeOnCompletion {
        if (it != null) {
            serverSocketJob.completeExceptionally(it)
        }
        rootServerJob.complete()
        timeoutQueue.process()
    }
    // onCancelling drops pending idle timeouts as soon as cancellation starts, not when it
    // finishes.
    serverJob.invokeOnCompletion(onCancelling = true) {
        timeoutQueue.cancel()
    }
    // The selector outlives every socket, since it closes only after the root job and all its
    // children complete.
    serverJob.invokeOnCompletion { selectorManager.close() }

    return HttpServer(serverJob, acceptJob, serverSocketJob)
}

/**
 * The Java form of an accepted socket's address, as [ServerIncomingConnection] takes it. TCP
 * sockets always carry an inet address, so anything else is an error.
 */
private fun SocketAddress.toNetworkAddress(): java.net.SocketAddress =
    toJavaAddress() as? java.net.InetSocketAddress ?: error("Expected inet socket address")
