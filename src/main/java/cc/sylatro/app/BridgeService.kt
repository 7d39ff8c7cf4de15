package cc.sylatro.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import cc.sylatro.app.api.ApiServer
import cc.sylatro.app.capability.CameraCapture
import cc.sylatro.app.core.Net
import cc.sylatro.app.power.BatteryWatcher
import cc.sylatro.app.relay.RelayClient
import cc.sylatro.app.ui.MainActivity
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.home.ListenerTile
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The foreground service that owns the HTTP listener: it binds [ApiServer] on the tailnet
 * addresses, keeps it alive while Tailscale comes and goes, runs the relay client and reports
 * its state through [BridgeApp.updateListener].
 */
class BridgeService : Service() {

    private val app get() = application as BridgeApp
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()

    /** The live listener, null while nothing is bound. */
    @Volatile private var server: ApiServer? = null
    private var boundHosts: List<String> = emptyList()
    private var magicDns: String? = null
    private var port = 0
    private var bindError: String? = null
    private var startedAt = 0L
    private var startedInBackground = false
    private var lastRequestAt = 0L
    private var foreground = false

    /** The camera, held for captures and arming. */
    lateinit var camera: CameraCapture
        private set
    /** The relay connection for relay agents; idles while the relay is off. */
    lateinit var relay: RelayClient
        private set

    /** True when Android let this service use the camera (started while the app was in front). */
    @Volatile var cameraReady = false
        private set
    @Volatile var micReady = false
        private set
    @Volatile var locationReady = false
        private set

    /** Battery and power-saver transitions, reported to agents while the listener runs. */
    private val battery by lazy { BatteryWatcher(app) }

    /** Running captures by token, in start order; the newest one is shown. */
    private val captures = LinkedHashMap<Long, String>()
    private val nextToken = AtomicLong()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        camera = CameraCapture(this)
        relay = RelayClient(this)
        running = this
        battery.start()
        scope.launch { relay.run() }
        // Maintenance, the usage tallies, and a re-check of the tailnet addresses so the listener follows Tailscale
        // going up, down or changing address.
        scope.launch {
            while (isActive) {
                delay(MAINTENANCE_MS)
                runCatching { server?.maintenance() }
                runCatching { ensureListening(force = false) }
                // The usage tallies go out at most once a day (Usage.flushIfDue paces itself).
                runCatching { app.usage.flushIfDue() }
            }
        }
        // The last request shown in the notification.
        scope.launch {
            app.log.latestId.collect { id ->
                val e = runCatching { app.log.get(id) }.getOrNull() ?: return@collect
                if (e.kind == "request") {
                    lastRequestAt = e.ts
                    refreshNotification()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val background = intent?.action == ACTION_RELAY_WAKE && intent.getBooleanExtra("background", false)
        // The first start enters the foreground as Android requires. A later start from the app
        // (in front) upgrades a service started in the background or missing a sensor, so
        // Android now grants it the camera, microphone and location it has permission for.
        if (!foreground) goForeground(background)
        else if (!background && (startedInBackground || !cameraReady || !micReady || !locationReady)) goForeground(false)
        // A start while the owner has the listener off only stops the service again.
        if (!app.settings.listenerEnabled) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_RELAY_WAKE) relay.wake()
        scope.launch { ensureListening(force = false) }
        return START_STICKY
    }

    override fun onDestroy() {
        running = null
        battery.stop()
        scope.cancel()
        synchronized(lock) {
            server?.stop()
            server = null
            boundHosts = emptyList()
        }
        app.updateListener { BridgeApp.ListenerState() }
        ListenerTile.requestUpdate(this)
        super.onDestroy()
    }

    /** Restart the listener, e.g. after the port changed or the engine died. */
    fun poke(reason: String) {
        app.log.system("diagnostic", "service", "Listener restarting: $reason")
        scope.launch { ensureListening(force = true) }
    }

    /** Marks a capture as running (shown in the notification); returns the token for [captureEnded]. */
    fun captureStarted(note: String): Long {
        val token = nextToken.incrementAndGet()
        synchronized(captures) { captures[token] = note }
        publish()
        refreshNotification()
        return token
    }

    fun captureEnded(token: Long) {
        synchronized(captures) { captures.remove(token) }
        publish()
        refreshNotification()
    }

    private fun capturing(): String? = synchronized(captures) { captures.values.lastOrNull() }

    /** Binds the listener on the current tailnet addresses, unless it already runs on them. */
    private fun ensureListening(force: Boolean) {
        val hosts = tailscaleAddresses()
        val wanted = app.settings.port
        synchronized(lock) {
            val current = server
            if (!force && current != null && current.running && hosts == boundHosts && wanted == port) return
            current?.stop()
            server = null
            boundHosts = emptyList()
            port = wanted
            val lastError = bindError
            bindError = null
            if (hosts.isNotEmpty()) {
                try {
                    val next = ApiServer(this, hosts, wanted)
                    next.start()
                    server = next
                    boundHosts = hosts
                    magicDns = magicDnsOf(hosts.first())
                    startedAt = System.currentTimeMillis()
                    app.log.system("diagnostic", "service", "Listening on ${hosts.joinToString()} port $wanted")
                } catch (e: Exception) {
                    bindError = e.message ?: e.javaClass.simpleName
                    // Retried on every check; logged once per distinct failure.
                    if (bindError != lastError)
                        app.log.system("diagnostic", "service", "Listener failed to bind: $bindError", level = "error")
                }
            }
        }
        publish()
        refreshNotification()
        ListenerTile.requestUpdate(this)
    }

    /** Reports this service's state to the app. */
    private fun publish() {
        val hosts = boundHosts
        app.updateListener {
            it.copy(
                running = true,
                boundTo = hosts,
                magicDns = magicDns.takeIf { hosts.isNotEmpty() },
                port = port,
                startedAt = startedAt,
                cameraReady = cameraReady,
                micReady = micReady,
                bindError = bindError,
                capturing = capturing(),
                startedInBackground = startedInBackground,
            )
        }
    }

    /** Rebuilds the foreground notification from the current state. */
    fun refreshNotification() {
        runCatching {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
        }
    }

    private fun buildNotification(): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val capture = capturing()
        val hosts = boundHosts
        val host = hosts.firstOrNull { !Net.isIpv6(it) } ?: hosts.firstOrNull()
        val state = when {
            bindError != null -> getString(R.string.notif_not_reachable, bindError)
            host == null -> getString(R.string.notif_waiting_tailscale)
            else -> getString(R.string.notif_listening, "$host:$port")
        }
        val title: String
        val text: String?
        if (capture != null) {
            // A running capture leads; its note already says what and for whom.
            title = capture
            text = getString(R.string.notif_capture_sub, state)
        } else {
            title = state
            text = if (host != null && lastRequestAt > 0) getString(R.string.notif_last_request, Fmt.time(lastRequestAt)) else null
        }
        val relayStatus = runCatching { relay.status }.getOrNull()
        return NotificationCompat.Builder(this, BridgeApp.CHANNEL_LISTENER)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(text ?: relayStatus?.takeIf { it != "Off" }?.let { "Relay: $it" })
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }

