package cc.sylatro.app.adb

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.sun.security.x509.CertAndKeyGen
import android.sun.security.x509.X500Name
import cc.sylatro.app.BridgeApp
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the on-device ADB connection manager (libadb-android) used to talk to the local adbd.
 *
 * Pairing is on-device: the user enters the code shown by the system Wireless-debugging dialog.
 */
class AdbClient(private val app: BridgeApp) {

    companion object {
        const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

        /** Whether Developer options are on. */
        fun developerOptions(ctx: Context): Boolean =
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

        /** "USB debugging" — the toggle labelled USB debugging in Developer options. */
        fun usbDebugging(ctx: Context): Boolean =
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

        /**
         * "Wireless debugging" — a separate toggle from USB debugging that exposes adb over Wi-Fi.
         */
        fun wirelessDebugging(ctx: Context): Boolean =
            Settings.Global.getInt(ctx.contentResolver, ADB_WIFI_ENABLED, 0) == 1

        private const val MARKER = "__SYLATRO_EXIT__="

        // Plain-TCP adb port, tried when autoConnect does not succeed.
        private const val LEGACY_PORT = 5555
    }

    /**
     * noBackupFilesDir keeps the key and certificate out of backups, so they are never restored to
     * another device.
     */
    private val dir = File(app.noBackupFilesDir, "adb").apply { mkdirs() }
    private val prefs = app.getSharedPreferences("adb", Context.MODE_PRIVATE)
    private val lock = Mutex()

    /** Has Sylatro itself been paired with the local adbd at some point? */
    var paired: Boolean
        get() = prefs.getBoolean("paired", false)
        private set(v) = prefs.edit().putBoolean("paired", v).apply()

    @Volatile private var started = false

    /**
     * Marks the manager as created, so `connected` and forget() can avoid building it. Building it
     * would load or generate a key.
     */
    private val manager: Manager by lazy {
        started = true
        Manager().apply {
            setApi(Build.VERSION.SDK_INT)
            setTimeout(10, TimeUnit.SECONDS)
        }
    }

    val connected: Boolean get() = started && runCatching { manager.isConnected }.getOrDefault(false)

    /**
     * Pair with the local adbd on [port] using the code shown by the system Wireless-debugging
     * dialog on this device.
     */
    suspend fun pair(port: Int, code: String): Unit = withContext(Dispatchers.IO) {
        lock.withLock {
            val ok = manager.pair("127.0.0.1", port, code.trim())
            check(ok) { "Pairing was refused. Check the code and try again." }
            paired = true
            prefs.edit().remove("revoked").apply() // pairing re-establishes trust
            app.log.system("audit", "setting", "ADB: Sylatro paired with Wireless debugging")
        }
    }

    /**
     * Bring the connection up, using whatever credential already exists. Never pairs silently —
     * pairing always requires the on-device dialog code.
     *
     * Resolution order:
     *  1. Already connected → done.
     *  2. If Wireless-debugging is off but Sylatro holds WRITE_SECURE_SETTINGS and the user has
     *     not revoked the grant, turn it on.
     *  3. autoConnect.
     *  4. Legacy fixed plain-TCP port.
     *  5. Otherwise throw a human error naming exactly what the user has to do.
     *
     * Throws [AdbPairingRequiredException] when autoConnect reported it and the legacy port
     * did not connect either.
     */
    suspend fun connect() = withContext(Dispatchers.IO) {
        lock.withLock {
            if (manager.isConnected) return@withContext

            // Skipped once "revoked" is set; only pair() clears that flag.
            if (!wirelessDebugging(app) && AdbGrants.holdsSecureSettings(app) && !prefs.getBoolean("revoked", false)) {
                // A failed settings write is ignored and connecting proceeds anyway.
                runCatching {
                    Settings.Global.putInt(app.contentResolver, ADB_WIFI_ENABLED, 1)
                    // Give adbd a moment after the setting flips.
                    Thread.sleep(1500)
                }
            }

            val attempt = runCatching { manager.autoConnect(app, 8000L) }
            val err = attempt.exceptionOrNull() as? AdbPairingRequiredException
            val mdns = attempt.getOrDefault(false)
            // Short-circuits, so the legacy port is only tried when autoConnect did not return
            // true.
            val connected = mdns || runCatching { manager.connect("127.0.0.1", LEGACY_PORT) }.getOrDefault(false)

            // A pairing-required error is raised only when the legacy port also failed. A legacy
            // connection wins over it.
            if (err != null && !connected) throw err
            if (!connected) {
                error(
                    if (wirelessDebugging(app))
                        "Wireless debugging is on but Sylatro couldn't connect. Pair Sylatro again in ADB setup."
                    else
                        "Wireless debugging is off. Turn it on in Developer options (it needs Wi-Fi).",
                )
            }
            // A successful connection means adbd accepted the stored key, so Sylatro counts as
            // paired even without a pair() call here.
            paired = true
        }
    }

