/*
 * Stand-in for io.github.muntashirakon.adb.AbsAdbConnectionManager from libadb-android (not served by Maven
 * Central). Only the members adb/AdbClient calls, written from those calls: the subclass gives the key, certificate
 * and device name; this class pairs, connects (mDNS port, or a given port), opens streams and disconnects.
 * Connections speak the plain ADB protocol ([AdbConnection]). Pairing is a simplified exchange, not Android's
 * TLS + SPAKE2 one: over TCP to the pairing port it sends "PAIR", the code and this app's adb public key, one per
 * line, and the daemon answers "OK" once it trusts the key.
 */
package io.github.muntashirakon.adb

import android.content.Context
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.TimeUnit

abstract class AbsAdbConnectionManager : Closeable {
    private var api = 0
    private var timeoutMs = 10_000L
    @Volatile private var connection: AdbConnection? = null

    abstract fun getPrivateKey(): PrivateKey
    abstract fun getCertificate(): Certificate
    abstract fun getDeviceName(): String

    /** The Android API level of the daemon's device. */
    fun setApi(api: Int) { this.api = api }

    /** How long connecting and opening a stream may take. */
    fun setTimeout(timeout: Long, unit: TimeUnit) { timeoutMs = unit.toMillis(timeout) }

    val isConnected: Boolean get() = connection?.isConnected == true

    private fun publicKey(): ByteArray =
        AdbConnection.publicKeyPayload(getCertificate().publicKey as RSAPublicKey, getDeviceName())

    /** Pairs with the daemon's pairing port using the Wireless-debugging code; true once it trusts this key. */
    fun pair(host: String, port: Int, pairingCode: String): Boolean =
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
            socket.soTimeout = timeoutMs.toInt()
            val out = socket.getOutputStream()
            out.write("PAIR\n$pairingCode\n".toByteArray())
            out.write(publicKey().dropLast(1).toByteArray())
            out.write('\n'.code)
            out.flush()
            socket.getInputStream().bufferedReader().readLine()?.trim() == "OK"
        }

    /**
     * Finds the daemon's connect port over mDNS within [timeoutMillis] and connects to it. False when no port was
     * found or the connection failed; [AdbPairingRequiredException] when the daemon does not accept this key.
     */
    fun autoConnect(context: Context, timeoutMillis: Long): Boolean {
        if (isConnected) return true
        var found = -1
        val lock = Object()
        val mdns = AdbMdns(context, AdbMdns.SERVICE_TYPE_TLS_CONNECT) { _, port ->
            if (port > 0) synchronized(lock) { found = port; lock.notifyAll() }
        }
        mdns.start()
        try {
            val end = System.currentTimeMillis() + timeoutMillis
            synchronized(lock) {
                while (found <= 0 && System.currentTimeMillis() < end) lock.wait(maxOf(1, end - System.currentTimeMillis()))
            }
        } finally {
            mdns.stop()
        }
        if (found <= 0) return false
        val c = AdbConnection.connect("127.0.0.1", found, getPrivateKey(), publicKey(), timeoutMs.toInt())
            ?: throw AdbPairingRequiredException()
        connection = c
        return true
    }

    /** Connects to [host]:[port]; false when the daemon does not accept this key. */
    fun connect(host: String, port: Int): Boolean {
        if (isConnected) return true
        connection = AdbConnection.connect(host, port, getPrivateKey(), publicKey(), timeoutMs.toInt()) ?: return false
        return true
    }

    fun disconnect() {
        connection?.close()
        connection = null
    }

    /** Opens a service on the daemon, such as "shell:…" or "exec:…". */
    fun openStream(destination: String): AdbStream =
        (connection?.takeIf { it.isConnected } ?: throw IOException("Not connected")).open(destination, timeoutMs)

    override fun close() = disconnect()
}
