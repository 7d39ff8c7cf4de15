/*
 * Builds HTTP transports bound to the selected LAN and maps adapter ids to adapter classes.
 */
package cc.sylatro.app.lan

import cc.sylatro.app.core.SafeHttp
import java.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

object LanAdapters {
    /**
     * Each request first runs the authorized callback, then rechecks the host. It adds Basic auth
     * only when auth is requested and a username exists, and uses HTTPS unless d.http is set. A
     * non-200 status throws; otherwise the body is parsed as UTF-8 JSON.
     */
    fun transport(lan: HostLan, d: LanDevice, authorized: () -> Unit): LanTransport =
        guarded(authorized) { p, b, auth ->
            lan.check(d.host)
            val headers = mutableMapOf("Content-Type" to "application/json")
            if (auth && d.username.isNotEmpty()) headers["Authorization"] = "Basic " + Base64.getEncoder().encodeToString("${d.username}:${d.password}".toByteArray())
            val r = SafeHttp.localDevice(d.host, p, !d.http, headers, b?.toString()?.toByteArray(), lan.network.socketFactory)
            require(r.status == 200) { "Device refused the operation; check authorized credentials and adapter support." }
            JSONObject(requireNotNull(r.bytes).toString(Charsets.UTF_8))
        }

    /**
     * The callback runs before the delegate, so a throwing callback stops the request.
     */
    fun guarded(authorized: () -> Unit, delegate: LanTransport): LanTransport =
        LanTransport { path, body, auth -> authorized(); delegate.request(path, body, auth) }

    /**
     * Unknown ids throw IllegalArgumentException.
     */
    fun adapter(id: String, transport: LanTransport): LanAdapter = when (id) {
        "shelly_gen1" -> ShellyAdapter(transport); "openwrt_ubus" -> OpenWrtAdapter(transport)
        else -> throw IllegalArgumentException("Unsupported adapter.")
    }
}
