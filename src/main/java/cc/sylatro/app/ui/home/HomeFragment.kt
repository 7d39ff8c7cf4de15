package cc.sylatro.app.ui.home

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.alerts.Alerts
import cc.sylatro.app.alerts.EmailGate
import cc.sylatro.app.alerts.EmailVerificationRules
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.granted
import cc.sylatro.app.databinding.FragmentHomeBinding
import cc.sylatro.app.databinding.HomeBannerBinding
import cc.sylatro.app.databinding.TourHomeCardBinding
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.ui.common.brandVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The start screen: banners for what needs the owner (questions, Tailscale, notifications,
 * permissions, battery, email), then the scene — the listener with its pause, today's tally, the
 * tour card, the agents and the quick switches. Its observers live in the `Observe*` files and
 * [startViewCreatedJobs].
 */
class HomeFragment : Fragment() {

    internal val app: BridgeApp get() = requireActivity().application as BridgeApp

    private var _b: FragmentHomeBinding? = null
    private val b get() = _b!!

    /** The scene in `sceneFrame`; null while there is no view. */
    internal var scene: HomeScene? = null
        private set

    private val _dirty = MutableStateFlow(0)
    /** Bumped whenever something shown changed; [observeDirty] renders on it. */
    internal val dirty: Flow<Int> get() = _dirty

    /** Open questions waiting for the owner, newest first. */
    internal var waiting: List<Interaction> = emptyList()

    private val perms = PermissionAsker(this) { requestRender() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        b.toolbar.subtitle = brandVersion(requireContext())
        b.brand.contentDescription = getString(R.string.home_cd_hero)
        b.toolbar.menu.add(R.string.home_menu_settings).setOnMenuItemClickListener {
            findNavController().navigate(R.id.settings); true
        }
        b.toolbar.menu.add(R.string.home_menu_run_diagnostics).setOnMenuItemClickListener {
            findNavController().navigate(R.id.activity); true
        }
        scene = HomeScene(app, b.sceneFrame, SceneOpenFunction(this), SetPausedFunction(this)) { toggle(it) }
        render()
        // The observers run while the view is at least started.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                startViewCreatedJobs(this)
                scene?.pollLog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        scene = null
        tourCard = null
        _b = null
    }

    internal suspend fun runDirtyObserver() = observeDirty(this)
    internal suspend fun runDogObserver() = observeDog(this)
    internal suspend fun runEmailVerificationObserver() = observeEmailVerification(this)
    internal suspend fun runListenerStateObserver() = observeListenerState(this)
    internal suspend fun runTourObserver() = observeTours(this)
    internal suspend fun runWakeStateObserver() = observeWakeState(this)
    internal suspend fun runSceneStatusLoop() = refreshSceneStatusLoop(this)

    /** Asks for a render; renders are spaced out by [observeDirty]. */
    internal fun requestRender() = _dirty.update { it + 1 }

    /** Paints the banners, the scene and the tour card from the current state. */
    internal fun render() {
        if (_b == null) return
        renderBanners()
        scene?.refresh()
        renderTourCard()
    }

    private var tourCard: TourHomeCardBinding? = null

    /** The running tour as a card in the scene, or nothing without one. */
    internal fun renderTourCard() {
        val slot = scene?.tourSlot ?: return
        val tour = app.tours.current()
        if (tour == null) {
            slot.removeAllViews(); tourCard = null; slot.isVisible = false
            return
        }
        val card = tourCard ?: TourHomeCardBinding.inflate(layoutInflater, slot, false).also {
            slot.removeAllViews(); slot.addView(it.root); tourCard = it
        }
        slot.isVisible = true
        card.tourText.text = getString(if (tour.paused) R.string.tour_home_paused else R.string.tour_home_card, tour.agent)
        card.tourOpen.setText(R.string.tour_home_open)
        card.tourOpen.setOnClickListener { openFromScene("tour") }
    }

