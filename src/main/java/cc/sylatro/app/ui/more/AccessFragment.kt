/*
 * Builds a screen that reads the live state of each permission or system grant, splits the rows
 * into a needs-action section and an on section, and links each row's button to a runtime
 * permission request or a system Settings page. allItems computes each status and action, items
 * keeps the current tab's rows, and refresh runs on every resume and after every permission result
 * to rebuild both sections and announce changes. request records a fallback and a start time,
 * which the permission result callback reads to detect an answer given without a dialog. The
 * nested HowSheet reads the host's items to list each row's numbered steps.
 */
package cc.sylatro.app.ui.more

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.capability.Perms
import cc.sylatro.app.capability.ScreenshotService
import cc.sylatro.app.databinding.AccessRowBinding
import cc.sylatro.app.databinding.AccessSheetHowBinding
import cc.sylatro.app.databinding.FragmentAccessBinding
import cc.sylatro.app.planned.OwnerToolsActivity
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.update.UpdateInstaller
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

/**
 * Lists the permissions and system grants Sylatro uses with their current state, a grant
 * action per row and a "How?" sheet with the steps. The [SOFTWARE] kind shows the system
 * rows plus the ADB setup and device-tools buttons; any other kind shows the hardware rows.
 */
class AccessFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; b throws outside that window, so
     * refresh reads _b directly and bails out instead.
     */
    private var _b: FragmentAccessBinding? = null
    private val b get() = _b!!
    /**
     * Requires the fragment to be attached and the Application to be a BridgeApp; otherwise this
     * throws.
     */
    private val app: BridgeApp get() = requireActivity().application as BridgeApp

    /** Arguments without a kind fall back to the hardware tab. */
    private val kind get() = arguments?.getString(ARG_KIND) ?: HARDWARE
    /**
     * Re-read from the arguments on every access, so items, the title and the extra buttons all
     * agree on the same tab.
     */
    private val software get() = kind == SOFTWARE

    /**
     * Set by request and run by the result callback only on an instant denial; cleared after every
     * result.
     */
    private var permFallback: (() -> Unit)? = null
    /**
     * Uses elapsedRealtime, which is monotonic, so wall-clock changes cannot distort the timing of
     * a permission answer.
     */
    private var requestedAt = 0L
    /**
     * Key-to-status map from the previous refresh; it is empty before the first refresh, so
     * nothing is announced when the screen first appears.
     */
    private var lastStatus: Map<String, Status> = emptyMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentAccessBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only the top padding is replaced; the other three keep what the layout set.
        ViewCompat.setOnApplyWindowInsetsListener(b.toolbar) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, v.paddingBottom)
            insets
        }
        // Keep the last row clear of the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { v, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, nav.bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        // The toolbar title follows the tab chosen by the kind argument.
        b.toolbar.setTitle(if (software) R.string.access_title_software else R.string.access_title)
        // Shown through childFragmentManager so that HowSheet's parentFragment is this fragment,
        // which the sheet requires.
        b.showHow.setOnClickListener { HowSheet().show(childFragmentManager, "how") }
        b.appInfo.setOnClickListener { openAppInfo() }
        // Both buttons are appended after the layout's existing content, in the order written.
        if (software) {
            // Only the software tab gets these pointers.
            b.accessContent.addView(compactButton("ADB setup: give Sylatro full access at once") {
                findNavController().navigate(R.id.adbSetup)
            })
            b.accessContent.addView(compactButton("Device tools and additional access") {
                startActivity(Intent(requireContext(), OwnerToolsActivity::class.java))
            })
        }
    }

    /**
     * The outlined style is passed as the default style attribute, so the button takes outlined
     * styling without a style resource.
     */
    private fun compactButton(label: String, onClick: () -> Unit) =
        MaterialButton(
            requireContext(), null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle,
        ).apply {
            text = label
            // A compact outlined button without the default insets and minimum height.
            insetTop = 0; insetBottom = 0; minHeight = 0
            // With the MaterialButton minimum cleared, the 40dp View minimum is the only height
            // floor.
            minimumHeight = requireContext().dp(40)
            // Only vertical padding is changed, to 6dp; horizontal padding stays as the style set
            // it.
            setPadding(paddingLeft, requireContext().dp(6), paddingRight, requireContext().dp(6))
            // Full width with 16dp side margins and a 4dp gap above each button.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                topMargin = requireContext().dp(4)
                marginStart = requireContext().dp(16)
                marginEnd = requireContext().dp(16)
            }
            setOnClickListener { onClick() }
        }

    override fun onResume() {
        super.onResume()
        // Re-read every state so changes made in system Settings show up on return.
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, refresh returns early and b throws, so no callback may touch the views.
        _b = null
    }

    /**
     * Delegates to the shared capability check; requireContext makes it throw if called while
     * detached.
     */
    private fun granted(p: String) =
        cc.sylatro.app.capability.granted(requireContext(), p)

    /** The rows of the current tab. */
    fun items(): List<Item> = allItems().filter { it.software == software }

    /** Every row with its current state; [Item.software] decides the tab it appears on. */
    fun allItems(): List<Item> {
        val c = requireContext()
        // Posting permission alone is not enough for ON; capture must also be enabled in the app.
        val notifReady = granted(Manifest.permission.POST_NOTIFICATIONS)
        // Permission granted but notification capture off counts as partly on.
        val notifications =
            if (!notifReady) Status.OFF
            else if (app.captureNotificationsOn()) Status.ON
            else Status.PARTLY
        // The full-access check runs first, so a full grant wins even if a partial grant is also
        // reported.
        val accessGranted = granted(Manifest.permission.READ_MEDIA_IMAGES)
        val mediaItems = when {
            accessGranted -> Status.ON
            // Partial photo access: only the picked items are visible.
            granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> Status.PARTLY
            else -> Status.OFF
        }
        // These states are read once per call, so each refresh reflects any change made in
        // Settings.
        val picturesReady = ScreenshotService.isEnabled(c)
        val installsReady = UpdateInstaller.canRequestInstalls(c)
        // A missing PowerManager counts as not whitelisted, because of the == true comparison.
        val batteryWhitelisted =
            c.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(c.packageName) == true
        // Rows with software = true (notifications, battery, installs) appear on the software tab;
        // camera, mic, photos and screenshots use the default false, so the hardware tab has four
        // rows and the software tab three.
        return listOf(
            Item(
                "notifications",
                R.string.access_notifications, R.string.access_notifications_unlocks,
                notifications, R.string.access_btn_turn_on, R.array.access_how_notifications,
                if (notifications == Status.PARTLY) R.string.access_notifications_partly else null,
                software = true,
            ) {
                // Re-checks the permission at click time instead of using notifReady; if it is
                // denied instantly, the fallback opens the app's notification settings rather than
                // App info.
                if (granted(Manifest.permission.POST_NOTIFICATIONS)) openNotificationSettings()
                else request(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) {
                    openNotificationSettings()
                }
            },
            runtimeItem(
                "camera", R.string.access_camera, R.string.access_camera_unlocks,
                Manifest.permission.CAMERA, R.array.access_how_camera,
            ),
            runtimeItem(
                "mic", R.string.access_mic, R.string.access_mic_unlocks,
                Manifest.permission.RECORD_AUDIO, R.array.access_how_mic,
            ),
            // A partial grant is changed in App info rather than by prompting again.
            Item(
                "photos",
                R.string.access_photos, R.string.access_photos_unlocks,
                mediaItems,
                if (mediaItems == Status.PARTLY) R.string.access_btn_change
                else R.string.access_btn_grant,
                R.array.access_how_photos,
                if (mediaItems == Status.PARTLY) R.string.access_photos_partly else null,
            ) {
                // mediaItems is captured when the rows are built, and rows are rebuilt on each
                // refresh, so it matches the status the row shows.
                if (mediaItems == Status.PARTLY) openAppInfo()
                else request(arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                ))
            },
            Item(
                "screenshots",
                R.string.access_screenshots, R.string.access_screenshots_unlocks,
                if (picturesReady) Status.ON else Status.OFF,
                R.string.access_btn_turn_on,
                R.array.access_how_screenshots,
            ) { openScreenshotService() },
            Item(
                "battery",
                R.string.access_battery, R.string.access_battery_unlocks,
                if (batteryWhitelisted) Status.ON else Status.OFF,
                R.string.access_btn_turn_on,
                R.array.access_how_battery,
                software = true,
            ) {
                // If no activity handles this request, open falls back to App info.
                open(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        "package:${c.packageName}".toUri(),
                    ),
                )
            },
            Item(
                "installs",
                R.string.access_installs, R.string.access_installs_unlocks,
                if (installsReady) Status.ON else Status.OFF,
                R.string.access_btn_turn_on,
                R.array.access_how_installs,
                software = true,
            ) { open(UpdateInstaller.unknownSourcesIntent(c)) },
        )
    }

    /** A plain permission-backed row (camera, mic). */
    private fun runtimeItem(
        key: String, title: Int, unlocks: Int,
        perm: String, steps: Int,
    ) = Item(
        key, title, unlocks,
        if (granted(perm)) Status.ON else Status.OFF,
        R.string.access_btn_grant, steps,
        action = { request(arrayOf(perm)) },
    )

    /**
     * Rebuilds both sections from fresh states and announces any status transitions.
     */
    private fun refresh() {
        // Returns when the view is gone, for example when a permission result arrives after
        // onDestroyView.
        val b = _b ?: return
        val all = items()
        // Rows that still need action come first, BLOCKED ones ahead of the rest.
        val needs = all.filter { it.status != Status.ON }
            .sortedBy { if (it.status == Status.BLOCKED) 0 else 1 }
        val ok = all.filter { it.status == Status.ON }
        // A section header is hidden when its list is empty.
        b.needsHeader.isVisible = needs.isNotEmpty()
        b.okHeader.isVisible = ok.isNotEmpty()
        // fill clears each container before adding rows, so repeated refreshes never duplicate
        // rows.
        fill(b.needs, needs)
        fill(b.ok, ok)
        // Announce only the rows whose status changed since the last refresh.
        val now = all.associate { it.key to it.status }
        if (lastStatus.isNotEmpty()) {
            // Keys absent from the previous map are skipped; for example, camera going from OFF to
            // ON announces the camera title with the ON label in lower case.
            all.filter { lastStatus[it.key] != null && lastStatus[it.key] != it.status }.forEach {
                b.root.announceForAccessibility(
                    getString(
                        R.string.access_now,
                        getString(it.title), getString(it.status.label).lowercase(),
                    ),
                )
            }
        }
        // Saved after announcing, so each transition is announced once.
        lastStatus = now
    }

    private fun fill(parent: LinearLayout, list: List<Item>) {
        parent.removeAllViews()
        val c = parent.context
        for (item in list) {
            // Inflated against parent for layout params but not attached; addView at the end
            // attaches it.
            val row = AccessRowBinding.inflate(layoutInflater, parent, false)
            val title = getString(item.title)
            val unlocks = getString(item.unlocks)
            val statusLabel = getString(item.status.label)
            row.title.text = title
            row.unlocks.text = unlocks
            row.extra.isVisible = item.extra != null
            // The text is set only when a resource exists; visibility has already been toggled to
            // match.
            item.extra?.let(row.extra::setText)
            row.status.text = statusLabel
            // Chooses the chip's background and text colour attributes by status; only the ON pair
            // comes from the app's own attributes.
            val (bg, fg) = when (item.status) {
                Status.ON -> R.attr.colorSuccessContainer to R.attr.colorOnSuccessContainer
                Status.OFF ->
                    com.google.android.material.R.attr.colorSurfaceContainerHigh to
                        com.google.android.material.R.attr.colorOnSurfaceVariant
                Status.PARTLY ->
                    com.google.android.material.R.attr.colorSecondaryContainer to
                        com.google.android.material.R.attr.colorOnSecondaryContainer
                Status.BLOCKED ->
                    com.google.android.material.R.attr.colorErrorContainer to
                        com.google.android.material.R.attr.colorOnErrorContainer
            }
            // The background is tinted rather than replaced, so the chip keeps its drawable shape.
            row.status.backgroundTintList = ColorStateList.valueOf(c.themeColor(bg))
            row.status.setTextColor(c.themeColor(fg))
            if (item.status == Status.ON) {
                // mutate lets the tint apply to this copy without changing other users of the
                // drawable; explicit 14dp bounds are needed because setCompoundDrawablesRelative
                // uses the bounds as given.
                val check = ContextCompat.getDrawable(c, R.drawable.ic_check)?.mutate()
                check?.setBounds(0, 0, c.dp(14), c.dp(14))
                check?.setTint(c.themeColor(fg))
                row.status.setCompoundDrawablesRelative(check, null, null, null)
            }
            // One content description per row; actionable rows also name their button.
            val extra = item.extra?.let { res -> " ${getString(res)}." } ?: ""
            // ON rows show no button and cannot be tapped, so their description omits a button
            // name.
            if (item.status == Status.ON) {
                row.action.isGone = true
                row.root.isClickable = false
                row.root.contentDescription = getString(
                    R.string.access_row_cd, title, statusLabel.lowercase(), unlocks,
                )
            } else {
                val buttonLabel = getString(item.button)
                row.action.text = buttonLabel
                // The button and the whole row run the same action, so a tap anywhere on the row
                // grants.
                row.action.setOnClickListener { item.action() }
                row.root.setOnClickListener { item.action() }
                row.root.contentDescription = getString(
                    R.string.access_row_cd_button,
                    title, statusLabel.lowercase(), "$unlocks$extra", buttonLabel,
                )
            }
            parent.addView(row.root)
        }
    }

    /**
     * A null fallback overwrites any earlier one, so the callback then defaults to App info.
     */
    private fun request(perms: Array<String>, fallback: (() -> Unit)? = null) {
        permFallback = fallback
        // For example, an all-denied answer 150 ms after launch with no rationale runs the
        // fallback, while the same answer after 2000 ms does nothing; an empty result never
        // triggers it.
        requestedAt = SystemClock.elapsedRealtime()
        permLauncher.launch(Perms.forRequest(perms))
    }

    /**
     * Registered in a property initializer, so registration happens at construction, before the
     * fragment is created, as the Activity Result API requires.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val c = context ?: return@registerForActivityResult
        // Denied faster than a dialog could show and with no rationale to show: treat it as
        // permanently denied and run the row's fallback (App info by default).
        if (result.values.none { it } && result.isNotEmpty() &&
            SystemClock.elapsedRealtime() - requestedAt < NO_DIALOG_MS &&
            result.keys.none { shouldShowRequestPermissionRationale(it) }
        ) {
            (permFallback ?: { openAppInfo() }).invoke()
        }
        // Once camera or mic is granted, start the service if the listener is enabled.
        if ((result[Manifest.permission.CAMERA] == true ||
                result[Manifest.permission.RECORD_AUDIO] == true) &&
            app.settings.listenerEnabled
        ) {
            // Any exception from starting the service is swallowed so the refresh below still
            // runs.
            runCatching { BridgeService.start(c) }
        }
        // Cleared on every result so a stale fallback cannot run for a later request.
        permFallback = null
        // Redraws rows with the new grant state.
        refresh()
    }

    private fun openScreenshotService() {
        val c = requireContext()
        // The flattened component name tells the details page which accessibility service to show.
        val cn = ComponentName(c, ScreenshotService::class.java)
        // Fall back to the accessibility services list if the details page can't be opened.
        runCatching {
            startActivity(
                Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
                    .putExtra(Intent.EXTRA_COMPONENT_NAME, cn.flattenToString()),
            )
        }.onFailure { open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
    }

    /**
     * If this page cannot be opened, open falls back to App info.
     */
    private fun openNotificationSettings() = open(
        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName),
    )

    /**
     * Returns silently when detached, and any failure to start is swallowed; it is the last
     * fallback used by open and by the permission callback.
     */
    private fun openAppInfo() {
        val c = context ?: return
        runCatching {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    "package:${c.packageName}".toUri(),
                ),
            )
        }
    }

    /**
     * Any failure to start the intent leads to App info instead.
     */
    private fun open(i: Intent) {
        runCatching { startActivity(i) }.onFailure { openAppInfo() }
    }

    /** Step-by-step guide for every row of the parent's tab. */
    class HowSheet : BottomSheetDialogFragment() {
        /**
         * Lives only between onCreateView and onDestroyView, like the host's binding.
         */
        private var _b: AccessSheetHowBinding? = null

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            _b = AccessSheetHowBinding.inflate(inflater, container, false)
            return _b!!.root
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            // Works only when shown from an AccessFragment's child manager; otherwise the sheet
            // dismisses itself at once.
            val hostAccess = parentFragment as? AccessFragment
            if (hostAccess == null) { dismiss(); return }
            val c = requireContext()
            val col = _b!!.sections
            // For each row of the host's current tab, adds a heading followed by its numbered
            // steps, in the same order as allItems.
            for (it in hostAccess.items()) {
                col.addView(
                    TextView(c).apply {
                        setTextAppearance(
                            com.google.android.material.R.style
                                .TextAppearance_Material3_TitleSmall,
                        )
                        setTextColor(
                            c.themeColor(com.google.android.material.R.attr.colorPrimary),
                        )
                        text = getString(it.title)
                        // Marks the title as a heading so screen readers can jump between rows'
                        // sections.
                        isAccessibilityHeading = true
                        setPadding(0, c.dp(16), 0, c.dp(4))
                    }
                )
                // Steps come from the row's string-array resource, one TextView per entry.
                val steps = resources.getStringArray(it.steps)
                steps.forEachIndexed { i, t ->
                    col.addView(
                        TextView(c).apply {
                            setTextAppearance(
                                com.google.android.material.R.style
                                    .TextAppearance_Material3_BodyMedium,
                            )
                            setTextColor(
                                c.themeColor(com.google.android.material.R.attr.colorOnSurface),
                            )
                            // Numbering is 1-based; the description also states the total, for
                            // example step 2 of 3.
                            text = getString(R.string.access_how_step, i + 1, t)
                            contentDescription =
                                getString(R.string.access_how_step_cd, i + 1, steps.size, t)
                            setPadding(c.dp(8), c.dp(2), 0, c.dp(2))
                        }
                    )
                }
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Drops the binding so the destroyed views are not kept.
            _b = null
        }
    }

    /** [software] picks the tab the row appears on. */
    data class Item(
        val key: String,
        val title: Int,
        val unlocks: Int,
        val status: Status,
        val button: Int,
        val steps: Int,
        val extra: Int? = null,
        val software: Boolean = false,
        val action: () -> Unit,
    )

    /**
     * label is a string resource shown in the status chip and lower-cased inside descriptions and
     * announcements.
     */
    enum class Status(val label: Int) {
        ON(R.string.access_status_on),
        OFF(R.string.access_status_off),
        PARTLY(R.string.access_status_partly),
        BLOCKED(R.string.access_status_blocked),
    }

    companion object {
        /** Navigation argument selecting the tab: [HARDWARE] or [SOFTWARE]. */
        const val ARG_KIND = "kind"
        /**
         * Used when the kind argument is missing or the arguments are null.
         */
        const val HARDWARE = "hardware"
        /**
         * Only this exact value selects the software tab; any other string shows the hardware
         * rows.
         */
        const val SOFTWARE = "software"

        /** A permission answer faster than this means no dialog was shown. */
        private const val NO_DIALOG_MS = 600L
    }
}
