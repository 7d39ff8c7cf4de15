/*
 * Handles the outcome of one NSD resolve and resumes the waiting coroutine at most once. On
 * success, while discovery is active, it derives a label and a TXT string. It then reports each
 * IPv4 address of the service to discovery.
 */
package cc.sylatro.app.lan

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build

import java.net.Inet4Address
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ResolveListenerImpl(
    private val continuation: CancellableContinuation<Unit>,
    private val active: AtomicBoolean,
    private val discovery: LanDiscovery,
    private val type: String,
) : NsdManager.ResolveListener {
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        // A failure ends the wait normally, so the resolver simply moves to the next service.
        if (continuation.isActive) continuation.resume(Unit)
    }

    @Suppress("DEPRECATION")
    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        // Exceptions inside are swallowed so that the resume below still runs.
        if (active.get() && continuation.isActive) runCatching {
            discovery.authorized()
            val label = if (type == "_googlecast._tcp.")
                // For cast services the fn attribute is preferred, and a missing or blank value
                // falls back to serviceName.
                serviceInfo.attributes["fn"]?.decodeToString().orEmpty().ifBlank { serviceInfo.serviceName }
            else serviceInfo.serviceName
            val keys = when (type) {
                "_googlecast._tcp." -> listOf("md")
                "_ipp._tcp.", "_ipps._tcp." -> listOf("ty", "product")
                "_printer._tcp." -> listOf("ty", "product")
                "_pdl-datastream._tcp." -> listOf("ty", "product")
                "_airplay._tcp." -> listOf("model")
                "_raop._tcp." -> listOf("am")
                else -> emptyList()
            }
            // Keys are tried in order and the first non-blank value wins. For an IPP service with
            // blank ty and set product, product is used. With no match the result is empty.
            val txt = keys.mapNotNull { serviceInfo.attributes[it]?.decodeToString() }.firstOrNull { it.isNotBlank() }.orEmpty()
            // hostAddresses is used from API 34. Older releases give at most the single host
            // address.
            val addrs = if (Build.VERSION.SDK_INT >= 34) {
                serviceInfo.hostAddresses
            } else {
                serviceInfo.host?.let(::listOf).orEmpty()
            }
            // Only IPv4 addresses are reported, one add per address, tagged mdns. A null
            // hostAddress becomes an empty string.
            addrs.filterIsInstance<Inet4Address>().forEach { discovery.add(it.hostAddress.orEmpty(), "mdns", type, serviceInfo.port, label, txt) }
        }
        // Runs even when inactive or after an exception. The isActive check skips resuming a wait
        // already cancelled by the timeout.
        if (continuation.isActive) continuation.resume(Unit)
    }
}
