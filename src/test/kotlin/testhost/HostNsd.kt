/*
 * The phone's mDNS service discovery (NsdManager) as the Android system runs it. Robolectric's NsdManager only records
 * the listeners the app registers; this host part does the system daemon's work on the test network's LAN: for each
 * type the app browses it sends an mDNS query (224.0.0.251:5353), hands each instance answered to the browsing listener
 * (onServiceFound), and answers a resolve with the instance's address, port and TXT attributes (onServiceResolved).
 * It runs until another app is started (the next test).
 */
package testhost

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNsdManager

object HostNsd {
    @Volatile private var running: Context? = null

    /** Starts the daemon for [app], once. */
    @Synchronized fun start(app: Context) {
        if (running === app) return
        running = app
        thread(isDaemon = true, name = "host-nsd") { runCatching { Daemon(app).run() } }
    }

    private class Daemon(private val app: Context) {
        private val socket = MulticastSocket(0).apply { soTimeout = 100 }
        private val instances = ConcurrentHashMap<String, MutableSet<String>>() // service type -> instance names
        private val services = ConcurrentHashMap<String, Pair<String, Int>>()   // instance -> (target host, port)
        private val txts = ConcurrentHashMap<String, Map<String, String>>()
        private val addresses = ConcurrentHashMap<String, InetAddress>()
        private val queried = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        private val found = HashSet<Pair<Int, String>>()
        private val resolved = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

        fun run() = socket.use {
            while (RuntimeEnvironment.getApplication() === app) {
                registered<NsdManager.DiscoveryListener, String>("discoveryListeners").forEach { (listener, type) ->
                    if (queried.add(listener)) query(fqdn(type))
                    instances[fqdn(type)].orEmpty().forEach { instance ->
                        if (found.add(System.identityHashCode(listener) to instance)) listener.onServiceFound(NsdServiceInfo().apply {
                            serviceName = instance.substring(0, instance.length - fqdn(type).length - 1)
                            serviceType = type.trimEnd('.') + "."
                        })
                    }
                }
                registered<NsdManager.ResolveListener, NsdServiceInfo>("resolveListeners").forEach { (listener, info) ->
                    if (listener in resolved) return@forEach
                    val instance = "${info.serviceName}.${fqdn(info.serviceType)}".lowercase()
                    val (target, port) = services[instance] ?: return@forEach
                    val address = addresses[target] ?: return@forEach
                    resolved.add(listener)
                    listener.onServiceResolved(NsdServiceInfo().apply {
                        serviceName = info.serviceName
                        serviceType = info.serviceType
                        setPort(port)
                        hostAddresses = listOf(address)
                        txts[instance].orEmpty().forEach { (k, v) -> setAttribute(k, v) }
                    })
                }
                receive()
            }
        }

        /** The listeners Robolectric's NsdManager holds (its static map [field]), copied. */
        @Suppress("UNCHECKED_CAST")
        private fun <K, V> registered(field: String): Map<K, V> = runCatching {
            val map = ShadowNsdManager::class.java.getDeclaredField(field).apply { isAccessible = true }.get(null) as Map<K, V>
            synchronized(map) { HashMap(map) }
        }.getOrDefault(emptyMap())

        private fun fqdn(type: String) = type.trimEnd('.').lowercase() + ".local"

        /** A PTR query for [name], sent from this socket's port, so responders answer it directly. */
        private fun query(name: String) = runCatching {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            out.write(encode(name))
            out.write(byteArrayOf(0, 12, 0, 1))
            val bytes = out.toByteArray()
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName("224.0.0.251"), 5353))
        }

        private fun encode(name: String) = ByteArrayOutputStream().apply {
            name.split('.').filter { it.isNotEmpty() }.forEach { val b = it.toByteArray(); write(b.size); write(b) }
            write(0)
        }.toByteArray()

        /** Reads one answer (or times out) and keeps its PTR, SRV, TXT and A records. */
        private fun receive() {
            val packet = DatagramPacket(ByteArray(9000), 9000)
            try { socket.receive(packet) } catch (_: SocketTimeoutException) { return }
            runCatching {
                val data = ByteBuffer.wrap(packet.data, 0, packet.length)
                data.position(4)
                val questions = data.short.toInt() and 0xffff
                val records = (data.short.toInt() and 0xffff) + (data.short.toInt() and 0xffff) + (data.short.toInt() and 0xffff)
                repeat(questions) { name(data); data.position(data.position() + 4) }
                repeat(records) {
                    val owner = name(data).lowercase()
                    val type = data.short.toInt() and 0xffff
                    data.position(data.position() + 6)
                    val length = data.short.toInt() and 0xffff
                    val end = data.position() + length
                    when (type) {
                        12 -> instances.getOrPut(owner) { ConcurrentHashMap.newKeySet() }.add(name(data))
                        33 -> { data.position(data.position() + 4); val port = data.short.toInt() and 0xffff; services[owner] = name(data).lowercase() to port }
                        16 -> txts[owner] = buildMap {
                            while (data.position() < end) {
                                val entry = ByteArray(data.get().toInt() and 0xff).also { data.get(it) }.decodeToString()
                                if ('=' in entry) put(entry.substringBefore('='), entry.substringAfter('='))
                            }
                        }
                        1 -> addresses[owner] = InetAddress.getByAddress(ByteArray(4).also { data.get(it) })
                    }
                    data.position(end)
                }
            }
        }

        /** A DNS name at the buffer's position, following compression pointers. */
        private fun name(data: ByteBuffer): String {
            val labels = ArrayList<String>()
            var jumpedFrom = -1
            while (true) {
                val n = data.get().toInt() and 0xff
                if (n == 0) break
                if (n and 0xc0 == 0xc0) {
                    val target = ((n and 0x3f) shl 8) or (data.get().toInt() and 0xff)
                    if (jumpedFrom < 0) jumpedFrom = data.position()
                    data.position(target)
                    continue
                }
                labels += ByteArray(n).also { data.get(it) }.decodeToString()
            }
            if (jumpedFrom >= 0) data.position(jumpedFrom)
            return labels.joinToString(".")
        }
    }
}
