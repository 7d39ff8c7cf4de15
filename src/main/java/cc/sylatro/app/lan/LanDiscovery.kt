package cc.sylatro.app.lan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import cc.sylatro.app.api.ApiError
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * One bounded discovery run on the direct LAN ([lan]): mDNS browsing over [DiscoveryCatalog.mdns] in batches, an
 * SSDP search, an ONVIF probe, a TP-Link probe and, for listed targets, the TCP inventory. Every method is recorded
 * in [methods]; what devices announce is recorded as untrusted observations with the keys [NetworkDevices.devices]
 * reads. [authorize] is called before network work and throws once the agent may no longer discover.
 */
class LanDiscovery(
    private val context: Context,
    internal val lan: HostLan,
    private val authorize: () -> Unit,
) {
    private val observations = JSONArray()
    private val keys = HashSet<String>()
    private val methods = JSONArray()

    /** True while every method that ran finished without failing, so unseen remembered devices may be marked. */
    @Volatile var reliable = true
        private set

    /** Throws when the agent lost its discovery grant or the switch went off. */
    fun authorized() = authorize()

    /** Records one observation of an on-link host; repeats and anything past 256 are dropped. */
    @Synchronized fun add(host: String, source: String, service: String, port: Int, name: String, model: String) {
        if (!LanRules.onLink(host, lan.local, lan.prefix) || observations.length() >= MAX_OBSERVATIONS) return
        if (!keys.add("$host|$source|$service|$port")) return
        observations.put(JSONObject()
            .put("host", host)
            .put("name", NetworkDevices.cleanName(name))
            .put("service", NetworkDevices.cleanName(service))
            .put("source", source)
            .put("port", port)
            .put("advertised_model", NetworkDevices.cleanName(model).take(60)))
    }

    private fun count() = synchronized(this) { observations.length() }

    /**
     * Runs one method and records its outcome: status, how many observations it added and how long it took. A
     * failure is recorded, not thrown, so one method cannot end the others; a lost grant and cancellation are
     * thrown.
     */
    suspend fun method(name: String, block: suspend () -> Unit) {
        val started = System.currentTimeMillis()
        val before = count()
        val status = try {
            authorized()
            block()
            "ok"
        } catch (e: CancellationException) {
            record(name, "stopped", before, started)
            reliable = false
            throw e
        } catch (e: ApiError) {
            throw e
        } catch (e: Exception) {
            reliable = false
            "failed"
        }
        record(name, status, before, started)
    }

    private fun record(name: String, status: String, before: Int, started: Long) = synchronized(this) {
        methods.put(JSONObject().put("method", name).put("status", status)
            .put("observations", observations.length() - before)
            .put("duration_ms", System.currentTimeMillis() - started))
    }

    /**
     * Sends [payload] to [group]:[port] from a socket bound to the LAN and reads the replies for two seconds; each
     * reply from an on-link host is read as the [source] method's answer ("ssdp" or "onvif").
     */
    suspend fun udp(group: String, port: Int, payload: String, source: String) =
        datagrams(group, port, payload.toByteArray(Charsets.UTF_8)) { host, bytes ->
            val text = String(bytes, Charsets.UTF_8)
            when (source) {
                "ssdp" -> ssdpReply(host, port, text)
                "onvif" -> onvifReply(host, text)
                else -> add(host, source, "", port, "", "")
            }
        }

    /** One SSDP answer: its search target or notification type is the service, the SERVER header the name. */
    private fun ssdpReply(host: String, port: Int, text: String) {
        val headers = text.split("\r\n", "\n").drop(1).mapNotNull { line ->
            line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim().uppercase() to line.substring(it + 1).trim() }
        }.toMap()
        val service = headers["ST"] ?: headers["NT"] ?: return
        add(host, "ssdp", service.take(120), port, headers["SERVER"].orEmpty().take(100), "")
    }

    /** One WS-Discovery ProbeMatch: the ONVIF name and hardware scopes give the name and model. */
    private fun onvifReply(host: String, text: String) {
        if (!text.contains("ProbeMatch")) return
        fun scope(kind: String) = Regex("onvif://www\\.onvif\\.org/$kind/([^\\s<]+)").find(text)?.groupValues?.get(1)
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }.orEmpty()
        val port = Regex("https?://[^/\\s<]+:(\\d+)/").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 80
        add(host, "onvif", "onvif_candidate", port, scope("name"), scope("hardware"))
    }

    /** Sends one datagram and hands every reply from an on-link host to [reply] until [window] ms have passed. */
    private suspend fun datagrams(
        address: String, port: Int, payload: ByteArray, window: Long = REPLY_MILLIS,
        reply: (String, ByteArray) -> Unit,
    ) = withContext(Dispatchers.IO) {
        authorized()
        val destination = InetAddress.getByName(address)
        DatagramSocket(null as SocketAddress?).use { socket ->
            socket.bind(InetSocketAddress(0))
            lan.bindDiscoverySocket(socket, destination)
            socket.broadcast = true
            socket.soTimeout = 250
            socket.send(DatagramPacket(payload, payload.size, destination, port))
            val end = System.currentTimeMillis() + window
            val buffer = ByteArray(8192)
            while (System.currentTimeMillis() < end) {
                ensureActive()
                val packet = DatagramPacket(buffer, buffer.size)
                try { socket.receive(packet) } catch (_: SocketTimeoutException) { continue }
                val host = packet.address?.hostAddress ?: continue
                if (LanRules.onLink(host, lan.local, lan.prefix))
                    reply(host, packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
            }
        }
    }

    /** NSD browsing of the catalog's service types, [DiscoveryCatalog.BATCH_SIZE] at a time, resolving what is found. */
    private suspend fun mdns() = method("mdns") {
        val nsd = context.getSystemService(NsdManager::class.java)
        val active = AtomicBoolean(true)
        val failures = AtomicInteger()
        val seen = ConcurrentHashMap.newKeySet<String>()
        val typeCounts = ConcurrentHashMap<String, AtomicInteger>()
        val resolves = AtomicInteger()
        val queue = Channel<Pair<NsdServiceInfo, String>>(Channel.UNLIMITED)
        val types = DiscoveryCatalog.mdns.map { it.type }.filter { it.isNotBlank() }.distinct()
        try {
            coroutineScope {
                val resolver = launch { MdnsResolver(queue, this@LanDiscovery, nsd, active).resolveAll() }
                try {
                    types.chunked(DiscoveryCatalog.BATCH_SIZE).forEach { batch ->
                        authorized()
                        val listeners = batch.map { type ->
                            MdnsDiscoveryListener(failures, active, seen, type, typeCounts, resolves, this@LanDiscovery, queue)
                                .also { listener ->
                                    // NSD takes the type without the catalog's trailing dot.
                                    runCatching { nsd.discoverServices(type.removeSuffix("."), NsdManager.PROTOCOL_DNS_SD, listener) }
                                        .onFailure { failures.incrementAndGet() }
                                }
                        }
                        try { delay(DiscoveryCatalog.BATCH_MILLIS) } finally {
                            listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
                        }
                    }
                } finally {
                    // Closing ends resolveAll once the services already queued are resolved.
                    queue.close()
                }
                resolver.join()
            }
        } finally {
            active.set(false)
        }
        // Browsing that Android refused for every type is a failed method, not an empty network.
        if (types.isNotEmpty() && failures.get() >= types.size) error("NSD discovery failed")
    }

    /** The WS-Discovery probe for ONVIF cameras. */
    private suspend fun onvif() = method("onvif") {
        val probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
            "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
            "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header>" +
            "<w:MessageID>uuid:${UUID.randomUUID()}</w:MessageID>" +
            "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>" +
            "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>" +
            "</e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>"
        udp("239.255.255.250", 3702, probe, "onvif")
    }

    /** The TP-Link / Tapo discovery probe, sent to the LAN's broadcast address. */
    private suspend fun tplink() = method("tplink") {
        datagrams(broadcast(), TPLINK_PORT, TpLinkDiscovery.query()) { host, bytes ->
            TpLinkDiscovery.parse(bytes)?.let { add(host, "tplink", it.service, TPLINK_PORT, it.name, "") }
        }
    }

    private fun broadcast(): String {
        val address = requireNotNull(LanRules.ipv4(lan.local))
        val mask = (0xffff_ffffL shl (32 - lan.prefix)) and 0xffff_ffffL
        return LanRules.host((address and mask) or (mask.inv() and 0xffff_ffffL))
    }

    /**
     * Runs every method at once within [RUN_MILLIS] and gives the report parts: observations, methods, limits and
     * complete=false (silent devices are never found).
     */
    suspend fun run(targets: List<String>): JSONObject {
        val finished = withTimeoutOrNull(RUN_MILLIS) {
            coroutineScope {
                launch { mdns() }
                launch { SsdpSearch(this@LanDiscovery).search() }
                launch { onvif() }
                launch { tplink() }
                if (targets.isNotEmpty()) launch { runTcpInventory(this@LanDiscovery, targets) }
            }
        }
        if (finished == null) reliable = false
        authorized()
        return synchronized(this) {
            JSONObject()
                .put("observations", JSONArray(observations.toString()))
                .put("methods", JSONArray(methods.toString()))
                .put("limits", JSONObject()
                    .put("max_observations", MAX_OBSERVATIONS)
                    .put("max_targets", 254)
                    .put("tcp_ports", JSONArray(TCP_PORTS.keys.toList()))
                    .put("run_ms", RUN_MILLIS)
                    .put("timed_out", finished == null))
                .put("complete", false)
        }
    }

    companion object {
        const val MAX_OBSERVATIONS = 256
        const val REPLY_MILLIS = 2_000L
        const val RUN_MILLIS = 20_000L
        const val TPLINK_PORT = 20002

        /** The TCP inventory's ports and the service each open one suggests. */
        val TCP_PORTS = linkedMapOf(80 to "_http._tcp.", 443 to "_https._tcp.", 554 to "_rtsp._tcp.", 2020 to "onvif_candidate")
    }
}
