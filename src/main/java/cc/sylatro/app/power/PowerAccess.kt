package cc.sylatro.app.power

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.adb.AdbGrants
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.granted
import cc.sylatro.app.core.Compat
import cc.sylatro.app.core.CrashReports
import cc.sylatro.app.feedback.FeedbackUploadWorker
import cc.sylatro.app.feedback.FeedbackUploader
import cc.sylatro.app.planned.UsageModule
import cc.sylatro.app.platform.Capabilities
import cc.sylatro.app.platform.DeviceCapability
import cc.sylatro.app.ui.home.UiActions
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The access steps of the power plan: which ones this app has ([steps]),
 * whether each is granted ([granted]) and the settings page that grants it
 * ([intent]/[fallback]), plus the Max power switches.
 */
class PowerAccess(private val app: BridgeApp) {
    private val pm: PackageManager get() = app.packageManager

    fun steps(): List<PowerPlan.Step> {
        // What the APK asks for.
        val requested = runCatching { Compat.packageInfo(pm, app.packageName, PackageManager.GET_PERMISSIONS) }
            .getOrNull()?.requestedPermissions?.toList().orEmpty()
        // Example: on Android 13, READ_EXTERNAL_STORAGE and any android.permission.health.* entry
        // are both dropped. On 14 and up, only the storage one is dropped.
        val permissions = requested
            // The health permissions are only asked for from Android 14.
            .filterNot { it.startsWith("android.permission.health.") && Build.VERSION.SDK_INT < 34 }
            // From 33 media has its own permissions; the legacy storage asks
            // are left out.
            .filterNot { Build.VERSION.SDK_INT >= 33 && it in LEGACY_STORAGE }
        return PowerPlan.steps(
            declared = permissions,
            // Classifies each requested permission as dangerous or not.
            dangerous = ::dangerous,
            accessibility = services(
                "android.accessibilityservice.AccessibilityService",
                "android.permission.BIND_ACCESSIBILITY_SERVICE",
            ),
            listeners = services(
                "android.service.notification.NotificationListenerService",
                "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
            ),
            sideloaded = Build.VERSION.SDK_INT >= 33 && sideloaded(),
        )
    }

    /** Is this permission platform-classified dangerous? Unknown names
     *  count as not dangerous. */
    internal fun dangerous(permission: String): Boolean =
        runCatching {
            @Suppress("WrongConstant")
            pm.getPermissionInfo(permission, 0).protection ==
                android.content.pm.PermissionInfo.PROTECTION_DANGEROUS
        }.getOrDefault(false)

    private fun services(action: String, bindPermission: String): List<String> {
        val query = Intent(action).setPackage(app.packageName)
        // Only services guarded by the matching bind permission are listed. Other services that
        // answer the same action are ignored.
        return Compat.queryServices(pm, query)
            .mapNotNull { it.serviceInfo }
            .filter { it.permission == bindPermission }
            .map { ComponentName(it.packageName, it.name).flattenToString() }
            .sorted() // stable order
    }

    fun sideloaded(): Boolean = runCatching {
        // A null installer is not in STORES, so it counts as sideloaded too.
        Compat.installer(pm, app.packageName) !in STORES
    }.getOrDefault(true) // unknown origin counts as sideloaded