    suspend fun disconnect(): kotlin.Result<Unit> = withContext(Dispatchers.IO) {
        // Failures are returned in the Result rather than thrown.
        lock.withLock { runCatching { manager.disconnect() } }
    }

    data class Result(val exitCode: Int?, val output: String, val truncated: Boolean, val timedOut: Boolean)

    /** Run a shell command over the shared connection. stdout+stderr merged in arrival order. */
    suspend fun shell(command: String, timeoutMs: Long = 30_000, maxBytes: Int = 256 * 1024): Result {
        /**
         * connect() switches to the IO dispatcher itself and serialises on the lock.
         */
        connect()
        return withContext(Dispatchers.IO) {
            // The command runs in a subshell so the exit-code marker is still printed after an
            // `exit N` inside it.
            val stream = manager.openStream("shell:( $command\n) 2>&1; __r=$?; echo; echo \"$MARKER\$__r\"")
            val buf = ByteArrayOutputStream()
            var truncated = false
            val reader = Thread {
                runCatching {
                    stream.openInputStream().use { src ->
                        val chunk = ByteArray(8192)
                        while (true) {
                            val n = src.read(chunk)
                            if (n < 0) break
                            synchronized(buf) {
                                val room = maxBytes + 512 - buf.size()
                                if (room > 0) buf.write(chunk, 0, minOf(n, room)) else truncated = true
                            }
                        }
                    }
                }
            }.apply { isDaemon = true; start() }

            reader.join(timeoutMs)
            val timedOut = reader.isAlive
            // The reader thread may still be running; it is a daemon, so it cannot keep the
            // process alive.
            if (timedOut) runCatching { stream.close() } // closing the stream unblocks read()

            // Reads under the same lock as the reader, which may still be appending after a
            // timeout.
            val raw = synchronized(buf) { buf.toString(Charsets.UTF_8.name()) }
            // Uses the last occurrence because the command's own output may contain the marker
            // text; the real marker is always printed last.
            val idx = raw.lastIndexOf(MARKER)
            // Null exit code means the marker never arrived, for example after a timeout or
            // truncation.
            val exit = if (idx >= 0) raw.substring(idx + MARKER.length).trim().toIntOrNull() else null
            // Drops the newline from the bare `echo`, plus one trailing newline of the command's
            // own output if there is one.
            var out = if (idx >= 0) raw.substring(0, idx).removeSuffix("\n").removeSuffix("\n") else raw
            if (out.length > maxBytes) { out = out.substring(0, maxBytes); truncated = true }
            Result(exitCode = exit, output = out, truncated = truncated, timedOut = timedOut)
        }
    }