    /**
     * Enters the foreground. The camera, microphone and location types are only given when the
     * permission is granted and the start came from the app in front; a start in the background
     * (a relay wake) gets the plain listener only.
     */
    private fun goForeground(background: Boolean) {
        startedInBackground = background
        var types = 0
        if (!background) {
            if (has(Manifest.permission.CAMERA)) types = types or FGS_CAMERA
            if (has(Manifest.permission.RECORD_AUDIO)) types = types or FGS_MICROPHONE
            if (has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION))
                types = types or FGS_LOCATION
        }
        val started = try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), baseType() or types)
            true
        } catch (e: Exception) {
            // Android refused the sensor types (a start it counts as background): keep listening
            // without them until the app is opened again.
            if (types != 0) startedInBackground = true
            types = 0
            runCatching { ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), baseType()) }.isSuccess ||
                // Last, the types the manifest declares.
                runCatching { startForeground(NOTIFICATION_ID, buildNotification()) }.isSuccess
        }
        foreground = foreground || started
        cameraReady = started && types and FGS_CAMERA != 0
        micReady = started && types and FGS_MICROPHONE != 0
        locationReady = started && types and FGS_LOCATION != 0
        publish()
    }

    private fun has(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun baseType(): Int =
        if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        else if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        else 0

    companion object {
        const val ACTION_RELAY_WAKE = "cc.sylatro.app.RELAY_WAKE"
        private const val NOTIFICATION_ID = 1
        private const val MAINTENANCE_MS = 15_000L
        private const val FGS_CAMERA = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        private const val FGS_MICROPHONE = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        private const val FGS_LOCATION = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION

        /** The running service, null while stopped. */
        @Volatile var running: BridgeService? = null
            private set

        /** Starts (or refreshes) the listener service from the app. */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, BridgeService::class.java))
        }

        /** Stops the listener and updates the quick-settings tile. */
        fun pause(ctx: Context) {
            pauseSilently(ctx)
            ListenerTile.requestUpdate(ctx)
        }

        /** Stops the listener service, nothing else. */
        fun pauseSilently(ctx: Context) {
            ctx.stopService(Intent(ctx, BridgeService::class.java))
        }

        /** The addresses of this phone on the tailnet (Tailscale's interface), IPv4 first. */
        fun tailscaleAddresses(): List<String> = runCatching {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { runCatching { it.isUp }.getOrDefault(false) }
                .flatMap { it.inetAddresses.toList() }
                .mapNotNull { it.hostAddress?.substringBefore('%') }
                .filter { Net.isTailnet(it) }
                .distinct()
                .sortedBy { Net.isIpv6(it) }
        }.getOrDefault(emptyList())

        /** The MagicDNS name of a tailnet address (a *.ts.net reverse name), if it has one. */
        private fun magicDnsOf(ip: String): String? = runCatching {
            InetAddress.getByName(ip).canonicalHostName.trimEnd('.')
        }.getOrNull()?.takeIf { it.endsWith(".ts.net") }
    }
}
