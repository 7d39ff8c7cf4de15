/*
 * Turns off every agent's Super Powers, takes back the device grants Sylatro got through ADB, and
 * reports each step as a Line telling whether it is done and, if not, the Settings path to finish
 * it by hand. The revoke runs on the IO dispatcher: it flags the "adb" preferences, switches
 * agents and the "adb" setting off, then tries a shell connection. With a shell it runs each
 * Undo's commands and re-checks the grant; without one it only lists the grants still held. It
 * then reports secure settings and wireless debugging and forgets the pairing. finishIfInterrupted
 * uses the in-progress flag to finish a revoke cut short before the pairing was forgotten.
 */
package cc.sylatro.app.adb

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.platform.NotificationBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The one button that gives everything back: switches off every agent's Super Powers,
 * undoes what ADB can still reach, and forgets the ADB pairing. Whatever is left is
 * reported with the Settings path that undoes it by hand.
 */
object SuperPowers {

    /**
     * Set true at the start of every revoke; nothing in this object clears it.
     */
    const val REVOKED = "revoked"
    /**
     * Set together with REVOKED and removed only after the pairing is forgotten, so its presence
     * means a revoke may not have reached that point.
     */
    private const val IN_PROGRESS = "revoke_in_progress"
    private const val PREFS = "adb"

    /**
     * One report row: ok false means the item is still on, and how then holds the manual Settings
     * path; how is null when nothing is left to do, except on the final permissions row, which is
     * always ok.
     */
    data class Line(val what: String, val ok: Boolean, val how: String? = null)

    /**
     * A grant, with the shell commands that undo it and the Settings path that undoes it
     * by hand.
     */
    private class Undo(
        val key: String,
        val what: String,
        val how: String,
        val commands: (c: Context) -> List<String>,
    )

    private fun pkg(c: Context) = c.packageName

    /**
     * The list order is the order in which commands run and rows appear. Each key is matched
     * against AdbGrants entries and names the "granted_<key>" preference that revoke removes.
     */
    private val undos: List<Undo> = listOf(
        Undo(
            "restricted_settings", "Restricted settings",
            "Settings → Apps → Sylatro → ⋮ → restrict settings",
        ) { listOf("appops set ${pkg(it)} ACCESS_RESTRICTED_SETTINGS default") },

        Undo(
            "accessibility", "Accessibility (screenshots)",
            "Settings → Accessibility → Sylatro → off",
        ) { c ->
            val rest = accessibilityWithoutMe(c)
            // If no other service is left, the list is emptied and accessibility switched off as a
            // whole; otherwise only the remainder is written back, quoted for the shell.
            if (rest.isEmpty()) listOf(
                "settings put secure enabled_accessibility_services ''",
                "settings put secure accessibility_enabled 0",
            ) else listOf("settings put secure enabled_accessibility_services '$rest'")
        },

        Undo(
            "notification_listener", "Notification access",
            "Settings → Apps → Special app access → Notification access → Sylatro → off",
        ) { c ->
            val me = ComponentName(c, NotificationBridge::class.java)
            // The listener is named in package/class form, the same form the notification command
            // takes.
            listOf("cmd notification disallow_listener ${me.flattenToString()}")
        },

        Undo(
            "dnd", "Do Not Disturb access",
            "Settings → Apps → Special app access → Do Not Disturb access → Sylatro → off",
        ) { listOf("cmd notification disallow_dnd ${pkg(it)}") },

        Undo(
            "usage", "Usage access",
            "Settings → Apps → Special app access → Usage access → Sylatro → off",
        ) { listOf("appops set ${pkg(it)} GET_USAGE_STATS default") },

        Undo(
            "write_settings", "Modify system settings",
            "Settings → Apps → Special app access → Modify system settings → Sylatro → off",
        ) { listOf("appops set ${pkg(it)} WRITE_SETTINGS default") },

        Undo(
            "overlay", "Display over other apps",
            "Settings → Apps → Special app access → Display over other apps → Sylatro → off",
        ) { listOf("appops set ${pkg(it)} SYSTEM_ALERT_WINDOW default") },

        Undo(
            "screen_capture", "Screen sharing without the prompt",
            "Only ADB can undo this; uninstalling Sylatro also does",
        ) { listOf("appops set ${pkg(it)} PROJECT_MEDIA default") },

        Undo(
            "installs", "Install updates",
            "Settings → Apps → Special app access → Install unknown apps → Sylatro → off",
        ) { listOf("appops set ${pkg(it)} REQUEST_INSTALL_PACKAGES default") },

        Undo(
            "battery", "Always run in the background",
            "Settings → Apps → Sylatro → Battery → Optimised",
        ) { c ->
            listOf(
                "dumpsys deviceidle whitelist -${pkg(c)}",
                "cmd appops set ${pkg(c)} RUN_ANY_IN_BACKGROUND default",
            )
        },
    )

