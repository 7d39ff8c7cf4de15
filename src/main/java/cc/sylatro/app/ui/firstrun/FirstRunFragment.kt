/*
 * Runs a four-page onboarding flow in a ViewPager2: an intro WebView, a capabilities list, a setup
 * page, and a finish page that records completion and navigates away. The setup page shows
 * Tailscale address state and notification readiness. Its binding is held in page2, so the address
 * polling loop, the permission result and onResume can rebind it later. Those binders return early
 * while it is null. Back steps to the previous page, or finishes the activity from the intro page.
 */
package cc.sylatro.app.ui.firstrun

import android.Manifest
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.capability.Perms
import cc.sylatro.app.capability.granted
import cc.sylatro.app.databinding.FirstrunCapRowBinding
import cc.sylatro.app.databinding.FirstrunPageBinding
import cc.sylatro.app.databinding.FragmentFirstRunBinding
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.home.UiActions
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FirstRunFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; b throws when this is null, so code that
     * can run late checks _b first.
     */
    private var _b: FragmentFirstRunBinding? = null
    private val b get() = _b!!
    private val app: BridgeApp get() = requireActivity().application as BridgeApp

    /**
     * Binding of the setup page's holder, assigned when that page is bound and cleared with the
     * view; bindTailscale and bindNotifications do nothing while it is null.
     */
    private var page2: FirstrunPageBinding? = null
    /**
     * An empty list means a poll completed and found no addresses, which is a different state from
     * pending.
     */
    private var tsAddresses: List<String>? = null   // null = poll pending
    /**
     * Set only by the permission result; it decides whether the allow button or the settings
     * recovery block is shown.
     */
    private var notifDenied = false

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is created.
     */
    private val notifRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notifDenied = !granted
        bindNotifications()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentFirstRunBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pad the root so its content stays clear of the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
            insets
        }
        b.pager.adapter = Pages()
        // One dot per page; the tabs are made non-clickable so the dots only indicate position.
        TabLayoutMediator(b.dots, b.pager) { tab, _ -> tab.view.isClickable = false }.attach()
        b.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (_b == null) return
                // On the last page (position 3 of 4) skip becomes invisible but keeps its space,
                // while next is removed from the layout.
                b.skip.isInvisible = position >= PAGES - 1
                b.next.isVisible = position < PAGES - 1
                // Announce the new page position to TalkBack.
                b.pager.announceForAccessibility(
                    getString(R.string.firstrun_page, position + 1, PAGES),
                )
            }
        })
        // Skip jumps straight to the finish page, passing over any pages in between.
        b.skip.setOnClickListener { b.pager.currentItem = FINISH_PAGE }
        // The clamp keeps the index at or below the finish page, 3.
        b.next.setOnClickListener { b.pager.currentItem = (b.pager.currentItem + 1).coerceAtMost(FINISH_PAGE) }
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Does nothing once the view binding is gone.
                    val pager = _b?.pager ?: return
                    if (pager.currentItem > 0) pager.currentItem = pager.currentItem - 1
                    else requireActivity().finish()
                }
            },
        )

        // Poll the Tailscale addresses every 3 s while the view is started.
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels this loop on stop and restarts it on start, so the first
            // poll after returning runs immediately.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    val found = withContext(Dispatchers.IO) { BridgeService.tailscaleAddresses() }
                    // Lists compare by content, so views are rebound only when the addresses
                    // change; the first result always differs from the pending null.
                    if (found != tsAddresses) {
                        tsAddresses = found
                        bindTailscale()
                    }
                    delay(3000)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        bindNotifications()   // reflect settings changes made in system settings
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared together with the root binding so later callbacks cannot write to views of a
        // destroyed hierarchy.
        page2 = null
        _b = null
    }

    private fun finish(addAgent: Boolean) {
        // The flag is set before any navigation, so both finish buttons mark first run as done.
        app.settings.firstRunDone = true
        val nav = findNavController()
        // With addAgent the add screen opens and first run is popped inclusively.
        if (addAgent) {
            // Pop the first run so back doesn't return to it.
            nav.navigate(R.id.addAgent, null, NavOptions.Builder()
                .setPopUpTo(R.id.firstRun, true).build())
        } else if (!nav.popBackStack(R.id.home, false)) {
            // popBackStack returns false when home is not on the back stack; home is then opened
            // fresh, with first run popped.
            nav.navigate(R.id.home, null, NavOptions.Builder()
                .setPopUpTo(R.id.firstRun, true).build())
        }
    }

    // --- page 2 bindings -------------------------------------------------------

    private fun bindTailscale() {
        val p = page2 ?: return
        val ctx = requireContext()
        val addrs = tsAddresses
        // Three states: null shows the spinner, non-empty shows the connected text, and empty
        // shows a warning with the open-Tailscale button.
        p.tsProgress.isVisible = addrs == null
        p.tsIcon.isVisible = addrs != null
        // "Open Tailscale" only earns its place when there is nothing to connect to.
        p.openTailscale.isVisible = addrs?.isEmpty() == true
        when {
            addrs == null -> p.tsText.text = getString(R.string.firstrun_ts_checking)
            addrs.isNotEmpty() -> {
                // An address containing ':' is skipped when another exists. With ["a:b", "c"] the
                // shown address is "c"; if every entry has a colon, the first entry is used.
                val shown = addrs.firstOrNull { ':' !in it } ?: addrs.first()
                val full = getString(R.string.firstrun_ts_connected, shown)
                // Set only the address in monospace.
                val idx = full.indexOf(shown)
                p.tsText.text = SpannableString(full).apply {
                    if (idx >= 0) setSpan(
                        TypefaceSpan("monospace"), idx, idx + shown.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                p.tsIcon.setImageResource(R.drawable.ic_check)
                p.tsIcon.setColorFilter(ctx.themeColor(R.attr.colorSuccess))
            }
            else -> {
                // The message differs depending on whether the Tailscale app is installed.
                val installed = UiActions.isTailscaleInstalled(ctx)
                p.tsText.text = getString(
                    if (installed) R.string.firstrun_ts_missing else R.string.home_banner_tailscale_missing,
                )
                p.openTailscale.text = getString(R.string.home_banner_setup_tailscale)
                p.tsIcon.setImageResource(R.drawable.ic_warning)
                p.tsIcon.setColorFilter(ctx.themeColor(com.google.android.material.R.attr.colorError))
            }
        }
    }

    private fun bindNotifications() {
        val p = page2 ?: return
        val ctx = context ?: return
        val notifGranted = granted(ctx, Manifest.permission.POST_NOTIFICATIONS)
        // Ready needs both the runtime permission and the app's own capture setting.
        val ready = notifGranted && app.captureNotificationsOn()
        // The three situations are exclusive: this button, this row, or the
        // recovery block — never two at once.
        p.allowNotif.isVisible = !ready && !notifDenied
        p.notifOn.isVisible = ready
        if (ready) {
            // Inline check at the start of the row, tinted with the success colour.
            val d = ContextCompat.getDrawable(ctx, R.drawable.ic_check)?.mutate()
            d?.setTint(ctx.themeColor(R.attr.colorSuccess))
            p.notifOn.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null)
        }

        // Only when not ready and denied does the card get a filled background, padding and
        // on-container text colour. In every other case it is transparent, unpadded and uses the
        // on-surface colour.
        p.notifSettings.isVisible = !ready && notifDenied
        p.notifCard.setCardBackgroundColor(
            if (!ready && notifDenied) ctx.themeColor(com.google.android.material.R.attr.colorSecondaryContainer)
            else android.graphics.Color.TRANSPARENT,
        )
        val pad = if (!ready && notifDenied) ctx.resources.getDimensionPixelSize(R.dimen.firstrun_banner_pad) else 0
        // The bottom padding is always zero.
        p.notifInner.setPadding(pad, pad, pad, 0)
        p.notifLine.setTextColor(
            ctx.themeColor(
                if (!ready && notifDenied) com.google.android.material.R.attr.colorOnSecondaryContainer
                else com.google.android.material.R.attr.colorOnSurface,
            ),
        )
    }

    // --- intro page --------------------------------------------------------------

    private fun showIntro(p: FirstrunPageBinding) {
        val web = p.introWeb
        // The tag stays on the WebView across rebinds, so the page is built and loaded only once
        // per view.
        if (web.tag == INTRO_LOADED) return
        val ctx = web.context
        // Match the theme surface while the page loads.
        web.setBackgroundColor(ctx.themeColor(com.google.android.material.R.attr.colorSurface))
        web.settings.javaScriptEnabled = false
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.isVerticalScrollBarEnabled = false

        // Night mode is read from the configuration's uiMode bits and fills the {{MODE}}
        // placeholder.
        val dark = (ctx.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        // Escape the strings before they enter the HTML template.
        val headline = TextUtils.htmlEncode(getString(R.string.firstrun_p1_headline))
            .replace("super-human", "<span class=\"accent\">super-human</span>")
        // Each idea is encoded on its own and wrapped in a list item between quote-mark spans.
        val ideas = resources.getStringArray(R.array.firstrun_ideas)
            .joinToString("") { "<li><span class=\"q\">“</span>${TextUtils.htmlEncode(it)}<span class=\"q\">”</span></li>" }

        // Each replace substitutes every occurrence of its placeholder. Colours come from
        // hexColor, so the page follows the current theme.
        val html = ctx.assets.open("firstrun/intro.html").bufferedReader().use { it.readText() }
            .replace("{{MODE}}", if (dark) "dark" else "light")
            .replace("{{BG}}", hexColor(ctx, com.google.android.material.R.attr.colorSurface))
            .replace("{{FG}}", hexColor(ctx, com.google.android.material.R.attr.colorOnSurface))
            .replace("{{MUTED}}", hexColor(ctx, com.google.android.material.R.attr.colorOnSurfaceVariant))
            .replace("{{PRIMARY}}", hexColor(ctx, com.google.android.material.R.attr.colorPrimary))
            .replace("{{CARD}}", hexColor(ctx, com.google.android.material.R.attr.colorSurfaceContainer))
            .replace("{{LINE}}", hexColor(ctx, com.google.android.material.R.attr.colorOutlineVariant))
            .replace("{{HEADLINE}}", headline)
            .replace("{{BODY}}", TextUtils.htmlEncode(getString(R.string.firstrun_p1_body)))
            .replace("{{IDEAS_HEADING}}", TextUtils.htmlEncode(getString(R.string.firstrun_ideas_heading)))
            .replace("{{IDEAS}}", ideas)

        // Loaded from file://…/firstrun/ so the page can reference local assets.
        web.loadDataWithBaseURL("file:///android_asset/firstrun/", html, "text/html", "utf-8", null)
        // Marked only after the load call.
        web.tag = INTRO_LOADED
    }

    /** A theme color as the CSS hex the WebView page paints with (no alpha). */
    private fun hexColor(ctx: Context, attr: Int): String =
        "#%06X".format(ctx.themeColor(attr) and 0xFFFFFF)

    // --- pages -----------------------------------------------------------------

    private inner class Pages : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = PAGES
        // Using the position as view type gives each page its own holder, so a holder's WebView
        // tag, cap rows or page2 role is never reused for another page.
        override fun getItemViewType(position: Int) = position
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(FirstrunPageBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun onBindViewHolder(h: Holder, position: Int) {
            val p = h.p
            // The intro page is the WebView; the other pages are built natively.
            p.introWeb.isVisible = position == INTRO
            p.nativePage.isVisible = position != INTRO
            // The intro page returns here, so TITLES[0] and BODIES[0] are never read.
            if (position == INTRO) { showIntro(p); return }
            p.title.setText(TITLES[position])
            p.capRows.isVisible = position == CAPS_PAGE
            // Rows are added only to an empty container, so rebinding the page does not duplicate
            // them.
            if (position == CAPS_PAGE && p.capRows.childCount == 0) {
                val inflater = LayoutInflater.from(p.root.context)
                CAPS.forEach { (icon, title, body) ->
                    FirstrunCapRowBinding.inflate(inflater, p.capRows, true).apply {
                        this.icon.setImageResource(icon)
                        capTitle.setText(title)
                        capBody.setText(body)
                    }
                }
            }
            val bodyRes = BODIES[position]
            // Zero means no body; the finish page has 0 and hides it.
            p.body.isVisible = bodyRes != 0
            if (bodyRes != 0) p.body.setText(bodyRes)
            p.root.contentDescription = null

            // Page 2: Tailscale + notifications.
            p.tsCard.isVisible = position == SETUP_PAGE
            p.notifBlock.isVisible = position == SETUP_PAGE
            p.finishBlock.isVisible = position == FINISH_PAGE
            if (position == SETUP_PAGE) {
                // Stored so the polling loop and permission callbacks can update this page after
                // binding.
                page2 = p
                p.openTailscale.setOnClickListener {
                    findNavController().navigate(R.id.tailscaleSetup)
                }
                p.allowNotif.setOnClickListener {
                    // When Perms.platform yields null for the permission, the app's notification
                    // settings open instead of a runtime request.
                    if (Perms.platform(Manifest.permission.POST_NOTIFICATIONS) == null) {
                        UiActions.openAppNotificationSettings(requireContext())
                    } else {
                        notifRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                p.notifSettings.setOnClickListener {
                    UiActions.openAppNotificationSettings(requireContext())
                }
                // Initial bind, using the current tsAddresses, which may still be pending.
                bindTailscale()
                bindNotifications()
            }
            if (position == FINISH_PAGE) {
                p.addFirst.setOnClickListener { finish(addAgent = true) }
                p.runDiagnostic.setOnClickListener { finish(addAgent = false) }
                p.privacy.setOnClickListener { UiActions.openPrivacyPolicy(requireContext()) }
            }
        }
    }

    private inner class Holder(val p: FirstrunPageBinding) : RecyclerView.ViewHolder(p.root)

    companion object {
        private const val INTRO_LOADED = "intro-loaded"
        /**
         * Page indices must match the order of TITLES and BODIES, and PAGES is their length.
         */
        private const val INTRO = 0
        private const val CAPS_PAGE = 1
        private const val SETUP_PAGE = 2
        private const val FINISH_PAGE = 3
        private const val PAGES = 4
        private val TITLES = intArrayOf(
            0,   // intro has no page title
            R.string.firstrun_caps_heading, R.string.firstrun_p2_title,
            R.string.firstrun_p3_title,
        )
        /**
         * One row per entry, in list order, as (icon, title, body).
         */
        private val CAPS = listOf(
            Triple(R.drawable.ic_camera, R.string.firstrun_cap_see_title, R.string.firstrun_cap_see_body),
            Triple(R.drawable.ic_mic, R.string.firstrun_cap_hear_title, R.string.firstrun_cap_hear_body),
            Triple(R.drawable.ic_search, R.string.firstrun_cap_identify_title, R.string.firstrun_cap_identify_body),
            Triple(R.drawable.ic_photo, R.string.firstrun_cap_files_title, R.string.firstrun_cap_files_body),
            Triple(R.drawable.ic_place, R.string.firstrun_cap_context_title, R.string.firstrun_cap_context_body),
            Triple(R.drawable.ic_nav_interactions, R.string.firstrun_cap_ask_title, R.string.firstrun_cap_ask_body),
        )
        private val BODIES = intArrayOf(
            0,   // intro has no extra paragraph
            R.string.firstrun_caps_body, R.string.firstrun_p2_body, 0,
        )
    }
}
