package cc.sylatro.app.lan

import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.api.Req
import org.json.JSONObject

/**
 * The body of POST /v1/lan/discover, run by [LanModule] on the direct LAN: the listed hosts (literal private IPv4,
 * at most 254) and, with subnet=true, the bounded subnet are probed over TCP besides the announcement methods; what
 * is seen updates this network's [DiscoveryHistory], and the grouped result comes from [DiscoveryResult.enrich].
 */
internal fun discoverBlock(req: Req, api: ApiServer, module: LanModule): suspend HostLan.() -> JSONObject = {
    val listed = req.body.optJSONArray("hosts")
    val hosts = if (listed == null) emptyList() else (0 until listed.length()).map {
        requireNotNull(listed.get(it) as? String) { "hosts must be IPv4 strings." }
    }
    require(hosts.size <= 254) { "At most 254 hosts." }
    hosts.forEach { check(it) }
    // Only a JSON boolean true asks for the subnet, as allow_http does for enrollment.
    val subnet = req.body.opt("subnet") == true
    val targets = (hosts + if (subnet) LanRules.boundedHosts(local, prefix) else emptyList()).distinct().take(254)
    val discovery = LanDiscovery(api.app, this) { module.authorize(req) }
    val report = discovery.run(targets)
        .put("network", json())
        .put("scan_performed", true)
        .put("targets", targets.size)
    val observed = NetworkDevices.devices(report.getJSONArray("observations"))
    val remembered = DiscoveryHistory(api.app).update(historyScope(api.app), observed, discovery.reliable)
    DiscoveryResult.enrich(api.app, report, remembered)
}
