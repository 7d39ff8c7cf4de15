package cc.sylatro.app.adb

import android.Manifest
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.ScreenshotService
import cc.sylatro.app.core.TailscaleHelp
import cc.sylatro.app.planned.NotificationMemory
import cc.sylatro.app.planned.UsageModule
import cc.sylatro.app.platform.DeviceControlService
import cc.sylatro.app.platform.NotificationBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The special access Sylatro can give itself over its own ADB link ([AdbClient]): each grant with the shell
 * commands that give it and a check that reads back whether Android holds it. [SuperPowers] takes them back.
 */
object AdbGrants {

    /**
     * One grant. [check] is true or false when Android tells, null when it cannot be read; [commands] is empty
     * where the grant does not apply on this phone.
     */
    class Grant(
        val key: String,
        val title: String,
        val unlocks: String,
        val check: (Context) -> Boolean?,
        val commands: (Context) -> List<String>,
    )

    private fun pkg(c: Context) = c.packageName

    /** An app op's mode for Sylatro, or null when this Android does not know the op. */
    private fun op(c: Context, name: String): Int? = runCatching {
        c.getSystemService(AppOpsManager::class.java).unsafeCheckOpNoThrow(name, Process.myUid(), pkg(c))
    }.getOrNull()

    private fun installed(c: Context, pkg: String) =
        runCatching { c.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    /** Sylatro's own accessibility services, flattened as Settings lists them. */
    fun ownAccessibilityServices(c: Context): List<String> = listOf(
        ComponentName(c, ScreenshotService::class.java).flattenToString(),
        ComponentName(c, DeviceControlService::class.java).flattenToString(),
    )

    /** Whether Sylatro holds WRITE_SECURE_SETTINGS (given only over ADB). */
    fun holdsSecureSettings(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** The enabled accessibility services with ours added, ready to write back. */
    private fun accessibilityWithMe(c: Context): String {
        val current = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').filter { it.isNotBlank() }
        val present = current.mapNotNull { ComponentName.unflattenFromString(it) }.toSet()
        return (current + ownAccessibilityServices(c).filter { ComponentName.unflattenFromString(it) !in present })
            .joinToString(":")
    }

    val all: List<Grant> = listOf(
        // First, so Android lets the accessibility and notification grants below through.
        Grant(
            "restricted_settings", "Restricted settings",
            "Lets Android allow accessibility and notification access for an app installed outside a store",
            { c -> op(c, "android:access_restricted_settings")?.let { it == AppOpsManager.MODE_ALLOWED } },
        ) { listOf("appops set ${pkg(it)} ACCESS_RESTRICTED_SETTINGS allow") },
        Grant(
            "accessibility", "Accessibility (screenshots)",
            "Screenshots and screen control without a prompt each time",
            { c ->
                val enabled = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                    .orEmpty().split(':').mapNotNull { ComponentName.unflattenFromString(it) }.toSet()
                ComponentName(c, ScreenshotService::class.java) in enabled
            },
        ) { c ->
            listOf(
                "settings put secure enabled_accessibility_services ${accessibilityWithMe(c)}",
                "settings put secure accessibility_enabled 1",
            )
        },
        Grant(
            "notification_listener", "Notification access",
            "Reading notifications for agents you allow",
            { c -> NotificationMemory.allowed(c) },
        ) { c -> listOf("cmd notification allow_listener ${ComponentName(c, NotificationBridge::class.java).flattenToString()}") },
        Grant(
            "dnd", "Do Not Disturb access",
            "Changing Do Not Disturb for timed quiet",
            { c -> c.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted },
        ) { listOf("cmd notification allow_dnd ${pkg(it)}") },
        Grant(
            "usage", "Usage access",
            "App usage time for /v1/usage",
            { c -> UsageModule.usageAllowed(c) },
        ) { listOf("appops set ${pkg(it)} GET_USAGE_STATS allow") },
        Grant(
            "write_settings", "Modify system settings",
            "Brightness, screen timeout and sound changes",
            { c -> Settings.System.canWrite(c) },
        ) { listOf("appops set ${pkg(it)} WRITE_SETTINGS allow") },
        Grant(
            "overlay", "Display over other apps",
            "Showing agent cards and prompts over other apps",
            { c -> Settings.canDrawOverlays(c) },
        ) { listOf("appops set ${pkg(it)} SYSTEM_ALERT_WINDOW allow") },
        Grant(
            "screen_capture", "Screen sharing without the prompt",
            "Screen sharing that starts without Android's consent dialog",
            { c -> op(c, "android:project_media")?.let { it == AppOpsManager.MODE_ALLOWED } },
        ) { listOf("appops set ${pkg(it)} PROJECT_MEDIA allow") },
        Grant(
            "installs", "Install updates",
            "Installing verified Sylatro updates",
            { c -> c.packageManager.canRequestPackageInstalls() },
        ) { listOf("appops set ${pkg(it)} REQUEST_INSTALL_PACKAGES allow") },
        Grant(
            "battery", "Always run in the background",
            "Keeping the listener running when the phone is idle",
            { c -> c.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(pkg(c)) },
        ) { c ->
            listOf(
                "dumpsys deviceidle whitelist +${pkg(c)}",
                "cmd appops set ${pkg(c)} RUN_ANY_IN_BACKGROUND allow",
            )
        },
        Grant(
            "tailscale", "Keep Tailscale on",
            "Tailscale keeps running in the background, so agents can reach the phone",
            { c ->
                if (!installed(c, TailscaleHelp.PACKAGE)) null
                else c.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(TailscaleHelp.PACKAGE) &&
                    // Where Android hides the always-on VPN setting, the background check alone answers.
                    runCatching { Settings.Secure.getString(c.contentResolver, "always_on_vpn_app") }
                        .getOrNull().let { it == null || it == TailscaleHelp.PACKAGE }
            },
        ) { c -> if (!installed(c, TailscaleHelp.PACKAGE)) emptyList() else TailscaleHelp.keepOnCommands },
    )

    /**
     * Runs the commands of every grant (or of the keys in [only]) over ADB, reading each back. Returns one line per
     * grant: "ok …" for a grant that took, "failed …" or "skipped …" otherwise. A grant that took is remembered as
     * `granted_<key>` in the "adb" prefs, which [SuperPowers] removes. Asking for everything also gives Sylatro
     * WRITE_SECURE_SETTINGS, so it can turn Wireless debugging back on by itself.
     */
    suspend fun grantAll(app: BridgeApp, only: Set<String>?, progress: (String) -> Unit = {}): List<String> =
        withContext(Dispatchers.IO) {
            app.adb.connect()
            val prefs = app.getSharedPreferences("adb", Context.MODE_PRIVATE)
            val lines = mutableListOf<String>()
            if (only == null && !holdsSecureSettings(app)) {
                progress("Change secure settings")
                app.adb.shell("pm grant ${app.packageName} android.permission.WRITE_SECURE_SETTINGS", 15_000)
                lines += if (holdsSecureSettings(app)) {
                    prefs.edit().putBoolean("granted_secure_settings", true).apply()
                    "ok Change secure settings"
                } else "failed Change secure settings"
            }
            for (g in all) {
                if (only != null && g.key !in only) continue
                val commands = g.commands(app)
                if (commands.isEmpty()) { lines += "skipped ${g.title}: not available on this phone"; continue }
                progress(g.title)
                val failed = commands.map { app.adb.shell(it, 15_000) }.firstOrNull { it.exitCode != 0 }
                val held = runCatching { g.check(app) }.getOrNull()
                lines += if (failed == null && held != false) {
                    prefs.edit().putBoolean("granted_${g.key}", true).apply()
                    "ok ${g.title}" + if (held == null) " (unverified)" else ""
                } else {
                    "failed ${g.title}: " + (failed?.output?.lineSequence()?.firstOrNull { it.isNotBlank() }?.take(200)
                        ?: if (failed?.timedOut == true) "timed out" else "still off")
                }
            }
            app.log.system("audit", "setting",
                "ADB grants: ${lines.count { it.startsWith("ok") }} of ${lines.size} took")
            lines
        }
}
