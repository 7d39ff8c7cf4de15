/*
 * Probes the given targets inside discovery's tcp_inventory method, handing over this coroutine
 * scope.
 */
package cc.sylatro.app.lan

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runTcpInventory(
    discovery: LanDiscovery,
    targets: List<String>,
) {
    discovery.method("tcp_inventory") { probeTargets(targets, this@runTcpInventory, discovery) }
}
