package cc.sylatro.app.power

/**
 * Pure engine for the /power activator: derives the grant steps from fixed platform constants
 * and the package's manifest, and evaluates their state. No I/O, no Android imports.
 */
object PowerPlan {
    /** What a step grants. RUNTIME = dangerous runtime permissions (one dialog for the group);
     *  SPECIAL = a settings toggle; RESTRICTED = the restricted-settings gate for sideloaded
     *  installs, derived from the accessibility/listener steps rather than granted directly. */
    enum class Kind { RUNTIME, SPECIAL, RESTRICTED }

    enum class Status { ON, OFF, DECLINED }

    /** Accessibility step id prefix, followed by the accessibility entry it enables. */
    const val A11Y = "accessibility:"

    /** Notification-listener step id prefix, followed by the listener entry it enables. */
    const val LISTENER = "listener:"

    /** Id of the restricted-settings step. */
    const val RESTRICTED = "restricted"

    const val NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

    private const val INSTALLS = "android.permission.REQUEST_INSTALL_PACKAGES"

    /** Prefix of Health Connect permissions, which are planned together as one step. */
    const val HEALTH_PREFIX = "android.permission.health."

    /**
     * Map order is the raise order of the runtime steps.
     */
    private val GROUPS: LinkedHashMap<String, List<String>> = linkedMapOf(
        "notifications" to listOf("android.permission.POST_NOTIFICATIONS"),
        "camera" to listOf("android.permission.CAMERA"),
        "mic" to listOf("android.permission.RECORD_AUDIO"),
        "photos" to listOf(
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
        ),
        "location" to listOf(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
        ),
        "background_location" to listOf("android.permission.ACCESS_BACKGROUND_LOCATION"),
        "activity" to listOf("android.permission.ACTIVITY_RECOGNITION"),
    )

    /** The settings-toggle special accesses, in raise order. REQUEST_INSTALL_PACKAGES is planned
     *  separately, after the listener and accessibility steps. */
    val SPECIAL: LinkedHashMap<String, String> = linkedMapOf(
        "android.permission.SYSTEM_ALERT_WINDOW" to "overlay",
        "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS" to "battery",
        "android.permission.PACKAGE_USAGE_STATS" to "usage",
        "android.permission.WRITE_SETTINGS" to "write_settings",
        "android.permission.ACCESS_NOTIFICATION_POLICY" to "dnd",
        INSTALLS to "installs",
    )

    data class Step(
        val id: String,
        val kind: Kind,
        /** RUNTIME only — the permissions requested together. */
        val permissions: List<String> = emptyList(),
        /** SPECIAL only — the permission or component the step targets. */
        val target: String? = null,
    )

    /**
     * Derive the step list for this device + package. [dangerous] classifies a permission string
     * against the running SDK. The returned order is the default raise order.
     */
    fun steps(
        declared: Collection<String>,
        dangerous: (String) -> Boolean,
        accessibility: List<String>,
        listeners: List<String>,
        sideloaded: Boolean,
    ): List<Step> {
        // Health permissions pass even when dangerous() rejects them. The Set drops duplicate
        // declarations.
        val d = declared.filter { dangerous(it) || it.startsWith(HEALTH_PREFIX) }.toSet()
        val out = mutableListOf<Step>()
        val grouped = LinkedHashSet<String>()

        for ((id, group) in GROUPS) {
            val present = group.filter { it in d }
            grouped += present
            // READ_MEDIA_VISUAL_USER_SELECTED alone is not an ask.
            if (present.isEmpty() || present == listOf("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")) continue
            out += Step(id, Kind.RUNTIME, permissions = present)
        }
        // Health Connect permissions go into one "health" step instead of perm:* steps.
        val health = d.filter { it.startsWith(HEALTH_PREFIX) }.sorted()
        grouped += health
        // Any dangerous permission the GROUPS table doesn't know still gets its own step.
        for (p in d.filterNot { it in grouped }.sorted()) {
            // The id keeps only the last dotted segment, e.g. "android.permission.BODY_SENSORS"
            // gives "perm:BODY_SENSORS". Sorting keeps the order stable across calls.
            out += Step("perm:" + p.substringAfterLast('.'), Kind.RUNTIME, permissions = listOf(p))
        }
        // Added after the perm:* steps, so health comes last among runtime steps.
        if (health.isNotEmpty()) out += Step("health", Kind.RUNTIME, permissions = health)

        for ((perm, id) in SPECIAL) {
            // Checked against declared rather than d, since special accesses are not dangerous
            // permissions. INSTALLS is skipped here so it can follow the listener and
            // accessibility steps.
            if (perm !in declared || perm == INSTALLS) continue
            out += Step(id, Kind.SPECIAL, target = perm)
        }
        for (f in listeners) out += Step(LISTENER + f, Kind.SPECIAL, target = f)
        for (component in accessibility) out += Step(A11Y + component, Kind.SPECIAL, target = component)
        // getValue cannot throw, since INSTALLS is a key of SPECIAL; it yields "installs".
        if (INSTALLS in declared) out += Step(SPECIAL.getValue(INSTALLS), Kind.SPECIAL, target = INSTALLS)

        // The restricted step only applies to sideloaded installs with listeners or accessibility services.
        if (sideloaded && (listeners.isNotEmpty() || accessibility.isNotEmpty())) {
            out += Step(RESTRICTED, Kind.RESTRICTED)
        }
        return out
    }