    /** Keeps the email verification state fresh while an address waits for confirmation. */
    internal suspend fun watchEmailVerification() {
        while (true) {
            if (EmailVerificationRules.shouldRefresh(app.settings.alertEmail, app.settings.alertState)) {
                withContext(Dispatchers.IO) { refreshVerificationOrNull() }
                requestRender()
            }
            delay(VERIFY_EVERY_MS)
        }
    }

    /** Opens a place the scene names. */
    internal fun openFromScene(target: String) {
        val nav = findNavController()
        when {
            target.startsWith("agent:") -> nav.navigate(R.id.agentDetail, bundleOf("agentId" to target.removePrefix("agent:")))
            target == "add_agent" -> nav.navigate(R.id.addAgent)
            target == "agents" -> nav.navigate(R.id.agents)
            target == "dog" -> nav.navigate(R.id.dogMonitor)
            target == "tour" -> nav.navigate(R.id.tour)
            target == "activity" -> nav.navigate(R.id.activity)
            target == "questions" -> nav.navigate(R.id.interactions)
        }
    }

    /** Pauses or resumes the listener from the card. */
    internal fun setPaused(paused: Boolean) {
        if (paused) ListenerCard.pause(app) else ListenerCard.resume(app)
        requestRender()
    }

    /** A quick switch: flip it, and ask for its permission when turning it on needs one. */
    private fun toggle(cap: Capability) {
        val on = cap.enabled
        UiActions.setSwitch(app, cap, !on)
        if (!on && cap.blockedReason()?.startsWith("permission:") == true) perms.request(*UiActions.permissionsFor(cap))
        requestRender()
    }

    // ── banners ─────────────────────────────────────────────────────────

    private data class Banner(val key: String, val icon: Int, val text: String, val action: String?, val run: () -> Unit)

    private fun renderBanners() {
        val list = banners().filter { it.key !in dismissed }
        b.banners.removeAllViews()
        for (banner in list) {
            val v = HomeBannerBinding.inflate(layoutInflater, b.banners, false)
            v.icon.setImageResource(banner.icon)
            v.text.text = banner.text
            v.action.isVisible = banner.action != null
            v.action.text = banner.action
            v.action.setOnClickListener { banner.run(); requestRender() }
            v.dismiss.contentDescription = getString(R.string.home_banner_dismiss)
            v.dismiss.setOnClickListener { dismissed += banner.key; requestRender() }
            b.banners.addView(v.root)
        }
        b.banners.isVisible = list.isNotEmpty()
    }

