package cc.sylatro.app.ui.addagent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.Pairing
import cc.sylatro.app.databinding.FragmentPairCodeBinding
import cc.sylatro.app.ui.common.SecretViews
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the code of the app's open pairing window, with a countdown until it
 * expires.
 *
 * FLAG_SECURE from the moment it opens: the code is a live credential for as
 * long as the window is open.
 */
class PairCodeFragment : Fragment() {

    // Survives config change.
    class PairViewModel : ViewModel() {
        var initialised = false
        var window: Pairing.Window? = null  // the window this screen is showing
    }

    private val vm: PairViewModel by viewModels()
    private val app get() = requireActivity().application as BridgeApp
    private var lastState: State? = null

    private var _b: FragmentPairCodeBinding? = null
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, s: Bundle?): View {
        _b = FragmentPairCodeBinding.inflate(inflater, container, false); return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Snapshot the window only on first creation, so a recreated view keeps showing the same
        // window and can notice when the app's open window has been replaced.
        if (!vm.initialised) {
            vm.initialised = true
            vm.window = app.pairing.window
        }

        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            b.toolbar.setPadding(b.toolbar.paddingLeft, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                b.toolbar.paddingRight, b.toolbar.paddingBottom)
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight,
                insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().popBackStack() }
        SecretViews.markSensitive(b.code)

        // One tick while visible drives the countdown and the open→expired
        // transition; repeatOnLifecycle stops it once the view drops below
        // STARTED.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { render(); delay(500) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onStop() {
        super.onStop()
        // Keep the flag while still inside the pairing flow (addAgent or
        // pairCode); drop it as soon as the app is anywhere else.
        val onPairGraph = runCatching {
            findNavController().currentDestination?.id
        }.getOrNull().let { it == R.id.addAgent || it == R.id.pairCode }
        if (!onPairGraph) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onDestroy() {
        // Leaving the pair flow closes the window this screen was showing,
        // if it is still the app's open one.
        if (isRemoving && app.pairing.window == vm.window && vm.window != null) app.pairing.close()
        super.onDestroy()
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }

    private enum class State { ACTIVE, EXPIRED, REDEEMED, TOO_MANY, NO_KEY }

    /**
     * Order matters: a redeemed window stays REDEEMED after its expiry time, and expiry is
     * reported before replacement.
     */
    private fun state(w: Pairing.Window?, now: Long) = when {
        w == null -> State.NO_KEY
        w.redeemed -> State.REDEEMED
        now > w.expiresAt -> State.EXPIRED
        // The app holds one open window at a time, so a different one means this code has been
        // superseded.
        app.pairing.window != w -> State.TOO_MANY
        else -> State.ACTIVE
    }

    fun render() {
        // newCode() and a late tick can reach here after onDestroyView has cleared the binding.
        if (_b == null) return
        val w = vm.window
        val now = System.currentTimeMillis()
        val state = state(w, now)

        b.active.visibility = if (state == State.ACTIVE) View.VISIBLE else View.GONE
        if (state == State.ACTIVE && w != null) {
            // Groups digits for reading, e.g. "123456" becomes "123 456". The description spaces
            // every digit so screen readers read them one by one.
            b.code.text = w.code.chunked(3).joinToString(" ")
            b.code.contentDescription = getString(R.string.pair_code_desc, w.code.toList().joinToString(" "))
            // Whole seconds left, never negative. For example, 125_400 ms left gives 125, shown as
            // "2:05".
            val left = ((w.expiresAt - now) / 1000).coerceAtLeast(0)
            b.countdown.setProgressCompat(left.toInt(), false)
            b.expires.text = getString(R.string.pair_expires,
                "%d:%02d".format(Locale.US, left / 60, left % 60))
        }

        // The rest only needs rewriting when the state itself changes.
        if (state == lastState) return
        lastState = state

        b.state.visibility = if (state != State.ACTIVE) View.VISIBLE else View.GONE
        b.stateDetail.visibility = View.GONE
        b.action.visibility = if (state != State.ACTIVE) View.VISIBLE else View.GONE
        when (state) {
            State.ACTIVE -> Unit
            State.REDEEMED -> {
                // Tell the previous screen that the code was redeemed.
                findNavController().previousBackStackEntry?.savedStateHandle
                    ?.set(KEY_REDEEMED, true)
                // REDEEMED implies a non-null window, per state().
                b.state.text = getString(R.string.pair_redeemed, w!!.agentName)
                b.action.text = getString(R.string.addagent_done)
                b.action.setOnClickListener { findNavController().popBackStack() }
            }
            State.EXPIRED, State.TOO_MANY -> {
                b.state.text = getString(if (state == State.EXPIRED) R.string.pair_expired
                else R.string.pair_too_many)
                b.action.text = getString(R.string.pair_new_code)
                b.action.setOnClickListener { newCode() }
            }
            State.NO_KEY -> {
                b.state.text = getString(R.string.pair_expired)
                b.stateDetail.visibility = View.VISIBLE
                b.stateDetail.text = getString(R.string.pair_rotate_needed)
                b.action.text = getString(R.string.addagent_done)
                b.action.setOnClickListener { findNavController().popBackStack() }
            }
        }
    }

    /** Opens a fresh window for the same agent under the same key. Only
     *  possible while the window or the vault still holds that key. */
    private fun newCode() {
        val w = vm.window
        // A vault entry is used only if it belongs to this window's agent. With no window, key
        // stays null and the screen lands on NO_KEY.
        val pending = app.vault.get()?.takeIf { w != null && it.agentId == w.agentId }
        val key = w?.key ?: pending?.key
        vm.window = if (w != null && key != null)
            app.pairing.open(w.agentId, w.agentName, key) else null
        // Clearing lastState forces the full rewrite below even if the new state equals the old
        // one.
        lastState = null
        render()
    }

    companion object { const val KEY_REDEEMED = "pairRedeemed" }
}
