package cc.sylatro.app.ui

import android.app.KeyguardManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.databinding.ActivityMainBinding
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.IStatus
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.MainActivityState
import cc.sylatro.app.ui.interactions.InteractionUi
import cc.sylatro.app.ui.interactions.TextPanel
import cc.sylatro.app.update.UpdateDialog
import cc.sylatro.app.update.UpdateInstaller
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        const val CLIP_LABEL = "Sylatro setup prompt"
        const val CLIP_LABEL_SECRET = "Sylatro callback secret"
        const val EXTRA_INTERACTION_ID = "interaction_id"
        const val EXTRA_REPORT_ID = "report_id"
        val TOP_LEVEL = setOf(
            R.id.home, R.id.interactions, R.id.agents, R.id.cameras, R.id.more,
        )
        private val SETUP = setOf(R.id.addAgent, R.id.pairCode, R.id.firstRun)
    }

    internal lateinit var binding: ActivityMainBinding
    lateinit var nav: NavController
        private set

    private var navInset: Int = 0
    internal lateinit var panel: TextPanel
        private set
    private var panelChosen: Long? = null
    private val panelSeen = HashSet<Long>()

    internal val app: BridgeApp get() = application as BridgeApp

    /** True once the activity has been backgrounded since it last held focus. */
    private var leftApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A fresh launcher start shows the launch branding.
        val launching = savedInstanceState == null && intent.action == Intent.ACTION_MAIN &&
            intent.hasCategory(Intent.CATEGORY_LAUNCHER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener {
                it.remove()
                if (launching) {
                    showLaunchBranding()
                }
            }
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val host = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        nav = host.navController
        binding.bottomNav.setupWithNavController(nav)
        // Large fonts: keep the icons full-size and drop the labels.
        if (resources.configuration.fontScale >= 1.5f) {
            binding.bottomNav.labelVisibilityMode =
                com.google.android.material.navigation.NavigationBarView.LABEL_VISIBILITY_UNLABELED
        }

        // The text-interaction panel; its close action goes to closePanel.
        panel = TextPanel(binding.textPanel) { closePanel(it) }

        nav.addOnDestinationChangedListener { _, dest, _ ->
            // Count screen visits; failures are ignored.
            runCatching { app.usage.count("screen:${resources.getResourceEntryName(dest.id)}") }
            binding.bottomNav.isVisible = dest.id in TOP_LEVEL
            applyPanelInset()
            lifecycleScope.launch { refreshPanel() }
        }
        // Pad the bottom bar by the navigation-bar inset; the panel follows.
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomNav) { v, insets ->
            navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.updatePadding(bottom = navInset)
            applyPanelInset()
            insets
        }

        // Only on a fresh start: route() runs first, so a forced setup screen is already current
        // and the openers below that check SETUP skip their targets.
        if (savedInstanceState == null) {
            route()
            openReportFrom(intent)
            // Whether this intent announced an arrival that woke the screen.
            val arrived = wakeFor(intent)
            openInteractionFrom(intent, arrived)
            openTourFrom(intent)
            openDogFrom(intent)
            openOwnerSetupFrom(intent)
        }

        watchInteractionsBadge()
        watchTextPanel()

        // Without the system splash screen (API < 31) the branding is shown directly.
        if (launching && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            showLaunchBranding()
        }
    }

    /**
     * Lays the launch branding over the content, sized from the window, and removes it
     * 1.2 s after it is first drawn.
     */
    private fun showLaunchBranding() {
        val root = findViewById<ViewGroup>(android.R.id.content)
        val splash = layoutInflater.inflate(R.layout.launch_splash, root, false)
        root.addView(splash)

        // The wordmark's height is 0.30858853 of the stack width.
        fun fit(w: Int, h: Int) {
            val density = resources.displayMetrics.density
            // Logo is stackPx tall, wordmark 0.30858853 of that, plus 24 dp, kept inside 72% of
            // the height. E.g. 1080×2340 px at density 2.75: min(777.6, 660, 1237.1) gives 660,
            // wordmark 203 px. At least 1 so a tiny or zero-height window still gets a positive
            // size.
            val stackPx = minOf(
                w * 0.72f,
                240 * density,
                (h * 0.72f - 24 * density) / (1 + 0.30858853f),
            ).toInt().coerceAtLeast(1)
            splash.findViewById<View>(R.id.splash_stack).updateLayoutParams { width = stackPx }
            splash.findViewById<View>(R.id.splash_logo).updateLayoutParams { height = stackPx }
            splash.findViewById<View>(R.id.splash_wordmark).updateLayoutParams<ViewGroup.LayoutParams> {
                height = (stackPx * 0.30858853f).toInt()
            }
        }

        if (splash.isLaidOut && !splash.isLayoutRequested) {
            // Already laid out: size it now rather than waiting for a layout pass.
            fit(splash.width, splash.height)
        } else {
            splash.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                ) {
                    // Removed first so fit runs once, on the first layout only.
                    v.removeOnLayoutChangeListener(this)
                    fit(v.width, v.height)
                }
            })
        }
        // Remove the branding 1.2 s after its first draw.
        splash.doOnPreDraw {
            // Tied to the activity's lifecycle, so the delayed removal is cancelled if the
            // activity is destroyed first.
            lifecycleScope.launch {
                delay(1200)
                root.removeView(splash)
            }
        }
    }

    /** Re-evaluate the panel whenever the interaction set changes. */
    private fun watchTextPanel() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collect, not collectLatest: changes are handled one at a time, at least 300 ms
                // apart, and a refresh is never cancelled midway.
                app.interactions.changed.collect {
                    refreshPanel()
                    // Pause briefly before handling the next change.
                    delay(300)
                }
            }
        }
    }

    /**
     * Show the chosen text interaction, or else the newest open one, and mark a pending one seen
     * once. The panel is hidden on setup screens; a chosen interaction that is gone is forgotten.
     */
    internal suspend fun refreshPanel() {
        // Guards calls made before onCreate has assigned panel.
        if (!::panel.isInitialized) return
        if (nav.currentDestination?.id in SETUP) {
            panel.show(null)
            return
        }
        val store = app.interactions
        // Read once so the lookup and the clearing below use the same choice.
        val chosen = panelChosen
        val current = withContext(Dispatchers.IO) {
            runCatching {
                (chosen?.let { store.get(it) } ?: store.latestOpenText())
                    ?.takeIf { it.kind == IKind.TEXT }
            }.getOrNull()
        }
        // The choice changed during the lookup: the refresh started for the newer choice shows it.
        if (panelChosen != chosen) return
        // Cleared only when nothing is shown, so the next refresh returns to the newest open text.
        if (current == null && chosen != null) panelChosen = null
        panel.show(current)
        // First sight = the moment the user was shown it.
        if (current != null && current.status == IStatus.PENDING && panelSeen.add(current.id)) {
            withContext(Dispatchers.IO) { runCatching { store.markSeen(current.id) } }
        }
    }

    /** Point the panel at a specific interaction and bring it forward. */
    fun showTextPanel(id: Long) {
        panelChosen = id
        lifecycleScope.launch { refreshPanel() }
    }

    /**
     * The panel's close action. An interaction still open is dismissed; one already closed is
     * just cleared from view.
     */
    internal fun closePanel(interaction: Interaction) {
        val store = app.interactions
        panelChosen = null
        lifecycleScope.launch {
            // The status is the one passed in at close time, not reloaded from the store.
            var closed = false
            if (interaction.status.open) {
                closed = withContext(Dispatchers.IO) { runCatching { store.dismiss(interaction.id) } }.isSuccess
            } else {
                panel.show(null)
            }
            // A failed close shows no closed message.
            if (closed) {
                Snackbar.make(
                    binding.root,
                    getString(R.string.interactions_closed_snack, InteractionUi.agentName(interaction)),
                    Snackbar.LENGTH_SHORT,
                ).show()
            }
            refreshPanel()
        }
    }

    /** Lift the panel by the navigation-bar inset when the bottom bar is hidden. */
    private fun applyPanelInset() {
        if (::panel.isInitialized) {
            // A visible bottom bar already pads itself by navInset, so the panel needs no lift of
            // its own.
            panel.setBottomInset(if (binding.bottomNav.isVisible) 0 else navInset)
        }
    }

    /** Keep the bottom-nav Interactions badge in step with the unread count. */
    private fun watchInteractionsBadge() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest: a newer change cancels a count still in progress, so only the
                // latest count is shown. A failed count becomes 0, which hides the badge.
                app.interactions.changed.collectLatest {
                    val n = withContext(Dispatchers.IO) {
                        runCatching { app.interactions.unreadCount() }.getOrDefault(0)
                    }
                    val badge = binding.bottomNav.getOrCreateBadge(R.id.interactions)
                    // With 3 characters, counts over 99 show as "99+".
                    badge.maxCharacterCount = 3
                    badge.setContentDescriptionQuantityStringsResource(R.plurals.interactions_badge)
                    badge.number = n
                    badge.isVisible = n > 0
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see the latest one and the removed extras.
        setIntent(intent)
        openReportFrom(intent)
        // The interaction opener navigates from a coroutine after a store lookup, so its screen
        // lands after the tour, dog and owner-setup navigations below.
        openInteractionFrom(intent, wakeFor(intent))
        openTourFrom(intent)
        openDogFrom(intent)
        openOwnerSetupFrom(intent)
    }

    /**
     * For an arrival intent: turn the screen on for this activity and ask the keyguard to
     * dismiss. The extra is removed so it is handled once.
     *
     * @return whether this intent announced an arrival
     */
    private fun wakeFor(intent: Intent?): Boolean {
        val arrived = intent?.getBooleanExtra("interaction_arrival", false) == true
        if (!arrived) return false
        // Removed so a redelivered or restored intent does not wake the screen again.
        intent?.removeExtra("interaction_arrival")
        setTurnScreenOn(true)
        getSystemService(KeyguardManager::class.java)
            ?.requestDismissKeyguard(this, null)
        return true
    }

    /**
     * Opens the tour once per intent, unless a setup screen or the tour is already showing.
     */
    private fun openTourFrom(intent: Intent?) {
        val wanted = intent?.getBooleanExtra("open_tour", false) == true
        if (!wanted) return
        intent?.removeExtra("open_tour")
        if (nav.currentDestination?.id in setOf(R.id.addAgent, R.id.pairCode, R.id.firstRun, R.id.tour)) return
        nav.navigate(R.id.tour)
    }

    /**
     * Opens the cameras or settings screen named by the intent; single-use, like [openTourFrom].
     */
    private fun openOwnerSetupFrom(intent: Intent?) {
        // The extra is removed even when the target is neither known value; unknown targets do
        // nothing.
        val target = intent?.getStringExtra("owner_setup_target") ?: return
        intent.removeExtra("owner_setup_target")
        when (target) {
            "cameras" -> nav.navigate(R.id.cameras)
            "settings" -> nav.navigate(R.id.settings)
        }
    }

    /** Opens the dog monitor once per intent, unless a setup screen or the monitor is showing. */
    private fun openDogFrom(intent: Intent?) {
        val wanted = intent?.getBooleanExtra("open_dog", false) == true
        if (!wanted) return
        intent?.removeExtra("open_dog")
        if (nav.currentDestination?.id in setOf(R.id.addAgent, R.id.pairCode, R.id.firstRun, R.id.dogMonitor)) return
        nav.navigate(R.id.dogMonitor)
    }

    /**
     * Notification tap → the text panel for a text interaction, or else the interaction detail
     * screen. The extras are removed so a restore does not navigate again.
     */
    private fun openInteractionFrom(intent: Intent?, arrival: Boolean = false) {
        // -1 means absent; any negative id is ignored.
        val id = intent?.getLongExtra(EXTRA_INTERACTION_ID, -1L) ?: -1L
        if (id < 0) return
        // Removed before the setup check, so a request arriving during setup is dropped, not
        // deferred.
        intent?.removeExtra(EXTRA_INTERACTION_ID)
        val automatic = intent?.getBooleanExtra("interaction_automatic", false) == true
        intent?.removeExtra("interaction_automatic")
        if (nav.currentDestination?.id in SETUP) return
        lifecycleScope.launch {
            val kind = withContext(Dispatchers.IO) {
                // A failed or empty lookup gives a null kind, which opens the detail screen.
                runCatching { app.interactions.get(id) }.getOrNull()?.kind
            }
            if (kind == IKind.TEXT) {
                showTextPanel(id)
            } else {
                nav.navigate(
                    R.id.interactionDetail,
                    bundleOf("interactionId" to id, "arrival" to arrival, "automatic" to automatic),
                    NavOptions.Builder().setPopUpTo(R.id.interactionDetail, true).build(),
                )
            }
        }
    }

    /** Notification tap → report detail. */
    private fun openReportFrom(intent: Intent?) {
        val id = intent?.getLongExtra(EXTRA_REPORT_ID, -1L) ?: -1L
        if (id < 0) return
        intent?.removeExtra(EXTRA_REPORT_ID)
        if (nav.currentDestination?.id in SETUP) return
        nav.navigate(R.id.reportDetail, bundleOf("reportId" to id))
    }

    private fun route() {
        val pending = app.vault.get()
        // A pending setup whose agent no longer exists is skipped and falls through to the
        // first-run check.
        if (pending != null && app.agents.get(pending.agentId) != null) {
            // A setup is pending for a known agent: continue adding it.
            nav.navigate(R.id.addAgent, bundleOf("agentId" to pending.agentId))
        } else if (!app.settings.firstRunDone && app.agents.count == 0) {
            nav.navigate(R.id.firstRun)
        }
        // else: the nav graph's start destination shows
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Only our own labeled clips are cleared: the setup prompt always, the callback
            // secret only once the app has been left.
            clearOurClip()
            // Reset after clearing, so a secret copied while in the app stays until the app is
            // left and focus returns.
            leftApp = false
        }
    }

    override fun onStop() {
        super.onStop()
        // Set in onStop, not onPause, so dialogs or the notification shade taking focus do not
        // count as leaving.
        leftApp = true
        // Stop turning the screen on once in the background.
        setTurnScreenOn(false)
    }

    override fun onPause() {
        super.onPause()
        // Cleared in onPause and set in onResume, so it is true only while this activity is
        // resumed.
        MainActivityState.inFront = false
    }

    override fun onResume() {
        super.onResume()
        MainActivityState.inFront = true
        // Restart the listener when the app is opened, if it is enabled and not running in front.
        if (app.settings.listenerEnabled && app.agents.count > 0) {
            val s = app.listener.value
            if (!s.running || s.startedInBackground) runCatching { BridgeService.start(this) }
        }
        UpdateInstaller.noteAdbInstallResult(app)
        UpdateInstaller.clearUpdatedNotice(this)
        UpdateDialog.resumeAfterPermission(this)
        UpdateDialog.autoCheckIfDue(this)
    }

    /**
     * Clear our own labeled clipboard entries (never anything else): the setup prompt always,
     * the callback secret only after the app was left — see [onWindowFocusChanged].
     */
    private fun clearOurClip() {
        val cm = getSystemService(ClipboardManager::class.java) ?: return
        // A read failure or a clip without a label leaves the clipboard untouched.
        val label = runCatching { cm.primaryClipDescription?.label?.toString() }.getOrNull() ?: return
        if (label == CLIP_LABEL) runCatching { cm.clearPrimaryClip() }
        if (label == CLIP_LABEL_SECRET && leftApp) {
            runCatching { cm.clearPrimaryClip() }
        }
    }

    /** Shows or hides the bottom navigation bar. */
    fun showBottomBar(show: Boolean) {
        binding.bottomNav.isVisible = show
    }
}
