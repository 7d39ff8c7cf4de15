/*
 * Runs a one-time ADB wireless pairing and reports its progress as readable text in state.
 * connectOrPair tries an existing pairing first and falls back to start. start runs an mDNS
 * listener for the pairing service and posts a notification with a reply field; codeFrom reads the
 * typed code out of a reply intent. submit parses the code, waits for a pairing port, pairs,
 * connects and then stops mDNS. pairingPort is shared between the mDNS callback and the submit
 * coroutine.
 */
package cc.sylatro.app.adb

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import io.github.muntashirakon.adb.android.AdbMdns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * One-time Wireless debugging pairing. mDNS looks for Android's pairing port
 * while "Pair device with pairing code" is open, and the owner enters the
 * 6-digit code through a notification reply (or [submit] directly).
 */
object AdbPairing {

    private const val NOTIFICATION_ID = 8030
    private const val KEY_CODE = "code"

    /**
     * Holds the latest status message for observers. It is null until a first call sets it.
     */
    private val _state = MutableStateFlow<String?>(null)
    val state: StateFlow<String?> get() = _state

    private var mdns: AdbMdns? = null
    /**
     * Volatile because the mDNS callback writes it while submit polls it on an IO thread. A value
     * of 0 or below means no port is known yet.
     */
    @Volatile var pairingPort = -1
        private set
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later attempts can still
     * run here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Connects if already paired; otherwise, or if connecting fails, starts pairing and calls [needsPairing]. */
    fun connectOrPair(
        ctx: Context,
        needsPairing: () -> Unit,
    ) {
        val app = ctx.applicationContext as BridgeApp
        // When not yet paired, pairing starts at once and no connection is tried.
        if (!app.adb.paired) { start(app); needsPairing(); return }
        _state.value = "Connecting…"
        scope.launch {
            // Any exception from connect counts as failure. start and needsPairing then run on the
            // main thread to begin a fresh pairing.
            val ok = runCatching { app.adb.connect() }.isSuccess
            if (ok) _state.value = "Connected. Sylatro can use ADB."
            else withContext(Dispatchers.Main) { start(app); needsPairing() }
        }
    }

    fun start(ctx: Context) {
        val app = ctx.applicationContext as BridgeApp
        // Only one listener runs at a time, so a repeated start just reposts the notification.
        // Resetting the port stops a port from an earlier dialog from being reused.
        if (mdns?.isRunning != true) {
            pairingPort = -1
            // Callback ports of 0 or below are ignored, so they never clear a port already found.
            val m = AdbMdns(app, "adb-tls-pairing") { _, port -> if (port > 0) pairingPort = port }
            m.start()
            mdns = m
        }
        _state.value = "Waiting for the pairing code"
        notify(
            app,
            "Enter the pairing code here",
            "In Wireless debugging, tap Pair device with pairing code. Then pull down the notifications, open this one with its arrow, tap Enter code, type the 6 digits and tap Send.",
            true,
        )
    }

    /**
     * Failures while stopping are swallowed. The reference is dropped either way, so the next
     * start creates a new listener.
     */
    fun stop() {
        runCatching { mdns?.stop() }
        mdns = null
    }

    /** Pairs with a 6-digit code, waiting up to 10 seconds for the pairing
     *  port if mDNS hasn't found it yet, then connects. */
    fun submit(ctx: Context, code: String, done: () -> Unit = {}) {
        val app = ctx.applicationContext as BridgeApp
        scope.launch {
            try {
                // Accept a bare code or "code host:port"; keep only the code's
                // digits and take the port after the last ':'.
                val parts = code.trim().split(Regex("[\\s,]+")).filter { it.isNotBlank() }
                // For example, "123456 host:41234" gives code 123456 and port 41234, while "123
                // 456" gives code "123", which fails the length check.
                val pairCode = parts.firstOrNull().orEmpty().filter { it.isDigit() }
                val typedPort = parts.getOrNull(1)?.substringAfterLast(':')?.toIntOrNull()
                // A typed port that can't be parsed or lies outside 1..65535 is ignored, leaving
                // any mDNS port in place.
                if (typedPort != null && typedPort in 1..65535) pairingPort = typedPort
                // check throws IllegalStateException, which the catch below reports like any other
                // failure.
                check(pairCode.length == 6) { "The pairing code has 6 digits." }
                var waited = 0
                // Polls every 250 ms, at most 40 times (10 s), and blocks this IO thread while
                // waiting.
                while (pairingPort <= 0 && waited < 10_000) { Thread.sleep(250); waited += 250 }
                // Still no pairing port from mDNS or the typed input.
                if (pairingPort <= 0) {
                    throw IllegalStateException(
                        "Sylatro can't see the pairing dialog. Open Wireless debugging, tap Pair device with pairing code, and keep it open.",
                    )
                }
                _state.value = "Pairing…"
                // mDNS is stopped only after both pair and connect succeed. After a failure the
                // listener keeps running, so a new code can be tried.
                app.adb.pair(pairingPort, pairCode)
                app.adb.connect()
                stop()
                _state.value = "Paired. Sylatro can use ADB."
                notify(app, "Sylatro is paired", "Open ADB setup in Sylatro to give it access.", false)
            } catch (e: Exception) {
                // Falls back to the exception's class name when it carries no message.
                val msg = e.message ?: e.javaClass.simpleName
                app.log.system("diagnostic", "setting", "ADB pairing failed: $msg", "warn")
                _state.value = "Pairing didn't work: $msg"
                // Reposts the notification with the reply action so the owner can send a new code.
                notify(app, "Pairing didn't work", "$msg Try a new code.", true)
            }
            done()
        }
    }

    /** Posts the setup notification; with [action], adds an "Enter code"
     *  action with a free-text reply field. */
    private fun notify(app: BridgeApp, title: String, text: String, action: Boolean) {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Creates the channel at high importance on first use and leaves an existing channel as it
        // is.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "ADB setup", NotificationManager.IMPORTANCE_HIGH))
        }
        val open = PendingIntent.getActivity(
            app, 0, app.packageManager.getLaunchIntentForPackage(app.packageName),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Every post uses the same NOTIFICATION_ID, so each one replaces the last. Notifications
        // still waiting for a code don't auto-cancel on tap.
        val builder = NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_tile_sylatro)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setAutoCancel(!action)
        if (action) {
            // The reply intent must be mutable so the system can attach the RemoteInput result.
            // FLAG_UPDATE_CURRENT reuses request code 1 on every post.
            val reply = PendingIntent.getBroadcast(
                app, 1, Intent(app, AdbPairReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            builder.addAction(
                NotificationCompat.Action.Builder(0, "Enter code", reply)
                    .addRemoteInput(RemoteInput.Builder(KEY_CODE).setLabel("6-digit pairing code").build())
                    .build(),
            )
        }
        // A failure to post is swallowed, so status updates and pairing continue.
        runCatching { nm.notify(NOTIFICATION_ID, builder.build()) }
    }

    /**
     * Returns the text typed into the Enter code reply, or null when the intent carries no reply
     * results.
     */
    internal fun codeFrom(intent: Intent): String? = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_CODE)?.toString()

    private const val CHANNEL = "adb_setup"
}