    /**
     * The accessibility services enabled on this phone minus our own, ready to write
     * back.
     */
    internal fun accessibilityWithoutMe(c: Context): String {
        // Comparing parsed ComponentNames rather than raw strings lets a short and a fully
        // qualified class name of the same service match; own entries that fail to parse are
        // dropped.
        val mine = AdbGrants.ownAccessibilityServices(c).mapNotNull {
            android.content.ComponentName.unflattenFromString(it)
        }.toSet()
        // A missing setting becomes an empty string, so the result is "". Entries that do not
        // parse give null, which is never in mine, so they are kept.
        return Settings.Secure.getString(c.contentResolver, "enabled_accessibility_services")
            .orEmpty()
            .split(':')
            .filter { it.isNotBlank() }
            .filter { android.content.ComponentName.unflattenFromString(it) !in mine }
            .joinToString(":")
    }

    /** Everything the shell can still reach, then the ADB pairing last. */
    suspend fun revoke(app: BridgeApp, progress: (String) -> Unit = {}): List<Line> =
        withContext(Dispatchers.IO) {
            val lines = mutableListOf<Line>()
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

            // Written first and synchronously, so that `finishIfInterrupted` can finish a
            // revoke that was cut short.
            prefs.edit().putBoolean(REVOKED, true).putBoolean(IN_PROGRESS, true).commit()

            progress("Agents")
            val powered = app.agents.all().filter { it.superPowers }
            // Agents are updated one by one by id.
            powered.forEach { app.agents.update(it.id) { a -> a.copy(superPowers = false) } }
            lines += Line(
                if (powered.isEmpty()) "No agent had Super Powers" else
                    "Super Powers off for " + powered.joinToString { it.name },
                true,
            )
            // The setting is written only when it is on; the report row is added either way.
            if (app.settings.isOn("adb")) app.settings.setOn("adb", false)
            lines += Line("ADB control for agents off", true)

            // The shell is only used when the pairing still connects within 20 seconds.
            val reached = app.adb.paired && withTimeoutOrNull(20_000) {
                runCatching { app.adb.connect() }.isSuccess
            } == true && app.adb.connected

            // reached is true only if a pairing exists, connect finishes without throwing within
            // 20 seconds (a timeout yields null, which fails the == true test), and the client
            // still reports connected.
            if (reached) {
                for (u in undos) {
                    // A grant with no AdbGrants entry has no check: its commands always run and
                    // its row is always reported ok.
                    val g = AdbGrants.all.firstOrNull { it.key == u.key }
                    // Skip grants that are known not to be held.
                    if (g != null && g.check(app) == false) continue
                    progress(u.what)
                    for (command in u.commands(app)) {
                        // A failing or timed-out command is ignored; the result is judged only by
                        // the check that follows.
                        runCatching { app.adb.shell(command, timeoutMs = 15_000) }
                    }
                    // A check returning null counts as not left, so the row is reported ok.
                    val left = g != null && g.check(app) == true
                    lines += Line(u.what, ok = !left, how = if (left) u.how else null)
                    // The granted flag is removed whatever the outcome of this grant.
                    prefs.edit().remove("granted_${u.key}").apply()
                }

                // Then drop secure settings and switch wireless debugging off.
                progress("Wireless debugging")
                // Both commands go in one shell call; the semicolon lets the second run even when
                // pm revoke fails.
                runCatching {
                    app.adb.shell(
                        "pm revoke ${app.packageName} android.permission.WRITE_SECURE_SETTINGS; " +
                            "settings put global adb_wifi_enabled 0",
                        timeoutMs = 10_000,
                    )
                }
                prefs.edit().remove("granted_secure_settings").apply()
            } else {
                // No ADB: undo what we still can ourselves and list the rest with the
                // Settings path that undoes it.
                if (AdbGrants.holdsSecureSettings(app)) runCatching {
                    // Without a shell, accessibility is the only grant Sylatro can undo itself,
                    // and only while it still holds secure settings.
                    Settings.Secure.putString(
                        app.contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        accessibilityWithoutMe(app),
                    )
                }
                for (u in undos) {
                    val g = AdbGrants.all.firstOrNull { it.key == u.key }
                    // Only grants whose check returns true are listed; a grant with no check or an
                    // unknown result gets no row in this branch.
                    if (g != null && g.check(app) == true) lines += Line(u.what, ok = false, how = u.how)
                }
            }

            // Checked after either branch, so the row reflects whether the shell revoke took
            // effect.
            val secure = AdbGrants.holdsSecureSettings(app)
            lines += Line(
                "Change secure settings", ok = !secure,
                how = if (secure)
                    "Only ADB can undo this (or uninstalling Sylatro); Sylatro no longer uses it while ADB is revoked"
                else null,
            )
            // Writing a global setting needs secure settings, so this is tried only while that
            // grant is still held.
            if (AdbClient.wirelessDebugging(app) && secure) {
                runCatching {
                    Settings.Global.putInt(app.contentResolver, "adb_wifi_enabled", 0)
                }
            }
            val adbLeft = AdbClient.wirelessDebugging(app)
            lines += Line(
                "Wireless debugging off", ok = !adbLeft,
                how = if (adbLeft) "Settings → Developer options → Wireless debugging → off" else null,
            )

            // The pairing is forgotten only after all shell use, and the flag removed only after
            // that, so an interrupted run still forgets it next time.
            app.adb.forget()
            prefs.edit().remove(IN_PROGRESS).apply()
            lines += Line("ADB pairing forgotten", ok = true)

            lines += Line(
                "App permissions (camera, microphone, location…) stay on", ok = true,
                how = "Change them in Settings → Apps → Sylatro → Permissions",
            )

            // For example, 12 rows with 2 not ok log "10 of 12 steps done; still on: " followed by
            // those two names.
            val done = lines.count { it.ok }
            app.log.system(
                "audit", "setting",
                "Owner revoked Super Powers: $done of ${lines.size} steps done" +
                    lines.filter { !it.ok }.takeIf { it.isNotEmpty() }
                        ?.joinToString(prefix = "; still on: ") { it.what }.orEmpty(),
            )
            lines
        }

    /** Did a revoke begin and never say it finished? Then finish it quietly, now. */
    fun finishIfInterrupted(app: BridgeApp) {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // No flag means no revoke was left unfinished.
        if (!prefs.getBoolean(IN_PROGRESS, false)) return
        // Only the final steps are repeated; grants are neither re-checked nor undone here.
        app.adb.forget()
        if (app.settings.isOn("adb")) app.settings.setOn("adb", false)
        prefs.edit().remove(IN_PROGRESS).apply()
        app.log.system(
            "audit", "setting",
            "Finished revoking Super Powers after Sylatro was stopped part way",
        )
    }
}
