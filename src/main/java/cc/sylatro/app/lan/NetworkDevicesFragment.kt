package cc.sylatro.app.lan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The owner's "Devices on this network" screen: what the phone saw announced on its direct LAN, grouped by
 * category, with a rescan; a camera-like device can be handed to the cameras screen (argument `discoveredHost`).
 */
class NetworkDevicesFragment : Fragment() {

    private val app: BridgeApp get() = requireActivity().application as BridgeApp
    private val prefs get() = requireContext().getSharedPreferences("network_devices", Context.MODE_PRIVATE)
    private lateinit var content: LinearLayout
    private var scan: Job? = null
    /** The last scan's outcome; none before the first scan. */
    private var status: Int? = null
    private var devices: List<NetworkDevices.Device> = emptyList()
    /** Categories the owner opened or closed, over their default. */
    private val expanded = mutableMapOf<NetworkDevicePresentation.Category, Boolean>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
        }
        val scroll = ScrollView(requireContext()).apply { addView(content) }
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, v.paddingBottom)
            insets
        }
        // What this network showed before, without a scan.
        devices = runCatching { HostLan(app).let { DiscoveryHistory(app).read(it.historyScope(app)) } }
            .getOrElse { status = R.string.network_unavailable; emptyList() }
        render()
        return scroll
    }

    override fun onDestroyView() {
        scan?.cancel()
        super.onDestroyView()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun text(s: String, size: Float = 15f, parent: LinearLayout = content): TextView =
        TextView(requireContext()).apply {
            text = s
            textSize = size
            setPadding(0, dp(6), 0, dp(6))
            parent.addView(this)
        }

    private fun button(s: String, parent: LinearLayout = content, borderless: Boolean = false, click: () -> Unit) =
        (if (borderless) MaterialButton(requireContext(), null, com.google.android.material.R.attr.borderlessButtonStyle)
        else MaterialButton(requireContext())).apply {
            text = s
            setOnClickListener { click() }
            parent.addView(this)
        }

    /** Asks once before the first scan; the owner's yes is remembered. */
    private fun find() {
        if (prefs.getBoolean("consented", false)) return start()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.network_consent_title)
            .setMessage(R.string.network_consent)
            .setPositiveButton(R.string.network_allow) { _, _ ->
                prefs.edit().putBoolean("consented", true).apply()
                start()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** One discovery run on the direct LAN; what it saw updates this network's history. */
    private fun start() {
        if (scan?.isActive == true) return
        status = R.string.network_scanning
        render()
        scan = viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val lan = HostLan(app)
                    val discovery = LanDiscovery(app, lan) {}
                    val report = discovery.run(emptyList())
                    val observed = NetworkDevices.devices(report.getJSONArray("observations"))
                    DiscoveryHistory(app).update(lan.historyScope(app), observed, discovery.reliable)
                }
            }
            result.onSuccess { devices = it; status = R.string.network_ready }
                .onFailure { if (it is CancellationException) throw it; status = R.string.network_unavailable }
            if (view != null) render()
        }
    }

    private fun stop() {
        scan?.cancel()
        scan = null
        status = R.string.network_stopped
        render()
    }

    /** Rebuilds the screen from [devices] and [status]. */
    private fun render() {
        content.removeAllViews()
        text(getString(R.string.network_hero_title), 25f).also { ViewCompat.setAccessibilityHeading(it, true) }
        text(getString(R.string.network_explanation))
        val scanning = scan?.isActive == true
        status?.let { text(getString(it)) }
        if (scanning) button(getString(R.string.network_stop)) { stop() }
        else button(getString(R.string.network_find)) { find() }
        button(getString(R.string.network_coverage), borderless = true) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.network_coverage)
                .setMessage(DiscoveryCatalog.summary())
                .setPositiveButton(R.string.network_close_coverage, null)
                .show()
        }
        if (devices.isEmpty()) {
            text(getString(R.string.network_empty))
        } else {
            text(getString(R.string.network_count_summary, devices.size, devices.count { it.connected }))
            devices.count { !it.connected }.takeIf { it > 0 }?.let { text(getString(R.string.network_count_unconnected, it), 13f) }
            val groups = NetworkDevicePresentation.groups(devices)
            val row = LinearLayout(requireContext()).apply { gravity = Gravity.END }
            content.addView(row)
            button(getString(R.string.network_expand_all), row, borderless = true) {
                groups.forEach { expanded[it.category] = true }; render()
            }
            button(getString(R.string.network_collapse_all), row, borderless = true) {
                groups.forEach { expanded[it.category] = false }; render()
            }
            groups.forEach { group(it) }
            text(getString(R.string.network_partial), 13f)
        }
        text(getString(R.string.network_other_discovery), 17f)
        text(getString(R.string.network_other_discovery_details), 13f)
    }

    /** A category header that opens and closes, and its devices when open. */
    private fun group(group: NetworkDevicePresentation.Group) {
        val open = expanded[group.category] ?: group.category.expandedByDefault
        val ctx = requireContext()
        text(getString(R.string.network_category_count, group.category.title, group.devices.size), 17f).apply {
            setTextColor(ContextCompat.getColor(ctx, R.color.network_category_text))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                ContextCompat.getColor(ctx, R.color.network_category_start),
                ContextCompat.getColor(ctx, R.color.network_category_end),
            )).apply { cornerRadius = dp(8).toFloat() }
            setPadding(dp(12), dp(10), dp(12), dp(10))
            ViewCompat.setStateDescription(this, getString(if (open) R.string.network_expanded else R.string.network_collapsed))
            setOnClickListener { expanded[group.category] = !open; render() }
        }
        if (open) group.devices.forEach { device(it) }
    }

    private fun device(device: NetworkDevices.Device) {
        val info = NetworkDevicePresentation.describe(device)
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(8), dp(8), dp(12))
        }
        content.addView(card)
        text(info.title, 16f, card)
        text(getString(R.string.network_suggested_type, info.kind.label), 13f, card)
        val model = DeviceModelNames.label(info.model)
        if (model.isNotBlank()) text(model, 13f, card)
        if (info.identifier.isNotBlank()) text("${getString(R.string.network_identifier)}: ${info.identifier}", 13f, card)
        text(device.host, 13f, card)
        if (device.services.isNotEmpty()) card.addView(ServicePills(requireContext()).apply {
            device.services.map { NetworkDevices.serviceLabel(it) }.distinct().forEach { label ->
                addView(TextView(context).apply {
                    text = label
                    textSize = 12f
                    setPadding(dp(8), dp(3), dp(8), dp(3))
                    background = GradientDrawable().apply {
                        cornerRadius = dp(12).toFloat()
                        setStroke(dp(1), currentTextColor)
                    }
                })
            }
        })
        button(getString(R.string.network_copy_address), card, borderless = true) {
            requireContext().getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(info.title, device.host))
            Toast.makeText(requireContext(), device.host, Toast.LENGTH_SHORT).show()
        }
        if (device.cameraCandidate) {
            text(getString(R.string.network_camera_note), 13f, card)
            button(getString(R.string.network_camera_setup), card) {
                findNavController().navigate(R.id.cameras, bundleOf("discoveredHost" to device.host))
            }
        }
    }
}