    /** SPECIAL steps whose grant is expected to return to the app; battery and installs are excluded. */
    fun returnsOnGrant(s: Step): Boolean =
        s.kind == Kind.SPECIAL && s.id != "battery" && s.target != INSTALLS

    /** Keys whose ticked state raises the restricted-settings gate. */
    fun isRestrictable(s: Step): Boolean = s.id.startsWith(A11Y) || s.id.startsWith(LISTENER)

    /**
     * Status of each step. [granted] reads the live state; [declined] marks earlier declines.
     * The RESTRICTED step is derived from the accessibility/listener steps.
     */
    fun status(steps: List<Step>, granted: (Step) -> Boolean, declined: Set<String>): Map<String, Status> {
        val out = LinkedHashMap<String, Status>()
        for (s in steps) {
            // Skipped here because its status is derived from the door steps below.
            if (s.kind == Kind.RESTRICTED) continue
            out[s.id] = when {
                // Granted is checked first, so a later grant overrides an earlier decline.
                granted(s) -> Status.ON
                declined.contains(s.id) -> Status.DECLINED
                else        -> Status.OFF
            }
        }
        val restricted = steps.firstOrNull { it.kind == Kind.RESTRICTED }
        if (restricted != null) {
            // The accessibility/listener steps the gate depends on.
            val doors = steps.filter { isRestrictable(it) }
            when {
                // doors.all is vacuously true on an empty list, so a RESTRICTED step with no
                // accessibility or listener steps reads ON. steps() never builds that case.
                doors.all { out[it.id] == Status.ON } -> out[restricted.id] = Status.ON
                // Once any door is declined, the gate is DECLINED only if its own id was declined,
                // otherwise OFF. With doors still OFF and none declined it gets no entry, so
                // next() and autoNext() skip it.
                doors.any { out[it.id] == Status.DECLINED } ->
                    out[restricted.id] = if (restricted.id in declined) Status.DECLINED else Status.OFF
                // otherwise the restricted step gets no status yet
            }
        }
        return out
    }

    /** The next step to open: the first OFF one in plan order. */
    fun next(steps: List<Step>, status: Map<String, Status>): Step? =
        steps.firstOrNull { status[it.id] == Status.OFF }

    /** The auto-walk variant: OFF and not yet tried this walk, so each step is tried only once. */
    fun autoNext(steps: List<Step>, status: Map<String, Status>, tried: Set<String>): Step? =
        steps.firstOrNull { status[it.id] == Status.OFF && it.id !in tried }

    /** Ids in [checks] whose value is not confirmed true. */
    fun adbPending(checks: Map<String, Boolean?>): Set<String> =
        checks.filterValues { it != true }.keys

    /** Runtime permissions of OFF runtime steps (except health and background location) that are
     *  not granted yet. When none are left, background location follows once foreground location
     *  is granted. */
    fun pendingRuntime(
        steps: List<Step>,
        status: Map<String, Status>,
        permissionGranted: (String) -> Boolean,
    ): List<String> {
        // Only OFF steps count, so permissions of declined or granted steps are never
        // re-requested.
        val runtime = steps.filter {
            it.kind == Kind.RUNTIME && status[it.id] == Status.OFF &&
                it.id != "health" && it.id != "background_location"
        }
        val fg = runtime.flatMap { it.permissions }.filter { !permissionGranted(it) }
        // Foreground permissions go first. Background location is held back until none remain.
        if (fg.isNotEmpty()) return fg
        val foregroundLocation = permissionGranted("android.permission.ACCESS_COARSE_LOCATION") ||
            permissionGranted("android.permission.ACCESS_FINE_LOCATION")
        // Without coarse or fine location granted, background location is not requested, and the
        // result is empty.
        if (!foregroundLocation) return emptyList()
        return steps
            .filter { it.id == "background_location" && status[it.id] == Status.OFF }
            .flatMap { it.permissions }
            .filter { !permissionGranted(it) }
    }
}
