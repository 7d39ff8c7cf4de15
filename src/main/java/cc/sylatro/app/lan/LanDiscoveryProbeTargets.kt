package cc.sylatro.app.lan

import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Connect attempts that run at once, and how long one may take. */
private const val PROBE_PARALLEL = 32
private const val PROBE_TIMEOUT_MS = 400

/**
 * The TCP probe: tries [LanDiscovery.TCP_PORTS] on each on-link target through the LAN's socket factory, in
 * [scope], and records every port that accepts a connection. Nothing is sent on the connection.
 */
internal suspend fun probeTargets(targets: List<String>, scope: CoroutineScope, discovery: LanDiscovery) {
    val gate = Semaphore(PROBE_PARALLEL)
    targets.map { host ->
        scope.async(Dispatchers.IO) {
            gate.withPermit {
                discovery.authorized()
                val address = discovery.lan.address(host)
                LanDiscovery.TCP_PORTS.forEach { (port, service) ->
                    val open = runCatching {
                        discovery.lan.network.socketFactory.createSocket().use {
                            it.connect(InetSocketAddress(address, port), PROBE_TIMEOUT_MS)
                        }
                    }.isSuccess
                    if (open) discovery.add(host, "tcp", service, port, "", "")
                }
            }
        }
    }.awaitAll()
}
