/*
 * Stand-in for io.github.muntashirakon.adb.android.AdbMdns from libadb-android (not served by Maven Central): watches
 * Android's NSD for the ADB daemon's Wireless-debugging service ("_adb-tls-pairing._tcp" or "_adb-tls-connect._tcp")
 * and reports the port it resolves. Only the members adb/AdbPairing and the connection manager use.
 */
package io.github.muntashirakon.adb.android

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress

/** Told the daemon's address and port each time the service resolves. */
fun interface OnAdbDaemonDiscoveredListener {
    fun onPortChanged(hostAddress: InetAddress?, port: Int)
}

class AdbMdns(context: Context, serviceType: String, private val listener: OnAdbDaemonDiscoveredListener) {
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val type = "_$serviceType._tcp"

    @Volatile var isRunning = false
        private set

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) { isRunning = false }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        override fun onDiscoveryStarted(serviceType: String) = Unit
        override fun onDiscoveryStopped(serviceType: String) { isRunning = false }
        override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            if (!isRunning) return
            @Suppress("DEPRECATION")
            runCatching {
                nsd.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        if (isRunning) listener.onPortChanged(serviceInfo.host, serviceInfo.port)
                    }
                })
            }
        }
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery) }
            .onFailure { isRunning = false }
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        runCatching { nsd.stopServiceDiscovery(discovery) }
    }

    companion object {
        const val SERVICE_TYPE_TLS_PAIRING = "adb-tls-pairing"
        const val SERVICE_TYPE_TLS_CONNECT = "adb-tls-connect"
    }
}
