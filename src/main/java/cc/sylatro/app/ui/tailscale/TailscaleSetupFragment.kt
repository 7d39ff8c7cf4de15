package cc.sylatro.app.ui.tailscale

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.adb.AdbGrants
import cc.sylatro.app.core.TailscaleHelp
import cc.sylatro.app.databinding.AccessRowBinding
import cc.sylatro.app.databinding.FragmentTailscaleSetupBinding
import cc.sylatro.app.platform.TailscaleStatus
import cc.sylatro.app.relay.RelayActivity
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.home.UiActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checklist for getting this phone onto a Tailscale tailnet (install · connect · keep on · battery),
 * plus a prompt to share with another computer that should reach the phone over the tailnet.
 */
class TailscaleSetupFragment : Fragment() {

    private var _binding: FragmentTailscaleSetupBinding? = null
    private val binding get() = _binding!!

    /** Signature of the last rendered state; refresh() skips rendering while it is unchanged. */
    private var lastSig: List<Any?>? = null

    /** Addresses the listener is bound to, or the device's Tailscale addresses when it is bound to none. */
    private fun addresses(): List<String> =
        app.listener.value.boundTo.ifEmpty { BridgeService.tailscaleAddresses() }
    private val app: BridgeApp get() = requireActivity().application as BridgeApp
    private var working = false // the adb grant is running
    private var connectJob: Job? = null // in-flight poll after asking Tailscale to connect

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTailscaleSetupBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar) { v, i ->
            v.updatePadding(top = i.getInsets(WindowInsetsCompat.Type.statusBars()).top); i
        }
        ViewCompat.setOnApplyWindowInsetsListener(binding.scroll) { v, i ->
            v.updatePadding(bottom = i.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom); i
        }
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.openRelay.setOnClickListener { startActivity(Intent(requireContext(), RelayActivity::class.java)) }
        binding.sharePrompt.setOnClickListener { share(getString(R.string.ts_share_subject), computerPrompt()) }
        binding.copyPrompt.setOnClickListener {
            val cm = requireContext().getSystemService(ClipboardManager::class.java)
            cm?.setPrimaryClip(ClipData.newPlainText(getString(R.string.ts_share_subject), computerPrompt()))
            Toast.makeText(requireContext(), R.string.ts_prompt_copied, Toast.LENGTH_SHORT).show()
        }
        binding.shareLink.setOnClickListener { share(getString(R.string.ts_share_subject), getString(R.string.ts_share_link_text)) }

        // re-check once a second while started; refresh() only re-renders when the signature changes
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { refresh(); delay(1000) }
            }
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _binding = null; lastSig = null }

    /** The phone's MagicDNS name if known, else its first address that isn't IPv6. */
    private fun phoneHost(): String? =
        app.listener.value.magicDns?.trimEnd(*charArrayOf()) ?: addresses().firstOrNull { ':' !in it }

    /** The copy-paste prompt for another computer, naming this phone's host, port and tailnet. */
    private fun computerPrompt(): String =
        TailscaleHelp.computerPrompt(
            phoneHost(), app.listener.value.port.takeIf { it > 0 } ?: app.settings.port,
            TailscaleHelp.tailnetName(app.listener.value.magicDns)
        )

    /** True once adb is paired — picks the "grant with adb" step over the manual keep-on/battery steps. */
    private fun adbReady(): Boolean = app.adb.paired

    private fun refresh() {
        val b = _binding ?: return
        val ctx = requireContext()
        val installed = TailscaleStatus.installed(ctx)
        val addrs = addresses()
        val onTailnet = addrs.isNotEmpty()
        val alwaysOn = TailscaleStatus.alwaysOn(ctx)
        val battOk = TailscaleStatus.batteryExempt(ctx)
        val magicDns = app.listener.value.magicDns
        val sig = listOf(installed, addrs, alwaysOn, battOk, magicDns, adbReady(), working, connectJob?.isActive)
        if (sig == lastSig) return
        lastSig = sig
        if (onTailnet && connectJob != null) { connectJob?.cancel(); connectJob = null; b.state.visibility = View.GONE }
        val tailnet = TailscaleHelp.tailnetName(magicDns)
        val connectHow = when {
            onTailnet && magicDns != null && tailnet != null ->
                getString(R.string.ts_step_connect_done, magicDns.trimEnd(*charArrayOf()).substringBefore('.'), tailnet)
            onTailnet -> getString(R.string.ts_step_connect_done_ip, addrs.first())
            else -> getString(R.string.ts_step_connect_how)
        }
        val steps = mutableListOf<Step>()
        steps.add(
            Step(
                getString(R.string.ts_step_install), getString(R.string.ts_step_install_how),
                installed, getString(R.string.ts_step_install_button),
            ) { UiActions.openTailscale(ctx) },
        )
        steps.add(
            Step(
                getString(R.string.ts_step_connect), connectHow,
                if (!installed) false else onTailnet,
                when {
                    !installed -> null
                    connectJob?.isActive == true -> getString(R.string.ts_step_open)
                    else -> getString(R.string.ts_step_turn_on)
                },
            ) {
                if (connectJob?.isActive == true) UiActions.openTailscale(ctx) else turnOn()
            },
        )
        // keep-on/battery steps show no status until Tailscale is installed
        if (adbReady()) {
            val keptOn = installed && TailscaleStatus.keptOn(ctx)
            steps.add(
                Step(
                    getString(R.string.ts_step_keep), getString(R.string.ts_step_keep_how_adb),
                    if (installed) keptOn else null,
                    if (installed && !working) getString(R.string.ts_step_keep_adb_button) else null,
                ) { keepOnWithAdb() },
            )
        } else {
            // manual path (no adb): deep-links into the system settings
            steps.add(
                Step(
                    getString(R.string.ts_step_keep), getString(R.string.ts_step_keep_how),
                    if (installed) alwaysOn else null,
                    if (installed) getString(R.string.ts_step_keep_vpn_button) else null,
                ) { open(Intent("android.settings.VPN_SETTINGS")) },
            )
            steps.add(
                Step(
                    getString(R.string.ts_step_battery), getString(R.string.ts_step_battery_how),
                    if (installed) battOk else null,
                    if (installed) getString(R.string.ts_step_battery_button) else null,
                ) { openTailscaleBattery() },
            )
        }
        fill(b.steps, steps)
        b.computerText.text = tailnet?.let { getString(R.string.ts_computer_text_net, it) } ?: getString(R.string.ts_computer_text)
    }

    /** Asks Tailscale to connect, then polls once a second, for up to 20 seconds, for a Tailscale address. */
    private fun turnOn() {
        val ctx = requireContext()
        TailscaleStatus.connect(ctx)
        _binding?.state?.let { it.visibility = View.VISIBLE; it.setText(R.string.ts_connecting) }
        connectJob?.cancel()
        connectJob = viewLifecycleOwner.lifecycleScope.launch {
            repeat(20) {
                delay(1000)
                if (addresses().isNotEmpty()) { lastSig = null; refresh(); return@launch }
            }
            // never leave "Connecting…" shown after the wait runs out
            _binding?.state?.setText(R.string.ts_connect_failed)
            lastSig = null; refresh()
        }
        lastSig = null; refresh() // render the poll state right away
    }

    /** Grants Tailscale's keep-on settings over adb and shows the result. */
    private fun keepOnWithAdb() {
        working = true; lastSig = null; refresh()
        _binding?.state?.let { it.visibility = View.VISIBLE; it.setText(R.string.ts_keep_working) }
        viewLifecycleOwner.lifecycleScope.launch {
            val msg = try {
                val out = withContext(Dispatchers.IO) { AdbGrants.grantAll(app, setOf("tailscale")) }
                val matchCount = out.count { it.startsWith("") }
                getString(R.string.ts_keep_result, matchCount, out.size)
            } catch (e: Throwable) {
                getString(R.string.ts_keep_failed, e.message ?: "")
            }
            working = false
            _binding?.state?.let { it.visibility = View.VISIBLE; it.text = msg }
            lastSig = null; refresh()
        }
    }

    private fun share(subject: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
        // a missing share target must not crash the tap handler
        runCatching { startActivity(Intent.createChooser(send, subject)) }
    }

    /** Tailscale's battery usage screen, falling back to its app info screen. */
    private fun openTailscaleBattery() {
        val uri = Uri.parse("package:com.tailscale.ipn")
        val batteryList = Intent("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", uri)
        runCatching { startActivity(batteryList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure {
            open(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))
        }
    }

    /** Opens a settings screen; a device that can't handle it gets a toast instead of a crash. */
    private fun open(i: Intent) {
        runCatching { startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { Toast.makeText(requireContext(), "Settings didn't open", Toast.LENGTH_SHORT).show() }
    }

    private fun fill(parent: LinearLayout, steps: List<Step>) {
        parent.removeAllViews()
        val ctx = parent.context
        for (step in steps) {
            val row = AccessRowBinding.inflate(layoutInflater, parent, false)
            row.title.text = step.title
            row.unlocks.text = step.how
            // Status pill: Done / Not done; null = no pill.
            row.status.visibility = if (step.done != null) View.VISIBLE else View.GONE
            row.status.setText(if (step.done == true) R.string.ts_done else R.string.ts_not_done)
            val (container, content) = if (step.done == true) {
                R.attr.colorSuccessContainer to R.attr.colorOnSuccessContainer
            } else {
                com.google.android.material.R.attr.colorSurfaceContainerHigh to
                    com.google.android.material.R.attr.colorOnSurfaceVariant
            }
            row.status.backgroundTintList = ColorStateList.valueOf(themeColor(ctx, container))
            row.status.setTextColor(themeColor(ctx, content))
            // checkmark leading the pill when done, tinted like the pill's text
            if (step.done == true) {
                ContextCompat.getDrawable(ctx, R.drawable.ic_check)?.mutate()?.let { check ->
                    check.setBounds(0, 0, ctx.dp(14), ctx.dp(14))
                    check.setTint(themeColor(ctx, content))
                    row.status.setCompoundDrawablesRelative(check, null, null, null)
                }
            }
            // action button only for steps that have one and aren't done
            row.action.visibility = if (step.button != null && step.done != true) View.VISIBLE else View.GONE
            row.action.text = step.button
            row.action.setOnClickListener { step.action() }
            parent.addView(row.root)
        }
    }

    private class Step(val title: String, val how: String, val done: Boolean?, val button: String?, val action: () -> Unit)
}
