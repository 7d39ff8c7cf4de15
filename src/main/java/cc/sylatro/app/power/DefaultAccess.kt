package cc.sylatro.app.power

import android.Manifest
import android.content.Context
import android.os.Build
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.adb.AdbGrants
import cc.sylatro.app.capability.granted
import cc.sylatro.app.ui.home.UiActions
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Restores notification permission and the battery exemption over a paired ADB
 * channel, and otherwise picks which of the two to ask the user for.
 */
object DefaultAccess {

    private const val PREFS = "default_access"
    private const val ASKED_NOTIF = "asked_notifications"
    private const val ASKED_BATTERY = "asked_battery"

    // Don't retry `pm grant` more than once every few minutes while the channel flaps.
    @Volatile private var lastTry = 0L
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private const val MIN_GAP_MS = 5L * 60L * 1000L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Only one pass runs at a time.
    private val running = AtomicBoolean(false)

    /**
     * Below API 33 notifications need no runtime permission, so they never count as missing.
     */
    fun notificationsMissing(c: Context) =
        Build.VERSION.SDK_INT >= 33 &&
            !granted(c, Manifest.permission.POST_NOTIFICATIONS)

    fun batteryMissing(c: Context) = UiActions.batteryOptimised(c)

    /**
     * Grant what is missing over ADB, right now. A no-op without a paired channel,
     * when nothing is missing, or when a pass started recently or is still running.
     * A failing command is skipped and the rest still run.
     */
    fun healOverAdb(app: BridgeApp, onDone: () -> Unit = {}) {
        // Cheap checks run first. lastTry is stamped only after winning the flag, so a rejected
        // call never pushes the window back, but a failed pass still waits the full gap.
        if (!notificationsMissing(app) && !batteryMissing(app)) return
        if (!PowerAccess(app).adbReady()) return
        val now = System.currentTimeMillis()
        if (now - lastTry < MIN_GAP_MS) return
        if (!running.compareAndSet(false, true)) return
        lastTry = now

        scope.launch {
            try {
                val pkg = app.packageName
                // These values are read again here so they can be compared after the commands run,
                // and only items that were missing count as fixed.
                val notifMissing = notificationsMissing(app)
                val battMissing = batteryMissing(app)
                val cmds = buildList {
                    if (notifMissing) add("pm grant $pkg android.permission.POST_NOTIFICATIONS")
                    if (battMissing) {
                        // Reuse the commands of the battery grant.
                        addAll(AdbGrants.all.first { it.key == "battery" }.commands(app))
                    }
                }
                // Bound the whole pass; each command has its own shorter timeout.
                withTimeoutOrNull(45_000L) {
                    for (cmd in cmds) runCatching { app.adb.shell(cmd, 15_000L) }
                }
                val fixed = listOfNotNull(
                    "notifications".takeIf { notifMissing && !notificationsMissing(app) },
                    "running when the screen is off".takeIf { battMissing && !batteryMissing(app) },
                )
                // onDone runs only when at least one missing item is now granted.
                if (fixed.isNotEmpty()) {
                    app.log.system("audit", "setting", "Turned ${fixed.joinToString(" and ")} back on over ADB")
                    onDone()
                }
            } finally {
                // Clearing the flag in finally lets the next pass start even after a throw.
                running.set(false)
            }
        }
    }

    /** The next default worth asking for, notifications first. */
    fun nextAsk(app: BridgeApp): Ask? {
        // With ADB ready these are fixed over ADB; the manual route is for everyone else.
        if (PowerAccess(app).adbReady()) return null
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return when {
            // At most one ask is returned. A dismissal or an earlier ask suppresses it, and
            // battery is offered only once notifications are settled.
            notificationsMissing(app) && !isDismissed(app, Ask.NOTIFICATIONS) && !prefs.getBoolean(ASKED_NOTIF, false) -> Ask.NOTIFICATIONS
            batteryMissing(app) && !isDismissed(app, Ask.BATTERY) && !prefs.getBoolean(ASKED_BATTERY, false) -> Ask.BATTERY
            else -> null
        }
    }

    enum class Ask { NOTIFICATIONS, BATTERY }

    /** Has this particular default been waved off permanently? */
    fun isDismissed(context: Context, ask: Ask): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("dismissed_${ask.name}", false)

    /**
     * "Don't ask again for this one." Also marks it as asked.
     */
    fun dismiss(context: Context, ask: Ask) {
        // Both keys are set, so nextAsk skips this item through either check.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("dismissed_${ask.name}", true)
            .putBoolean(if (ask == Ask.NOTIFICATIONS) ASKED_NOTIF else ASKED_BATTERY, true)
            .apply()
    }

    /** Record that we asked, so we never nag. */
    fun markAsked(app: android.content.Context, ask: Ask) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(if (ask == Ask.NOTIFICATIONS) ASKED_NOTIF else ASKED_BATTERY, true)
            .apply()
    }
}
