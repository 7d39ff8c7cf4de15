/*
 * Guides the user through giving the app ADB access: wireless pairing on the phone, a USB-cable
 * path through a laptop, per-grant rows and the switch that lets agents use ADB. refresh() reads
 * live system and app state, packs it into a signature, and rebuilds the three step lists through
 * fill() only when that signature changes. While the view is at least STARTED, refresh() runs
 * every second and on each pairing-state emission. grant() sets the shared granting flag, runs the
 * grants in a coroutine and refreshes again when they finish. Async code reads binding through
 * null checks because onDestroyView clears it.
 */
package cc.sylatro.app.ui.adb

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.adb.AdbClient
import cc.sylatro.app.adb.AdbGrants
import cc.sylatro.app.adb.AdbPairing
import cc.sylatro.app.adb.UsbSetup
import cc.sylatro.app.databinding.AccessRowBinding
import cc.sylatro.app.databinding.FragmentAdbSetupBinding
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Setup screen for ADB access: wireless pairing, the USB path and the grants.
 */
class AdbSetupFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView; b throws if used outside that window, so
     * callbacks that may outlive the view use binding? instead.
     */
    private var binding: FragmentAdbSetupBinding? = null
    private val b get() = binding!!
    /**
     * Requires the fragment to be attached to an activity, otherwise requireActivity throws.
     */
    private val app get() = requireActivity().application as BridgeApp

    /** The last state drawn. The rows are rebuilt only when it changes. */
    private var lastSig: List<Any?>? = null

    /** True while a grant is running. */
    private var granting = false

    /**
     * Registered as a field initializer so the launcher exists before the fragment reaches
     * STARTED, which the Activity Result API requires.
     */
    private val notifRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // Start pairing either way; without notifications the code is typed here.
        if (!granted) Toast.makeText(
            requireContext(),
            "Without notifications, open Sylatro in split screen and type the code here.",
            Toast.LENGTH_LONG,
        ).show()
        // Runs whether or not the permission was granted, so a refusal only adds the toast.
        pair()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        binding = FragmentAdbSetupBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pads the toolbar top by the status bar height and returns the insets unconsumed, so
        // other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(b.toolbar) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            insets
        }
        // Pads the scroll view bottom by the navigation bar height so the last rows stay
        // reachable.
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        b.intro.text = INTRO

        // Starts pairing and submits the typed code in one tap; empty or null text is sent as an
        // empty string.
        b.useCode.setOnClickListener {
            AdbPairing.start(requireContext())
            AdbPairing.submit(requireContext(), b.code.text?.toString().orEmpty())
        }
        // Null is passed as the key filter here, while each grant row passes a set holding only
        // its own key.
        b.grantAll.setOnClickListener { grant(null) }

        // The prompt is rebuilt on every tap, so it reflects the current grant commands.
        b.sharePrompt.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Sylatro setup prompt for your laptop agent")
                .putExtra(Intent.EXTRA_TEXT, usbPrompt())
            // Any failure to show the chooser is swallowed silently.
            runCatching { startActivity(Intent.createChooser(send, "Send the prompt to your laptop")) }
        }
        b.copyPrompt.setOnClickListener {
            requireContext().getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Sylatro setup prompt", usbPrompt()))
            Toast.makeText(requireContext(), "Prompt copied", Toast.LENGTH_SHORT).show()
        }

        // Writes and logs only when the new value differs from the stored setting, so the
        // programmatic sync at the end of refresh() does not write or log a second time.
        b.agentsSwitch.setOnCheckedChangeListener { _, on ->
            if (on != app.settings.isOn("adb")) {
                app.settings.setOn("adb", on)
                app.log.system("audit", "setting", "ADB control for agents switched ${if (on) "on" else "off"}")
            }
        }

        // The refreshed signature then shows the new paired state.
        b.forget.setOnClickListener { app.adb.forget(); refresh() }

        b.revokeSuper.setOnClickListener {
            RevokeSuperPowersDialog.show(this) {
                // Clearing lastSig makes the next comparison fail, forcing a full redraw even if
                // the checked state has not visibly changed.
                lastSig = null
                refresh()
            }
        }

        // repeatOnLifecycle cancels the inner block when the view drops below STARTED and restarts
        // it on return, so polling and collection stop while the screen is hidden.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The collector runs in its own child coroutine so it works alongside the
                // one-second polling loop below.
                launch {
                    // Show the pairing state as it changes.
                    AdbPairing.state.collect { s ->
                        binding?.pairState?.apply { isVisible = s != null; text = s }
                        refresh()
                    }
                }
                while (true) { refresh(); delay(1_000) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Reset so the first refresh() of a new view always draws into its empty layouts, even if
        // the system state is unchanged.
        lastSig = null
    }

    /**
     * Start from what Android says, not from what we remember. The rows are
     * rebuilt only when the state read from the system has changed.
     */
    private fun refresh() {
        // Returns quietly when the view is gone, for example from a late pairing emission or grant
        // completion.
        val b = binding ?: return
        val ctx = requireContext()
        val devOn = AdbClient.developerOptions(ctx)
        val wifiDbg = AdbClient.wirelessDebugging(ctx)
        val adbPaired = app.adb.paired
        // One Boolean? per grant, in the same order as AdbGrants.all; the grant rows below index
        // into it by position.
        val granted = AdbGrants.all.map { it.check(ctx) }
        val grantedOn = granted.map { it == true }

        // Wi-Fi, USB debugging, the granting flag and the agents setting are included so any of
        // them changing causes a redraw. Grant results become strings, with null kept as null. For
        // example, turning the agents switch on changes one element, and the lists are rebuilt.
        val sig = listOf(
            devOn, wifiDbg, onWifi(ctx), AdbClient.usbDebugging(ctx), adbPaired, granting,
            app.settings.isOn("adb"),
        ) + granted.map { it?.toString() }
        // List equality compares element by element, so an unchanged state skips all view
        // inflation.
        if (sig == lastSig) return
        lastSig = sig

        // Step 2 has three forms: on Android before R it is a fixed note with no status or button.
        // Otherwise, if wireless debugging is off and no Wi-Fi network is seen, it offers Wi-Fi
        // settings. In every other case it links to wireless debugging. Step 3 pairs directly when
        // notifications are permitted; otherwise it requests the permission, whose callback then
        // pairs.
        fill(
            b.steps,
            listOf(
                Step(
                    "1. Developer options",
                    "Settings → About phone (Samsung: Software information) → tap Build number 7 times.",
                    devOn,
                    if (devOn) "Settings" else "About device",
                    showWhenDone = true,
                ) {
                    // When developer options are off, the button opens the device info page where
                    // the build number is tapped instead.
                    open(Intent(if (devOn) Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS else Settings.ACTION_DEVICE_INFO_SETTINGS))
                },
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // There is no ADB-over-Wi-Fi on this Android, so step 2 is
                    // not something the user could ever complete. Show it as the
                    // fact it is instead of another checkbox to tick.
                    Step(
                        "2. Wireless debugging",
                        "Android 10 doesn't have Wireless debugging. Use a laptop and a USB cable instead (below).",
                        done = null,
                        button = null,
                    ) {}
                } else if (!wifiDbg && !onWifi(ctx)) Step(
                    "2. Wireless debugging",
                    "Connect the phone to Wi-Fi first: Android only turns on Wireless debugging on Wi-Fi. Then Developer options → Wireless debugging → on.",
                    done = false,
                    button = "Wi-Fi",
                ) {
                    // Reached only on R or later, with wireless debugging off and onWifi() false.
                    open(Intent(Settings.ACTION_WIFI_SETTINGS))
                } else Step(
                    "2. Wireless debugging",
                    "Developer options → Wireless debugging → on. The phone must be on Wi-Fi.",
                    done = wifiDbg,
                    button = "Settings",
                    showWhenDone = true,
                ) {
                    openWirelessDebugging()
                },
                Step(
                    "3. Pair Sylatro",
                    "Tap Pair. In Wireless debugging tap Pair device with pairing code, then pull down Sylatro's notification, open it with its arrow and tap Enter code.",
                    adbPaired,
                    "Pair",
                ) { if (cc.sylatro.app.capability.granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) pair() else notifRequest.launch(Manifest.permission.POST_NOTIFICATIONS) },
            ),
        )

        // The laptop path, over a USB cable.
        val usbOn = AdbClient.usbDebugging(ctx)
        // Only indices 1 and 2 of UsbSetup.steps get live status and buttons, tied to developer
        // options and USB debugging. Index 0 and every index from 3 up fall to the last branch.
        fill(b.usbSteps, UsbSetup.steps.mapIndexed { i, s ->
            when (i) {
                1 -> Step(s.title, s.how, devOn, "Open") {
                    open(Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
                }
                2 -> Step(s.title, s.how, usbOn, "Open") {
                    open(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                }
                // Steps the phone can neither check nor do.
                else -> Step(s.title, s.how, null, null) {}
            }
        })

        // The manual code entry row is shown only until pairing succeeds.
        b.codeRow.isVisible = !adbPaired
        // Disabled while a grant runs, so two grant coroutines cannot overlap from this button.
        b.grantAll.isEnabled = adbPaired && !granting
        b.forget.isVisible = adbPaired

        // A row gets a Grant button only when paired, when no grant is running and when that grant
        // has commands to run.
        fill(
            b.grants,
            AdbGrants.all.mapIndexed { i, g ->
                Step(
                    g.title,
                    g.unlocks,
                    granted[i],
                    "Grant".takeIf { adbPaired && !granting && g.commands(ctx).isNotEmpty() },
                ) { grant(setOf(g.key)) }
            },
        )

        // Do not fight the user's own toggle when this refresh was triggered
        // by something else.
        if (b.agentsSwitch.isChecked != app.settings.isOn("adb"))
            // Setting the switch here fires the listener, which sees an equal value and does
            // nothing.
            b.agentsSwitch.isChecked = app.settings.isOn("adb")
    }

    /** Honest about where the phone is, because Wireless Debugging needs Wi-Fi. */
    private fun onWifi(ctx: Context) = runCatching {
        // Counts any network with Wi-Fi transport. If the lookup throws, the result defaults to
        // true, which selects the ordinary wireless debugging form of step 2.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }.getOrDefault(true)

    /**
     * Builds the prompt from the package name and the commands of every grant, flattened in
     * AdbGrants order.
     */
    private fun usbPrompt() = UsbSetup.prompt(app.packageName, AdbGrants.all.flatMap { it.commands(app) })

    /** One row of the setup card. */
    private class Step(
        val title: String,
        val how: String,
        /** true and false are evidence. null is "Sylatro cannot see this". */
        val done: Boolean?,
        /** What to press. null means there is nothing for the user to press. */
        val button: String?,
        /** Usually a done step gets no button. */
        val showWhenDone: Boolean = false,
        val action: () -> Unit,
    )

    /**
     * Clears and re-inflates every row on each call, which is why refresh() skips it when the
     * signature is unchanged. Each click listener captures its own step.
     */
    private fun fill(parent: LinearLayout, steps: List<Step>) {
        parent.removeAllViews()
        val ctx = parent.context
        steps.forEach { s ->
            val row = AccessRowBinding.inflate(layoutInflater, parent, false)
            row.title.text = s.title
            row.unlocks.text = s.how

            // A null done hides the status chip entirely; false shows the off text.
            row.status.isVisible = s.done != null
            row.status.setText(if (s.done == true) R.string.access_status_on else R.string.access_status_off)
            // Only true gets the success colours; false uses the neutral surface colours.
            val (bg, fg) = if (s.done == true)
                R.attr.colorSuccessContainer to R.attr.colorOnSuccessContainer
            else
                com.google.android.material.R.attr.colorSurfaceContainerHigh to com.google.android.material.R.attr.colorOnSurfaceVariant
            row.status.backgroundTintList = ColorStateList.valueOf(ctx.themeColor(bg))
            row.status.setTextColor(ctx.themeColor(fg))
            // The drawable is mutated before tinting so the tint does not leak into other uses of
            // the same resource. Explicit 14dp bounds are set because setCompoundDrawablesRelative
            // uses the drawable's own bounds.
            if (s.done == true) {
                // A check mark next to the colour for finished steps.
                ContextCompat.getDrawable(ctx, R.drawable.ic_check)
                    ?.mutate()?.apply {
                        setBounds(0, 0, ctx.dp(14), ctx.dp(14))
                        setTint(ctx.themeColor(fg))
                    }?.let { row.status.setCompoundDrawablesRelative(it, null, null, null) }
            }

            // Example: a finished step 1 has showWhenDone set, so its button stays; a finished
            // grant row does not, so its Grant button hides.
            row.action.isVisible = s.button != null && !(s.done == true && !s.showWhenDone)
            row.action.text = s.button
            row.action.setOnClickListener { s.action() }
            parent.addView(row.root)
        }
    }

    private fun grant(only: Set<String>?) {
        // Set before refresh() so the signature changes and the grant buttons render disabled
        // right away.
        granting = true
        refresh()
        b.grantOutput.isVisible = true
        b.grantOutput.text = "Working…"
        viewLifecycleOwner.lifecycleScope.launch {
            // Tell the user which step is running.
            val out = runCatching {
                // Each progress label is posted to the main thread and written through binding?,
                // so it is dropped if the view is gone.
                AdbGrants.grantAll(app, only) {
                    launch(Dispatchers.Main) { binding?.grantOutput?.text = "Working: $it…" }
                }
            }
                .getOrElse { listOf("Couldn't reach ADB: ${it.message}") }
            // Cleared before the final refresh so the signature changes again and the buttons come
            // back.
            granting = false
            binding?.grantOutput?.text = out.joinToString("\n")
            withContext(Dispatchers.Main) { refresh() }
        }
    }

    /**
     * Any launch failure shows a toast instead of crashing.
     */
    private fun open(i: Intent) {
        runCatching { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Toast.makeText(requireContext(), "Settings didn't open", Toast.LENGTH_SHORT).show() }
    }

    /**
     * The callback checks isAdded because it may run after the fragment has left its activity,
     * when startActivity would throw.
     */
    private fun pair() = AdbPairing.connectOrPair(requireContext()) {
        if (isAdded) openWirelessDebugging()
    }

    /** Opens the Wireless debugging page directly, else Developer options. */
    private fun openWirelessDebugging() {
        // Targets the Settings wireless debugging activity by explicit component; where that class
        // is missing, startActivity throws and the fallback runs.
        val i = Intent()
            .setComponent(ComponentName("com.android.settings", "com.android.settings.Settings\$WirelessDebuggingActivity"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivity(i) }
            .onFailure {
                // The fallback opens developer options with an extra naming the wireless debugging
                // toggle.
                open(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                    .putExtra(":settings:fragment_args_key", "toggle_adb_wireless"))
            }
    }

    /**
     * INTRO is fixed text shown once in the intro view when the view is created.
     */
    companion object {
        private const val INTRO =
            "Sylatro can use ADB on this phone by itself, with no computer. " +
            "Agents can then tap, type, open apps and change settings for you. " +
            "Each step below shows when it's done.\n\n" +
            "Already set up ADB? Tap Give Sylatro full access below, then enable " +
            "Max Agentic Control in More → Settings to finish the feature " +
            "switches and any remaining Android prompts. Only do this for an " +
            "agent you trust: it can read notifications, see and control the " +
            "screen, and use the camera and microphone. If Android still says " +
            "Restricted setting, open Sylatro’s App info, tap ⋮ → Allow " +
            "restricted settings, confirm on the device, then return and retry " +
            "the blocked access. You can skip access you don’t want. Revoke " +
            "Super Powers below removes special ADB access. Camera and " +
            "microphone permissions remain until you remove them in App info."
    }
}
