/*
 * Shows each switchable capability as a row under a group header, with a switch and, when the
 * capability reports a blocked reason, a readiness note and an optional action button. build()
 * creates the views once per view and records each capability with its row binding in rows. bind()
 * later reads the current state through those pairs and the power helpers, and updates the
 * existing views without recreating them. Settings changes and permission results bump the dirty
 * counter, which a lifecycle-bound collector turns into rebinds; listener emissions, onResume and
 * toggles call bind() directly. Without a focused capability, a max power button and two
 * navigation rows appear above the groups.
 */
package cc.sylatro.app.ui.more

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.capability.granted
import cc.sylatro.app.databinding.FeaturesRowBinding
import cc.sylatro.app.databinding.FragmentFeaturesBinding
import cc.sylatro.app.databinding.MoreRowBinding
import cc.sylatro.app.listen.WakeWordsActivity
import cc.sylatro.app.planned.OwnerToolsActivity
import cc.sylatro.app.power.PowerAccess
import cc.sylatro.app.power.PowerPlan
import cc.sylatro.app.ui.home.ListenerCard
import cc.sylatro.app.ui.home.PermissionAsker
import cc.sylatro.app.ui.home.UiActions
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The feature switches: every capability in the registry that has an on/off setting is a row here,
 * with its title, a one-line description, the switch, and a readiness note with an action when
 * something is missing. Opened with [ARG_CAPABILITY], it shows only that capability.
 */
class FeaturesFragment : Fragment() {

	/**
	 * Non-null only between onCreateView and onDestroyView; b throws outside that window, which is
	 * why bind() checks _b first.
	 */
	private var _b: FragmentFeaturesBinding? = null
	private val b get() = _b!!
	val app get() = requireActivity().application as BridgeApp
	/**
	 * The permission result only bumps dirty, so the rebind runs through the debounced collector
	 * rather than immediately.
	 */
	private val perms = PermissionAsker(this) { dirty.update { it + 1 } }
	/**
	 * Its value is never read; each increment produces a new value, so the StateFlow emits even
	 * though equal values would be dropped.
	 */
	internal val dirty = MutableStateFlow(0)
	/**
	 * Kept in a field so the same instance reaches both addListener and removeListener.
	 */
	private val onChange: () -> Unit = { dirty.update { it + 1 } }
	/**
	 * Filled by build() and cleared in onDestroyView, because the bindings point into the view
	 * hierarchy that is being torn down.
	 */
	private val rows = mutableListOf<Pair<Capability, FeaturesRowBinding>>()
	// The max power button, only built in the full list; bind() updates its text, icon and
	// enabled state.
	private var maxPower: MaterialButton? = null
	/**
	 * Lazy, because app calls requireActivity() and must not run before the fragment is attached;
	 * the steps are computed once per fragment and reused by every bind.
	 */
	private val powers by lazy { PowerAccess(app) }
	private val powerSteps by lazy { powers.steps() }

	/**
	 * Null when the argument is absent, which selects the full list.
	 */
	private val focusedCapability: String?
		get() = arguments?.getString(ARG_CAPABILITY)