    /**
     * Live standing. Runtime permissions route by status, with two
     * exceptions: POST_NOTIFICATIONS also needs the capture feature,
     * and photos ignore the limited-selection permission.
     */
    fun granted(s: PowerPlan.Step): Boolean = when {
        // This and the photos branch must stay above the RUNTIME branch: the first matching arm
        // wins, and these steps need more (or less) than "every permission granted".
        s.id == "notifications" ->
            app.granted(Manifest.permission.POST_NOTIFICATIONS) && app.captureNotificationsOn()
        s.id == "photos" ->
            // Every requested media permission except the limited-selection
            // one must hold.
            s.permissions
                .filter { it != Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
                .all { app.granted(it) }
        // Generic runtime rule: every permission the step lists must hold. A step with an empty
        // list counts as granted, since all() on an empty list is true.
        s.kind == PowerPlan.Kind.RUNTIME -> s.permissions.all { app.granted(it) }

        s.id == "battery" ->
            app.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(app.packageName) == true
        s.id == "usage" -> UsageModule.usageAllowed(app)
        s.id == "write_settings" -> Settings.System.canWrite(app)
        s.id == "dnd" ->
            app.getSystemService(NotificationManager::class.java)!!
                .isNotificationPolicyAccessGranted
        s.id == "installs" -> pm.canRequestPackageInstalls()
        s.id == "overlay" -> Settings.canDrawOverlays(app)
        s.id.startsWith("accessibility:") ->
            enabledIn(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, s.target)
        s.id.startsWith("listener:") ->
            enabledIn("enabled_notification_listeners", s.target)
        else -> false
    }

    /** Exact component match against an enabled-services colon list. */
    private fun enabledIn(key: String, flat: String?): Boolean {
        // A step without a target, or with one that doesn't parse, never counts as enabled.
        if (flat == null) return false
        val component = ComponentName.unflattenFromString(flat) ?: return false
        val enabled = Settings.Secure.getString(app.contentResolver, key).orEmpty()
        // Entries are compared as parsed ComponentNames, not strings, so "pkg/.Svc" and
        // "pkg/pkg.Svc" match. An unset setting becomes "", which splits to one empty entry that
        // parses to null and matches nothing.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == component }
    }

    /** Health Connect's management page is there from Android 14. */
    fun hasHealthPage(): Boolean = Build.VERSION.SDK_INT >= 34

    /** Display name of the service a step targets, resolved at runtime. */
    fun serviceName(s: PowerPlan.Step): String = serviceLabel(s.target)

    /** Per-step help text, with this app named by its label. */
    fun instructions(s: PowerPlan.Step): String? {
        // The label is only used by the HELP branch below.
        val label = app.applicationInfo.loadLabel(pm).toString()
        return when {
            s.id.startsWith("accessibility:") -> app.getString(R.string.power_help_a11y, serviceName(s))
            s.id.startsWith("listener:") -> app.getString(R.string.power_help_listener, serviceName(s))
            else -> HELP[s.id]?.let { app.getString(it, label) }
        }
    }

    /** The page to open when the dedicated one can't be opened. */
    fun fallback(s: PowerPlan.Step): Intent = when {
        s.id.startsWith("accessibility:") -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        s.id.startsWith("listener:") -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        s.id == "dnd" -> Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        // The list page, not the one-shot request.
        s.id == "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        else -> Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${app.packageName}"),
        )
    }

    fun intent(s: PowerPlan.Step): Intent {
        val uri = Uri.parse("package:${app.packageName}")
        return when {
            s.id == "notifications" ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)

            // Health Connect's permission page, opened on this package.
            s.id == "health" -> healthPage()

            // The one-shot request dialog. fallback() sends the list page instead.
            s.id == "battery" ->
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)

            // The system list; instructions() says what to toggle.
            s.id == "usage" -> Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, uri)

            s.id == "write_settings" -> Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri)

            s.id == "dnd" -> {
                // The per-app page where the ROM has it, else the list page.
                val detail = Intent(DND_DETAIL, uri)
                // resolveActivity decides, so a ROM without the per-app page never gets an intent
                // that can't start.
                if (detail.resolveActivity(pm) != null) detail
                else Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            }

            s.id == "installs" ->
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)

            s.id == "overlay" ->
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)

            // `target` is a flattened ComponentName.
            s.id.startsWith("listener:") ->
                Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                    .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        s.target)

            s.id.startsWith("accessibility:") ->
                Intent(Settings.ACTION_ACCESSIBILITY_DETAILS_SETTINGS)
                    .putExtra(Intent.EXTRA_COMPONENT_NAME, s.target)

            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }
    }

    private fun healthPage(): Intent =
        Intent(HEALTH_PAGE).putExtra(Intent.EXTRA_PACKAGE_NAME, app.packageName)

    /** The service's label; its short class name if the label can't be
     *  loaded, or the app name without a parsable target. */
    private fun serviceLabel(flat: String?): String {
        // A null or unparsable target falls through to the app's own name.
        val component = flat?.let(ComponentName::unflattenFromString)
        return component?.let {
            runCatching { Compat.serviceInfo(pm, it).loadLabel(pm).toString() }
                .getOrDefault(it.shortClassName)
        } ?: app.getString(R.string.app_name)
    }

    /** Display phrase: the OS label, first letter upper-cased; the last
     *  segment of the name if the permission is unknown. */
    private fun permissionLabel(all: String): String = runCatching {
        pm.getPermissionInfo(all, 0).loadLabel(pm).toString().replaceFirstChar { it.uppercase() }
    }.getOrDefault(all.substringAfterLast('.'))

    /** Display title: app-owned copy, or the OS's own labels for
     *  services and single permissions. */
    fun title(s: PowerPlan.Step): String {
        // Service steps take the runtime service label, so the title follows the installed
        // service.
        if (s.id.startsWith("accessibility:") || s.id.startsWith("listener:")) {
            return app.getString(
                if (s.id.startsWith("accessibility:")) R.string.power_a11y else R.string.power_listener,
                serviceName(s),
            )
        }
        // Single permission steps use the OS label.
        if (s.id.startsWith("perm:")) return permissionLabel(s.permissions.first())
        // An id with no fixed title is shown as the raw id.
        return TITLES[s.id]?.let(app::getString) ?: s.id
    }

    fun unlocks(s: PowerPlan.Step): String {
        if (s.id.startsWith("accessibility:")) return app.getString(R.string.power_a11y_unlocks)
        if (s.id.startsWith("listener:")) return app.getString(R.string.power_listener_unlocks)
        // Steps without their own text share the generic "other" sentence.
        return UNLOCKS[s.id]?.let(app::getString) ?: app.getString(R.string.power_other_unlocks)
    }

    // ---- Settings-toggle totals --------------------------------------

    /** One setting the total touches: a way to read it, a way to
     *  flip it, its label and its audit sentence. */
    private class PrefSwitch(
        val read: () -> Boolean,
        val write: (Boolean) -> Unit,
        label: String,
        /** The audit sentence, given the on/off word. */
        val message: (String) -> String,
    ) {
        val label: String = label

        /** Label from the setting's title; message from its "changed" template. */
        constructor(read: () -> Boolean, write: (Boolean) -> Unit, changed: Int, app: BridgeApp) : this(
            read,
            write,
            app.getString(
                when (changed) {
                    // Maps each "changed" template to its setting's title. An id not listed here
                    // becomes its own label.
                    R.string.settings_changed_internet_callbacks -> R.string.settings_internet_callbacks
                    R.string.settings_changed_lockscreen -> R.string.settings_lockscreen_text
                    R.string.settings_changed_speak_urgent -> R.string.settings_speak_urgent
                    R.string.settings_changed_crash_reports -> R.string.settings_crash_reports
                    R.string.settings_changed_usage_tallies -> R.string.settings_usage_tallies
                    R.string.settings_changed_open_on_arrival -> R.string.settings_open_on_arrival
                    else -> changed
                }
            ),
            { onOff -> app.getString(changed, onOff) },
        )
    }

    private fun rawPref(key: String, changed: Int, default: Boolean = false): PrefSwitch =
        PrefSwitch(
            { prefs.getBoolean(key, default) },
            { prefs.edit().putBoolean(key, it).apply() },
            changed,
            app,
        )

    /**
     * Fetched on every access. The read and write lambdas above always use the current instance.
     */
    private val prefs: SharedPreferences get() = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The boolean settings the total switches. */
    private fun prefSwitches(): List<PrefSwitch> {
        val s = app.settings
        return buildList {
            add(PrefSwitch(
                { app.settings.allowInternetCallbacks },
                { app.settings.allowInternetCallbacks = it },
                R.string.settings_changed_internet_callbacks, app,
            ))
            add(rawPref("lockscreen_text", R.string.settings_changed_lockscreen))
            add(rawPref("speak_urgent_in_dnd", R.string.settings_changed_speak_urgent))
            // Only offered when a crash backend is configured.
            if (CrashReports.configured) add(PrefSwitch(
                { CrashReports.enabled(app) },
                {
                    // The preference stores the negation ("off"), so turning reports on writes
                    // false. The crash client is started or stopped at once to match.
                    prefs.edit().putBoolean("crash_reports_off", !it).apply()
                    if (it) CrashReports.start(app) else CrashReports.stop()
                },
                R.string.settings_changed_crash_reports, app,
            ))
            add(PrefSwitch(
                { app.usage.enabled() },
                { app.usage.setEnabled(it) },
                R.string.settings_changed_usage_tallies, app,
            ))
            // The capture settings: what data arrives.
            fun captures(title: Int, read: () -> Boolean, write: (Boolean) -> Unit) {
                val label = app.getString(title)
                // The title string is passed in twice: once as the label, once inside the generic
                // "captures changed" sentence.
                add(PrefSwitch(read, write, label) { onOff ->
                    app.getString(R.string.settings_captures_changed, app.getString(title), onOff)
                })
            }
            captures(R.string.settings_captures_agent_files,
                { s.capturesAgentFiles }, { s.capturesAgentFiles = it })
            captures(R.string.settings_captures_agent_upload,
                { s.capturesAgentUpload }, { s.capturesAgentUpload = it })
            captures(R.string.settings_captures_share_all,
                { s.capturesShareAll }, { s.capturesShareAll = it })
            captures(R.string.settings_captures_owner_files,
                { s.capturesOwnerFiles }, { s.capturesOwnerFiles = it })
            // open_on_arrival reads as on when it has never been stored, so a fresh install has
            // nothing to flip here.
            add(rawPref("open_on_arrival", R.string.settings_changed_open_on_arrival, default = true))
        }
    }

    private fun setPrefs(on: Boolean) {
        // Only settings not already at the target are written and audited. An all-on call with
        // everything on writes nothing.
        for (p in prefSwitches().filter { it.read() != on }) {
            p.write(on)
            audit(p.message(app.getString(if (on) R.string.home_on else R.string.home_off)))
        }
    }

    /** The one audit idiom the settings screen uses. */
    private fun audit(message: String) = app.log.system("audit", "setting", message)

    /** Turn on this app's switches, the device tools, the listener, full
     *  log visibility and every setting switch. Agents' grants are not
     *  touched. */
    fun allSwitchesOn() {
        for (c in maxSwitches()) UiActions.setSwitch(app, c, true)
        // Device capabilities too.
        setDeviceTools(true)
        // Skipped when the listener is already on, so no second start and no audit.
        if (!app.settings.listenerEnabled) {
            app.settings.listenerEnabled = true
            // A failed service start leaves the setting on and still writes the audit.
            runCatching { BridgeService.start(app) }
            audit(app.getString(R.string.settings_changed_listener, app.getString(R.string.home_on)))
        }
        if (app.settings.logVisibility != "all") {
            app.settings.logVisibility = "all"
            audit(app.getString(R.string.settings_changed_visibility,
                app.getString(R.string.settings_visibility_all)))
        }
        setPrefs(true)
    }

    /** Flip this app's own switches back OFF. Only this app's switches
     *  move: agents keep their grants. Device tools turn off too. */
    fun allSwitchesOff() {
        // Same list as maxSwitches(). The listener and log visibility keep their current values.
        for (c in app.registry.switchable()) UiActions.setSwitch(app, c, false)
        setPrefs(false)
        setDeviceTools(false)
    }

    /** Is every switch this total maxes already on? Full log
     *  visibility and overlay permission count too. */
    fun everySwitchOn(): Boolean =
        maxSwitches().all { it.enabled } &&
            deviceTools().all { Capabilities.enabled(app, it.id) } &&
            app.settings.logVisibility == "all" &&
            prefSwitches().all { it.read() } &&
            Settings.canDrawOverlays(app)

    /** The capabilities the Max power total switches: everything the
     *  registry can flip. */
    private fun maxSwitches(): List<Capability> =
        app.registry.switchable()

    /** Device capabilities, leaving out those with a legacy key. */
    private fun deviceTools(): List<DeviceCapability> =
        Capabilities.all.filter { Capabilities.legacy(it.id) == null }

    /** Match the device tools to [on], auditing each one changed. */
    private fun setDeviceTools(on: Boolean) {
        for (dc in deviceTools().filter { Capabilities.enabled(app, it.id) != on }) {
            if (runCatching { Capabilities.setEnabled(app, dc.id, on) }.isFailure) continue
            audit(app.getString(R.string.home_turned, dc.label,
                app.getString(if (on) R.string.home_on else R.string.home_off)))
        }
    }

    /** The owner gave this agent everything: remove its grant list and
     *  audit the change. */
    fun grantAll(agentId: String) {
        val agent = app.agents.get(agentId) ?: return
        // A null list already means every grant, so there is nothing to change or audit.
        val caps = agent.caps ?: return
        app.agents.update(agentId) { it.copy(caps = null) }
        app.log.system("audit", "agent",
            "Owner changed ${agent.name}'s grants: ${caps.sorted().joinToString(",")} -> all")
    }

    // ---- The ADB grant leg --------------------------------------------
    // Decisions live in PowerPlan; this wires them to the shared pairing.

    /** Is the pairing usable for grants — a paired, un-revoked phone? */
    fun adbReady(): Boolean =
        app.adb.paired && !app.getSharedPreferences("adb", Context.MODE_PRIVATE).getBoolean("revoked", false)

    /**
     * Grant what is still pending over ADB. Reads every grant's current
     * state, hands the pending ones to the executor and waits at most
     * [ADB_TIMEOUT_MS]. Returns `false` without a usable pairing, `true`
     * when nothing is pending, otherwise whether any grant reported ok.
     */
    suspend fun grantOverAdb(): Boolean {
        // Without a paired, un-revoked phone no grant state is read at all.
        if (!adbReady()) return false
        // A check that throws maps to null, so PowerPlan.adbPending gets "unknown" instead of an
        // exception.
        val currentlyHeld = AdbGrants.all.associate { g ->
            g.key to runCatching { g.check(app) }.getOrNull()
        }
        val pending = PowerPlan.adbPending(currentlyHeld)
        // Nothing pending counts as success without touching the pairing.
        if (pending.isEmpty()) return true
        // A timeout and an exception both give null, which is reported as false.
        val lines = withTimeoutOrNull(ADB_TIMEOUT_MS) {
            runCatching { AdbGrants.grantAll(app, pending) }.getOrNull()
        }
        // True if at least one returned line starts with "ok", even when other grants failed.
        return lines?.any { it.startsWith("ok") } == true
    }

    /** Is this agent ungated and every switch on? */
    fun isMaximum(agentId: String): Boolean =
        app.agents.get(agentId)?.caps == null && everySwitchOn()

    // ---- The maximum state ----------------------------------------------

    /** Exactly what still prevents the maximum state, with grants and
     *  settings listed separately. */
    data class MissingAccess(val permissions: List<String>, val settings: List<String>) {
        // Complete only when both lists are empty.
        val complete: Boolean get() = permissions.isEmpty() && settings.isEmpty()
    }

    fun missingAccess(): MissingAccess {
        val s = app.settings
        // RESTRICTED steps are never counted as missing.
        val permissions = steps()
            .filter { it.kind != PowerPlan.Kind.RESTRICTED && !granted(it) }
            .map(::title)
        val settings = buildList {
            addAll(maxSwitches().filterNot { it.enabled }.map(Capability::title))
            addAll(deviceTools().filterNot { Capabilities.enabled(app, it.id) }.map { it.label })
            addAll(prefSwitches().filterNot { it.read() }.map(PrefSwitch::label))
            if (s.logVisibility != "all") add(app.getString(R.string.max_missing_log))
            // A stopped listener only blocks the maximum state when at least one agent exists.
            if (app.agents.count > 0 && !s.listenerEnabled) add(app.getString(R.string.max_missing_listener))
            app.agents.all().filter { it.caps != null }.forEach {
                add(app.getString(R.string.max_missing_agent, it.name))
            }
            // Either limit below its ceiling is enough to count retention as missing.
            if (s.retentionEntries < MAX_ENTRIES || s.retentionDays < MAX_DAYS) {
                add(app.getString(R.string.max_missing_retention))
            }
            // 100 is the speaker ceiling's full value, the one maxEverything sets.
            if (s.speakerCeiling < 100) add(app.getString(R.string.max_missing_volume))
            if (s.externalCallsPaused) add(app.getString(R.string.agents_pause_external))
            if (FeedbackUploader.configured && !s.feedbackUpload) {
                add(app.getString(R.string.settings_feedback_upload))
            }
        }
        // distinct() drops repeated labels, e.g. two switches that share a title.
        return MissingAccess(permissions, settings.distinct())
    }

    /** Is nothing missing from the maximum state? */
    fun everythingOn(): Boolean =
        missingAccess().complete

    /**
     * Max power: turn everything on. Returns an undo that flips back
     * every switch this total turned on, puts each agent's grant list
     * back and restores the log, speaker, feedback and external-call
     * settings.
     */
    fun maxEverything(allAgents: Boolean = true): () -> Unit {
        val s = app.settings
        // Snapshot what is off before switching everything on.
        val switchesOff = maxSwitches().filterNot { it.enabled }
        val prefsOff = prefSwitches().filterNot { it.read() }
        val devicesOff = deviceTools().filterNot { Capabilities.enabled(app, it.id) }
        val listenerWas = s.listenerEnabled
        val visibilityWas = s.logVisibility
        val undo = mutableListOf<() -> Unit>()
        val did = mutableListOf<String>()

        // Runs only after the snapshot above, so the undo turns off just what this call turned on,
        // not switches the owner already had on.
        allSwitchesOn()
        undo += {
            for (c in switchesOff) UiActions.setSwitch(app, c, false)
            for (p in prefsOff) { p.write(false); audit(p.message(app.getString(R.string.home_off))) }
            for (dc in devicesOff) runCatching { Capabilities.setEnabled(app, dc.id, false) }
            if (!listenerWas && s.listenerEnabled) {
                s.listenerEnabled = false
                runCatching { BridgeService.pause(app) }
            }
            if (s.logVisibility != visibilityWas) s.logVisibility = visibilityWas
        }
        // Each agent's own list is captured in its undo, so undo gives every agent back exactly
        // the grants it had.
        if (allAgents) app.agents.all().filter { it.caps != null }.forEach { a ->
            val was = a.caps
            grantAll(a.id)
            undo += { app.agents.update(a.id) { it.copy(caps = was) } }
        }
        if (s.retentionEntries < MAX_ENTRIES || s.retentionDays < MAX_DAYS) {
            // Both limits are saved and raised together, even when only one was below its ceiling.
            // Undo restores the pair.
            val e = s.retentionEntries; val d = s.retentionDays
            s.retentionEntries = MAX_ENTRIES; s.retentionDays = MAX_DAYS
            did += "log kept $MAX_ENTRIES entries / $MAX_DAYS days"
            undo += { s.retentionEntries = e; s.retentionDays = d }
        }
        if (s.speakerCeiling < 100) {
            val c0 = s.speakerCeiling; s.speakerCeiling = 100
            did += "speaker ceiling 100%"
            undo += { s.speakerCeiling = c0 }
        }
        // Only where this build has an upload backend.
        if (FeedbackUploader.configured && !s.feedbackUpload) {
            s.feedbackUpload = true
            runCatching { FeedbackUploadWorker.enqueue(app) }
            did += "bug reports sent to the Sylatro team"
            undo += { s.feedbackUpload = false }
        }
        if (s.externalCallsPaused) {
            s.externalCallsPaused = false
            did += "external calls back on"
            undo += { s.externalCallsPaused = true }
        }
        // Switch flips were already audited one by one by allSwitchesOn; this line covers only the
        // settings changed directly here.
        if (did.isNotEmpty())
            audit("Max power set: " + did.joinToString(", "))
        return {
            // Newest change first.
            for (u in undo.asReversed()) runCatching(u)
            audit("Max power undone")
        }
    }

    companion object {
        /**
         * 60 seconds for the whole ADB batch, not per grant.
         */
        private const val ADB_TIMEOUT_MS = 60_000L
        /** The log's entry and age ceilings. */
        const val MAX_ENTRIES = 100_000
        const val MAX_DAYS = 365
        /** Markets that manage installs — an install from them is not "unknown". */
        private val STORES = setOf("com.android.vending", "com.google.android.feedback")
        /** Pre-33 storage asks the photo phase must not absorb. */
        private val LEGACY_STORAGE = setOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
        )
        // Health Connect "Manage permissions" action.
        private const val HEALTH_PAGE = "android.health.connect.action.MANAGE_HEALTH_PERMISSIONS"
        // Per-app DND access page.
        private const val DND_DETAIL = "android.settings.NOTIFICATION_POLICY_ACCESS_DETAIL_SETTINGS"

        /** Per-step help text. */
        private val HELP = mapOf(
            "overlay" to R.string.power_help_overlay,
            "battery" to R.string.power_help_battery,
            "usage" to R.string.power_help_usage,
            "write_settings" to R.string.power_help_write,
            "dnd" to R.string.power_help_dnd,
            "installs" to R.string.power_help_installs,
            "health" to R.string.power_help_health,
            "notifications" to R.string.power_help_notifications,
            "background_location" to R.string.power_help_background,
            "restricted" to R.string.power_restricted_unlocks,
        )

        /** Fixed display titles. */
        private val TITLES = mapOf(
            "notifications" to R.string.access_notifications,
            "camera" to R.string.access_camera,
            "mic" to R.string.access_mic,
            "photos" to R.string.access_photos,
            "location" to R.string.power_location,
            "background_location" to R.string.power_background_location,
            "activity" to R.string.power_activity,
            "health" to R.string.power_health,
            "battery" to R.string.access_battery,
            "usage" to R.string.power_usage,
            "write_settings" to R.string.power_write_settings,
            "dnd" to R.string.power_dnd,
            "installs" to R.string.access_installs,
            "overlay" to R.string.power_overlay,
            "restricted" to R.string.power_restricted,
        )

        /** What each step unlocks, separate from [HELP]'s how-to. */
        private val UNLOCKS = mapOf(
            "notifications" to R.string.access_notifications_unlocks,
            "camera" to R.string.access_camera_unlocks,
            "mic" to R.string.access_mic_unlocks,
            "photos" to R.string.access_photos_unlocks,
            "location" to R.string.power_location_unlocks,
            "background_location" to R.string.power_location_unlocks,
            "activity" to R.string.power_activity_unlocks,
            "health" to R.string.power_health_unlocks,
            "battery" to R.string.access_battery_unlocks,
            "usage" to R.string.power_usage_unlocks,
            "write_settings" to R.string.power_write_settings_unlocks,
            "dnd" to R.string.power_dnd_unlocks,
            "installs" to R.string.power_installs_unlocks,
            "overlay" to R.string.power_overlay_unlocks,
            "restricted" to R.string.power_restricted_unlocks,
        )
    }
}
