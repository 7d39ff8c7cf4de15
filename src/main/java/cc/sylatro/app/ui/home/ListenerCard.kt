package cc.sylatro.app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.core.Net
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.themeColor
import com.google.android.material.snackbar.Snackbar

/**
 * The listener's card on the home screen (layout `listener_card`): its state, the address agents
 * call, how long it has run, and the pause the owner controls. The companion holds the pause
 * itself, which the agents screen, the features screen and the tile share.
 */
class ListenerCard(parent: ViewGroup, private val onPause: (Boolean) -> Unit) {

    val root: View = LayoutInflater.from(parent.context).inflate(R.layout.listener_card, parent, false)
    private val beacon: BeaconDotView? = root.findViewById(R.id.heroIcon)
    private val state: TextView? = root.findViewById(R.id.title)
    private val detail: TextView? = root.findViewById(R.id.badge)
    private val address: TextView? = root.findViewById(R.id.heroInfo)
    private val tailscale: TextView? = root.findViewById(R.id.chipTailscale)
    private val uptime: TextView? = root.findViewById(R.id.chipUptime)
    private val pause: TextView? = root.findViewById(R.id.resume)
    private val copy: View? = root.findViewById(R.id.home_action_copy_address)
    /** Today's tally: requests, errors, photos, clips. */
    private val tally: List<TextView?> = listOf(R.id.chip1, R.id.chip2, R.id.chip3, R.id.chip4).map { root.findViewById<TextView>(it) }

    /** Paints the card from the app's listener state. */
    fun bind(app: BridgeApp) {
        val ctx = root.context
        val s = app.listener.value
        val paused = isPaused(app)
        val tailnetUp = s.boundTo.isNotEmpty() || BridgeService.tailscaleAddresses().isNotEmpty()
        val (text, color, pulse) = when {
            paused -> Triple(R.string.home_state_paused, themeColor(ctx, com.google.android.material.R.attr.colorOutline), false)
            s.bindError != null -> Triple(R.string.home_state_bind_error, themeColor(ctx, com.google.android.material.R.attr.colorError), false)
            s.capturing != null -> Triple(R.string.home_state_capturing, themeColor(ctx, com.google.android.material.R.attr.colorTertiary), true)
            s.listening -> Triple(R.string.home_state_listening, themeColor(ctx, com.google.android.material.R.attr.colorPrimary), true)
            !tailnetUp -> Triple(R.string.home_state_tailscale_down, themeColor(ctx, com.google.android.material.R.attr.colorError), false)
            else -> Triple(R.string.home_state_starting, themeColor(ctx, com.google.android.material.R.attr.colorOutline), false)
        }
        state?.setText(text)
        beacon?.set(color, pulse)
        detail?.isVisible = s.bindError != null || s.capturing != null
        detail?.text = s.bindError ?: s.capturing
        val host = s.boundTo.firstOrNull { !Net.isIpv6(it) } ?: s.boundTo.firstOrNull()
        address?.text = if (host != null && !paused) ctx.getString(R.string.home_address, s.magicDns ?: host, s.port)
            else ctx.getString(R.string.home_no_address)
        address?.contentDescription = ctx.getString(R.string.home_cd_address)
        // A tap copies the address (with its port) for pasting into an agent's setup.
        val copyAddress = View.OnClickListener { v ->
            if (host == null || paused) return@OnClickListener
            UiActions.copy(ctx, ctx.getString(R.string.home_copy_address), ctx.getString(R.string.home_address, s.magicDns ?: host, s.port))
            Snackbar.make(v, R.string.home_address_copied, Snackbar.LENGTH_SHORT).show()
        }
        address?.setOnClickListener(copyAddress)
        copy?.setOnClickListener(copyAddress)
        copy?.isVisible = host != null && !paused
        (copy as? TextView)?.setText(R.string.home_copy_address)
        tailscale?.setText(if (tailnetUp) R.string.home_chip_tailscale else R.string.home_chip_tailscale_off)
        tailscale?.contentDescription = ctx.getString(if (tailnetUp) R.string.home_cd_tailscale_on else R.string.home_cd_tailscale_off)
        pause?.setText(if (paused) R.string.home_resume else R.string.home_pause)
        pause?.setOnClickListener { onPause(!isPaused(app)) }
        bindUptime(app)
    }

    /** Today's tally in the card's chips: requests always, the others when not zero. */
    fun bindToday(requests: Int, errors: Int, photos: Int, clips: Int) {
        val res = root.resources
        val values = listOf(requests, errors, photos, clips)
        val plurals = listOf(R.plurals.home_requests, R.plurals.home_errors, R.plurals.home_photos, R.plurals.home_clips)
        for (i in tally.indices) {
            val chip = tally[i] ?: continue
            chip.text = res.getQuantityString(plurals[i], values[i], values[i])
            chip.isVisible = i == 0 || values[i] > 0
            chip.contentDescription = "${res.getString(R.string.home_today)}: ${chip.text}"
        }
    }

    /** The uptime chip alone, for the once-a-second refresh. */
    fun bindUptime(app: BridgeApp) {
        val s = app.listener.value
        uptime?.isVisible = s.listening && s.startedAt > 0
        if (s.listening && s.startedAt > 0) uptime?.text = Fmt.uptime(System.currentTimeMillis() - s.startedAt)
    }

    companion object {
        /** The listener is paused while the owner has it switched off. */
        fun isPaused(app: BridgeApp): Boolean = !app.settings.listenerEnabled

        /** Switches the listener off and stops the service. */
        fun pause(app: BridgeApp) {
            app.settings.listenerEnabled = false
            runCatching { BridgeService.pause(app) }
            app.log.system("audit", "setting", app.getString(R.string.settings_changed_listener, app.getString(R.string.home_off)))
        }

        /** Switches the listener on and starts the service. */
        fun resume(app: BridgeApp) {
            app.settings.listenerEnabled = true
            runCatching { BridgeService.start(app) }
            app.log.system("audit", "setting", app.getString(R.string.settings_changed_listener, app.getString(R.string.home_on)))
        }
    }
}