	override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
		_b = FragmentFeaturesBinding.inflate(i, c, false)
		return b.root
	}

	override fun onViewCreated(v: View, s: Bundle?) {
		ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, i ->
			val bars = i.getInsets(WindowInsetsCompat.Type.systemBars())
			b.toolbar.updatePadding(top = bars.top)
			b.scroll.updatePadding(bottom = bars.bottom)
			i
		}
		b.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

		// Runs before the collectors start, so rows already exist when the first bind arrives.
		build()
		viewLifecycleOwner.lifecycleScope.launch {
			// Both collectors are cancelled when the view drops below STARTED and relaunched when
			// it returns, and a relaunched StateFlow collector receives the current value, so
			// every start also rebinds.
			viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
				launch { app.listener.collect { bind() } }
				// Settings changed -> rebind, then wait 200ms so a burst of changes
				// rebinds at most once more.
				launch {
					// Works because the StateFlow keeps only its latest value while the collector
					// is suspended in delay.
					dirty.collect { bind(); delay(200) }
				}
			}
		}
	}

	/**
	 * Listener registration spans onStart to onStop, the same window in which the dirty collector
	 * runs.
	 */
	override fun onStart() { super.onStart(); app.settings.addListener(onChange) }
	/**
	 * Rebinds on every resume to pick up state that changed while the fragment was not resumed.
	 */
	override fun onResume() { super.onResume(); bind() }
	override fun onStop() { app.settings.removeListener(onChange); super.onStop() }

	/**
	 * Also clears rows and maxPower so nothing keeps references to views of the destroyed
	 * hierarchy.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		rows.clear()
		maxPower = null
		_b = null
	}

	/** Builds the rows once per view; bind() refreshes their state. */
	private fun build() {
		// Clearing both the container and rows lets build() run again without duplicating rows.
		b.list.removeAllViews()
		rows.clear()
		// An id that the registry does not resolve gives null, which falls back to the full list
		// and leaves the toolbar title unchanged.
		val focused = focusedCapability?.let { app.registry.byId(it) }
		focused?.let { b.toolbar.title = it.title }
		if (focused == null) {
			val button = MaterialButton(requireContext())
			button.setOnClickListener {
				findNavController().navigate(R.id.powers, bundleOf("auto" to true))
			}
			// Converts 16dp to pixels; at a density of 2.75 this gives 44, and toInt truncates any
			// fraction.
			val margin = (16 * button.resources.displayMetrics.density).toInt()
			button.layoutParams = LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
			).apply {
				marginStart = margin
				marginEnd = margin
			}
			b.list.addView(button)
			maxPower = button
			b.list.addView(compactButton("Device tools, files and special access") {
				startActivity(Intent(requireContext(), OwnerToolsActivity::class.java))
			})
			b.list.addView(compactButton(getString(R.string.listening_button)) {
				openWakeWords()
			})
		}

		// The filter keeps everything when nothing is focused. groupBy keeps groups in order of
		// first appearance and creates no header for an empty group.
		val capabilities = app.registry.switchable()
			.filter { focused == null || it.id == focused.id }
		capabilities.groupBy { it.group }.forEach { (group, items) ->
			val header = layoutInflater.inflate(R.layout.features_header, b.list, false) as TextView
			header.text = groupTitle(group)
			b.list.addView(header)
			items.forEach { capability ->
				val row = FeaturesRowBinding.inflate(layoutInflater, b.list, false)
				row.title.text = capability.title
				row.description.text = getString(capability.descriptionRes)
				// Title and description are combined so accessibility services read both when the
				// whole row is focused.
				row.row.contentDescription = "${capability.title}, ${getString(capability.descriptionRes)}"
				// The state is passed as a lambda, so capability.enabled is read each time it is
				// evaluated rather than once at build time.
				UiActions.asSwitch(row.row) { capability.enabled }
				row.row.setOnClickListener { toggle(capability) }
				b.list.addView(row.root)
				rows += capability to row
			}
		}
	}

	private fun compactButton(text: String, onClick: () -> Unit): View {
		val row = MoreRowBinding.inflate(layoutInflater, b.list, false)
		row.title.text = text
		row.icon.setImageResource(R.drawable.ic_settings)
		row.root.setOnClickListener { onClick() }
		return row.root
	}

	private fun groupTitle(group: String): String = when (group) {
		"where" -> getString(R.string.features_group_where)
		"photos" -> getString(R.string.features_group_photos)
		"talk" -> getString(R.string.features_group_talk)
		"capture" -> getString(R.string.features_group_capture)
		else -> group.replaceFirstChar { it.uppercase() }
	}

	fun bind() {
		// Collectors and the permission callback can call in after the view is gone; this guard
		// makes those calls no-ops.
		if (_b == null) return
		// The max power button shows as on and disabled once every power step is granted.
		maxPower?.let { btn ->
			val on = powers.everythingOn() &&
				PowerPlan.status(powerSteps, powers::granted, emptySet())
					.values.all { it == PowerPlan.Status.ON }
			// If powerSteps is empty, all() is true and the result depends on everythingOn()
			// alone.
			btn.isEnabled = !on
			btn.setText(if (on) R.string.power_max_on else R.string.power_max)
			btn.setIconResource(if (on) R.drawable.ic_check else R.drawable.ic_bolt)
			btn.contentDescription =
				if (on) getString(R.string.power_max_on)
				else getString(R.string.power_max) + ", " + getString(R.string.power_max_desc)
		}
		val context = requireContext()
		rows.forEach { (capability, row) ->
			// Only touch the switch when its state differs.
			if (row.toggle.isChecked != capability.enabled) {
				row.toggle.isChecked = capability.enabled
			}
			// A null reason hides the note and skips the rest, leaving the hidden text and
			// listener from an earlier bind untouched.
			val reason = capability.blockedReason()
			row.readiness.isVisible = reason != null
			if (reason == null) return@forEach
			// Branch order matters: the video-specific open_app_once case must precede the generic
			// one. An unrecognised reason is shown verbatim with no action.
			val (text, action, onAction) = when {
				// For example, "permission:camera" strips to "camera" for the wording, but the
				// Grant action requests every permission listed for the capability.
				reason.startsWith("permission:") -> Triple(
					getString(R.string.features_needs_permission,
						UiActions.permissionWord(context, reason.removePrefix("permission:"))),
					getString(R.string.features_grant),
					{ perms.request(*UiActions.permissionsFor(capability)) }
				)
				reason == "open_app_once" && capability.id == "video" -> Triple(
					getString(R.string.video_setup_access),
					getString(R.string.video_enable_access),
					{ ListenerCard.resume(app) }
				)
				reason == "open_app_once" -> Triple(
					getString(R.string.features_open_once), getString(R.string.home_banner_fix_now),
					{ runCatching { BridgeService.start(context) } }
				)
				reason == "notifications_off" -> Triple(
					getString(R.string.features_notifications_off), getString(R.string.features_turn_on),
					{
						// The runtime permission is asked for first; once it is granted,
						// notifications that are still off are handled in the app's notification
						// settings.
						if (!granted(context, Manifest.permission.POST_NOTIFICATIONS)) {
							perms.request(Manifest.permission.POST_NOTIFICATIONS)
						} else UiActions.openAppNotificationSettings(context)
					}
				)
				reason == "no_hardware" -> Triple(getString(R.string.features_no_hardware), null, null)
				reason == "listener_off" -> Triple(getString(R.string.features_listener_off), null, null)
				reason == "android_version" -> Triple(getString(R.string.features_needs_newer_android), null, null)
				reason == "model_missing" -> Triple(getString(R.string.wake_needs_model), getString(R.string.wake_set_up), { openWakeWords() })
				reason == "no_agent" -> Triple(getString(R.string.sounds_needs_agent), getString(R.string.wake_set_up), { openWakeWords() })
				reason == "no_wake_words" -> Triple(getString(R.string.wake_needs_words), getString(R.string.wake_set_up), { openWakeWords() })
				else -> Triple(reason, null, null)
			}
			row.readinessText.text = text
			// A null action hides the button; the listener is still replaced, and with a null
			// onAction a click does nothing.
			row.readinessAction.isVisible = action != null
			row.readinessAction.text = action
			row.readinessAction.setOnClickListener { onAction?.invoke() }
		}
	}

	private fun openWakeWords() {
		startActivity(Intent(requireContext(), WakeWordsActivity::class.java))
	}

	private fun toggle(m: Capability) {
		// The old state is captured before setSwitch, so !on means the user is turning the
		// capability on, and only then is a missing permission requested.
		val on = m.enabled
		UiActions.setSwitch(app, m, !on)
		// Turning on with a missing permission: ask for it right away.
		if (!on && m.blockedReason()?.startsWith("permission:") == true) perms.request(*UiActions.permissionsFor(m))
		// Binds immediately so the switch reflects the change before the debounced settings
		// rebind.
		bind()
	}

	companion object {
		/**
		 * Its value is compared with registry capability ids in build().
		 */
		const val ARG_CAPABILITY = "capability"
	}
}
