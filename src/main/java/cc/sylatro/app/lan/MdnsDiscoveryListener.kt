/*
 * Receives NSD discovery callbacks for one service type and passes each newly found service,
 * paired with that type, into a channel that the resolver drains. The dedup set, the counters and
 * the active flag are passed in. Listeners given the same objects therefore share the duplicate
 * check and the total cap.
 */
package cc.sylatro.app.lan

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.channels.Channel

/**
 * NSD discovery callback. Newly seen services are queued for resolution, capped per service type
 * and in total.
 */
internal class MdnsDiscoveryListener(
    private val failures: AtomicInteger,
    private val active: AtomicBoolean,
    private val seen: ConcurrentHashMap.KeySetView<String, Boolean>,
    private val type: String,
    private val typeCounts: ConcurrentHashMap<String, AtomicInteger>,
    private val resolves: AtomicInteger,
    private val discovery: LanDiscovery,
    private val queue: Channel<Pair<NsdServiceInfo, String>>,
) : NsdManager.DiscoveryListener {
    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        // Start failures are only counted. The shared counter is the only trace this listener
        // leaves of them.
        failures.incrementAndGet()
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
    override fun onDiscoveryStarted(serviceType: String) = Unit

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        runCatching {
            // The dedup key combines this listener's type with the service name, so one name seen
            // under two types is queued twice. After deactivation nothing is added to seen.
            if (!active.get() || !seen.add("$type:${serviceInfo.serviceName}")) return
            // The counter is incremented before the comparison, so the 25th and later finds for a
            // type are dropped but still counted.
            if ((typeCounts.computeIfAbsent(type) { AtomicInteger() }).incrementAndGet() > 24) return
            // The counter is never decremented here, so from the 193rd attempt on nothing more is
            // queued.
            if (resolves.incrementAndGet() <= 192) {
                discovery.authorized()
                // trySend never suspends, and a failed send is ignored. runCatching also swallows
                // anything thrown by authorized().
                queue.trySend(serviceInfo to type)
            }
        }
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
    override fun onDiscoveryStopped(serviceType: String) = Unit
}