    /**
     * Execute [command] via `exec:` with the bytes of [input] piped to its stdin. The whole
     * stream is bounded by [timeoutMs]; a timeout closes the stream. Returns the collected
     * output if it contains [doneMarker], otherwise null.
     */
    suspend fun execWithInput(
        command: String,
        input: File,
        doneMarker: String,
        timeoutMs: Long,
    ): String? {
        connect()
        return withContext(Dispatchers.IO) {
            val stream = manager.openStream("exec:$command")
            val observed = ByteArrayOutputStream()
            // Reader: collects the output and stops as soon as it contains the marker.
            val watcher = Thread {
                runCatching {
                    stream.openInputStream().use { src ->
                        val chunk = ByteArray(1024)
                        while (true) {
                            val n = src.read(chunk)
                            if (n < 0) break
                            // Capped at 64 KiB. Later bytes are still read but dropped, so a
                            // marker arriving after the cap is never seen.
                            synchronized(observed) { if (observed.size() < 64 * 1024) observed.write(chunk, 0, n) }
                            // Searches the whole accumulated text, so a marker split across two
                            // reads is still found.
                            if (synchronized(observed) { observed.toString(Charsets.UTF_8.name()) }.contains(doneMarker)) break
                        }
                    }
                }
            }.apply { isDaemon = true; start() }
            // Hard timeout: close the whole stream to unblock the upload write and the reads.
            val killer = Thread {
                try {
                    Thread.sleep(timeoutMs)
                    runCatching { stream.close() }
                } catch (_: InterruptedException) { /* finished in time */ }
            }.apply { isDaemon = true; start() }
            try {
                val out = stream.openOutputStream()
                FileInputStream(input).use { fis ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = fis.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                    }
                }
                out.flush()
                // After the upload, waits for the watcher to see the marker or hit EOF.
                watcher.join(timeoutMs)
            } finally {
                // Stops the killer so it cannot close the stream after this call returns.
                killer.interrupt()
                runCatching { stream.close() }
            }
            val text = synchronized(observed) { observed.toString(Charsets.UTF_8.name()) }
            if (text.contains(doneMarker)) text else null
        }
    }

    /** Forget the pairing: drop the stored key and certificate so a fresh pair is required. */
    fun forget() {
        // Touches the manager only if it already exists, so forgetting never generates a fresh
        // key.
        if (started) {
            runCatching { manager.disconnect() }
            // Clears the cached key so the next use regenerates it after the files below are
            // deleted.
            manager.reset()
        }
        dir.listFiles()?.forEach { it.delete() }
        paired = false
    }

    private inner class Manager : AbsAdbConnectionManager() {
        private val keyFile = File(dir, "key.pk8") // PKCS#8 private key, persisted
        private val certFile = File(dir, "cert.der")
        private var key: PrivateKey? = null
        private var cert: Certificate? = null

        @Synchronized
        private fun load() {
            // Keeps the key loaded once; reset() clears it.
            if (key != null) return
            if (keyFile.exists() && certFile.exists()) {
                try {
                    val kf = KeyFactory.getInstance("RSA")
                    key = kf.generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
                    cert = CertificateFactory.getInstance("X.509")
                        .generateCertificate(certFile.readBytes().inputStream())
                    return
                } catch (_: Throwable) { /* fall through and regenerate */ }
            }
            val gen = CertAndKeyGen("RSA", "SHA512withRSA")
            gen.generate(2048)
            // Validity is in seconds: 10 × 365 × 24 × 3600 = 315,360,000, about ten years.
            val c = gen.getSelfCertificate(X500Name("CN=Sylatro"), 10L * 365 * 24 * 3600)
            keyFile.writeBytes(gen.privateKey.encoded)
            certFile.writeBytes(c.encoded)
            key = gen.privateKey
            cert = c
        }

        @Synchronized
        fun reset() { key = null; cert = null }

        override fun getPrivateKey(): PrivateKey { load(); return key!! }
        override fun getCertificate(): Certificate { load(); return cert!! }
        override fun getDeviceName(): String = "Sylatro"
    }
}