    private fun banners(): List<Banner> {
        val ctx = requireContext()
        val out = ArrayList<Banner>()
        val icon = R.drawable.ic_notif
        // Questions first: someone is waiting for an answer.
        val open = waiting
        if (open.size == 1) {
            val q = open.first()
            out += Banner("question:${q.id}", icon, getString(R.string.home_banner_question_one, q.agent, q.title),
                getString(R.string.home_banner_answer)) {
                findNavController().navigate(R.id.interactionDetail, bundleOf("interactionId" to q.id))
            }
        } else if (open.size > 1) {
            out += Banner("questions:${open.size}", icon,
                resources.getQuantityString(R.plurals.home_banner_questions, open.size, open.size),
                getString(R.string.home_banner_see_questions)) { openFromScene("questions") }
        }
        val listening = app.settings.listenerEnabled && app.agents.count > 0
        if (listening) {
            if (!UiActions.isTailscaleInstalled(ctx) && BridgeService.tailscaleAddresses().isEmpty()) {
                out += Banner("tailscale_missing", icon, getString(R.string.home_banner_tailscale_missing),
                    getString(R.string.home_banner_setup_tailscale)) { findNavController().navigate(R.id.tailscaleSetup) }
            } else if (app.listener.value.boundTo.isEmpty() && BridgeService.tailscaleAddresses().isEmpty()) {
                out += Banner("tailscale", icon, getString(R.string.home_banner_tailscale),
                    getString(R.string.home_banner_open_tailscale)) { UiActions.openTailscale(ctx) }
            }
        }
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (!nm.areNotificationsEnabled()) {
            out += Banner("notifications", icon, getString(R.string.home_banner_notifications),
                getString(R.string.home_banner_turn_on)) {
                if (!granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) perms.request(Manifest.permission.POST_NOTIFICATIONS)
                else UiActions.openAppNotificationSettings(ctx)
            }
        } else {
            val off = nm.notificationChannels.filter { it.importance == NotificationManager.IMPORTANCE_NONE }
            if (off.isNotEmpty()) out += Banner("channels", icon,
                getString(R.string.home_banner_notifications_list, off.joinToString(", ") { it.name }),
                getString(R.string.home_banner_fix)) { UiActions.openAppNotificationSettings(ctx) }
        }
        // One banner per permission group that keeps a switched-on capability from working.
        val blocked = app.registry.switchable().filter { it.enabled }.mapNotNull { cap ->
            val reason = cap.blockedReason() ?: return@mapNotNull null
            if (!reason.startsWith("permission:")) return@mapNotNull null
            PermissionBanners.Blocked(reason.removePrefix("permission:"), UiActions.permissionsFor(cap).toList())
        }
        for (group in PermissionBanners.group(blocked)) {
            val text = when (group.kind) {
                PermissionBanners.Kind.CAMERA -> R.string.perm_camera
                PermissionBanners.Kind.MIC -> R.string.perm_mic
                PermissionBanners.Kind.PHOTOS -> R.string.perm_photos
                PermissionBanners.Kind.LOCATION -> R.string.perm_location
            }
            out += Banner("perm:${group.kind}", icon, getString(text), getString(R.string.home_banner_grant)) {
                perms.request(*group.request.toTypedArray())
            }
        }
        if (listening && app.registry.switchable().any { it.enabled && it.blockedReason() == "open_app_once" }) {
            out += Banner("open_once", icon, getString(R.string.home_banner_open_once), getString(R.string.home_banner_fix_now)) {
                runCatching { BridgeService.start(ctx) }
            }
        }
        if (listening && UiActions.batteryOptimised(ctx)) {
            out += Banner("battery", icon, getString(R.string.home_banner_battery), getString(R.string.home_banner_fix)) {
                UiActions.tryStart(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
        emailBanner()?.let { out += it }
        return out
    }

    /** The email banner the verification gate asks for, if any. */
    private fun emailBanner(): Banner? {
        val gate = runCatching { app.alerts.gate() }.getOrNull() ?: return null
        val pending = gate.hasEmail && gate.state == Alerts.STATE_PENDING
        val ask = { EmailPrompt.ask(this) { requestRender() } }
        // Whole hours left of the grace period, rounded up.
        val hours = ((gate.remainingMs + HOUR_MS - 1) / HOUR_MS).toInt()
        return when {
            gate.status == EmailGate.Status.VERIFIED -> null
            gate.status == EmailGate.Status.REQUIRED && pending -> Banner("email", R.drawable.ic_notif,
                getString(R.string.email_banner_required_pending), getString(R.string.email_banner_resend_action), ask)
            gate.status == EmailGate.Status.REQUIRED -> Banner("email", R.drawable.ic_notif,
                getString(R.string.email_banner_required), getString(R.string.email_banner_add_action), ask)
            pending -> Banner("email", R.drawable.ic_notif,
                resources.getQuantityString(R.plurals.email_banner_pending, hours, hours), getString(R.string.email_banner_resend_action), ask)
            gate.showReminder -> Banner("email", R.drawable.ic_notif,
                resources.getQuantityString(R.plurals.email_banner_add, hours, hours), getString(R.string.email_banner_add_action), ask)
            else -> null
        }
    }

    companion object {
        private const val VERIFY_EVERY_MS = 30_000L
        private const val HOUR_MS = 60 * 60 * 1000L
        /** Banners the owner dismissed in this process. */
        private val dismissed = HashSet<String>()
    }
}
