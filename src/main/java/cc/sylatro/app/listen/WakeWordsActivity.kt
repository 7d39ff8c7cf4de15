/*
 * Screen for managing wake words, listen-only sounds and the speech model they depend on. Every
 * change funnels into render(), which redraws the whole screen. It is called from the state-flow
 * collectors, the settings listener, the permission result and after each user action, and it fans
 * out to renderWords, renderSounds and renderModel. Switch handlers first flip the capability and
 * then either request the microphone or start BridgeService. The updating flag stops control sets
 * made by renderSounds from being saved back as edits. placeModel moves the model card to the top
 * until the model is ready.
 */
package cc.sylatro.app.listen

import android.Manifest
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.capability.granted
import cc.sylatro.app.databinding.ActivityWakeWordsBinding
import cc.sylatro.app.databinding.WakeWordRowBinding
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.home.UiActions
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/** Wake words: listen for a spoken phrase, then run one of your agents. */
class WakeWordsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; render() checks isInitialized before touching it because callbacks can
     * reach render().
     */
    private lateinit var viewBinding: ActivityWakeWordsBinding
    /**
     * Position in app.agents.all() chosen in the add form. It is clamped in both add() and
     * renderWords() because the agent list can shrink between renders.
     */
    private var agentIndex = 0

    /** While applying state to the controls, so those sets don't echo back as user edits. */
    private var updating = false
    private val app get() = application as BridgeApp

    /**
     * Registered at construction, as the Activity Result API requires before the activity starts.
     * The result, granted or not, only triggers a redraw, and the status line then shows any
     * reason that is still open.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }
    /**
     * Wrapped in runOnUiThread so a settings change reported from any thread redraws on the main
     * thread. It is added in onStart and removed in onStop.
     */
    private val onSettings: () -> Unit = { runOnUiThread { render() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityWakeWordsBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        // Top system-bar inset pads the toolbar; bottom inset, including the keyboard, pads the
        // scroll view so the add form stays reachable. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(viewBinding.root) { _, windows ->
            val bars = windows.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            viewBinding.toolbar.updatePadding(top = bars.top)
            viewBinding.scroll.updatePadding(bottom = bars.bottom)
            windows
        }
        viewBinding.toolbar.setNavigationOnClickListener { finish() }
        viewBinding.switchRow.setOnClickListener { toggle() }
        viewBinding.phrase.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit to the phrase clears the validation error that add() set.
            override fun afterTextChanged(s: Editable?) { viewBinding.phraseLayout.error = null }
        })
        // Only records the position; the agent id is looked up when the word is added.
        viewBinding.agent.setOnItemClickListener { _, _, position, _ -> agentIndex = position }
        viewBinding.add.setOnClickListener { add() }

        viewBinding.soundRow.setOnClickListener { toggleSounds() }
        // If the agent list changed since the dropdown was filled, getOrNull drops the click
        // instead of throwing.
        viewBinding.soundAgent.setOnItemClickListener { _, _, position, _ ->
            val agent = app.agents.all().getOrNull(position) ?: return@setOnItemClickListener
            saveSound { it.copy(agentId = agent.id) }
        }
        // The toggle group reports unchecks too, so only the checked event saves. The updating
        // guard skips the check() made by renderSounds. Any id other than quiet or loud maps to
        // "normal".
        viewBinding.sensitivity.addOnButtonCheckedListener { _, id, checked ->
            if (!checked || updating) return@addOnButtonCheckedListener
            val level = when (id) {
                R.id.sensQuiet -> "quiet"
                R.id.sensLoud -> "loud"
                else -> "normal"
            }
            saveSound { it.copy(sensitivity = level) }
        }
        // Same guard: renderSounds sets isChecked while updating is true, and that must not be
        // persisted.
        viewBinding.soundClip.setOnCheckedChangeListener { _, checked ->
            if (updating) return@setOnCheckedChangeListener
            saveSound { it.copy(sendClip = checked) }
        }

        // Both flows are collected only while STARTED and are restarted on each start. Any
        // emission from either redraws the whole screen.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { app.wake.state.collect { render() } }
                launch { app.wake.model.state.collect { render() } }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        app.settings.addListener(onSettings)
    }

    override fun onStop() {
        app.settings.removeListener(onSettings)
        super.onStop()
    }

    /**
     * Re-checked on every resume because the microphone may have been granted in system settings
     * while this screen was in the background.
     */
    override fun onResume() {
        super.onResume()
        if (app.settings.listenerEnabled) {
            // The listener is on but has no microphone yet; if the permission
            // is there now, start the service.
            if (!app.listener.value.micReady && granted(this, Manifest.permission.RECORD_AUDIO)) {
                // Any failure to start the service is swallowed; the redraw below then shows
                // whatever reason remains.
                runCatching { BridgeService.start(this) }
            }
        }
        render()
    }

    /**
     * The capability is switched before the permission prompt, so the prompt's outcome only
     * decides what render() reports, not the switch itself.
     */
    private fun toggle() {
        // Throws if the registry has no "wakewords" entry.
        val cap = app.registry.byId("wakewords")!!
        val turningOn = !cap.enabled
        UiActions.setSwitch(app, cap, turningOn)
        // Switching on needs the microphone: ask for the permission first.
        if (turningOn && !granted(this, Manifest.permission.RECORD_AUDIO)) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        } else if (turningOn && !app.listener.value.micReady) {
            // Permission already exists here, but the service has not opened
            // the microphone. Open it.
            runCatching { BridgeService.start(this) }
        }
        render()
    }

    private fun add() {
        val agents = app.agents.all()
        // Silently does nothing with no agents; renderWords also hides the add card in that case.
        if (agents.isEmpty()) return
        // The phrase is normalized before both validation and saving. agentIndex is clamped, so an
        // index of 3 with two agents picks index 1.
        val word = WakeWord(
            phrase = WakeRules.normalize(viewBinding.phrase.text?.toString() ?: ""),
            agentId = agents[agentIndex.coerceIn(0, agents.size - 1)].id,
            sendClip = viewBinding.clip.isChecked,
        )
        // A non-null result is a message shown as the field error, and nothing is saved. When the
        // model is not ready, knows is null and the vocabulary check is left out.
        val problem = WakeRules.problem(
            words = app.wake.words(),
            new = word,
            agentExists = { app.agents.get(it) != null },
            // Check the phrase against the model's vocabulary only once the
            // model is ready.
            knows = if (app.wake.model.ready)
                { p -> app.wake.model.knows(p) } else null,
        )
        if (problem != null) {
            viewBinding.phraseLayout.error = problem
            return
        }
        // The whole list is saved again with the new word appended at the end.
        app.wake.saveWords(app.wake.words() + word)
        app.log.system("audit", "setting", "You added the wake word \"${word.phrase}\" for ${app.agents.get(word.agentId)?.name}")
        // The agent needs the wakewords capability to act on the word.
        app.agents.get(word.agentId)?.let { agent ->
            if (!agent.allows("wakewords")) {
                app.agents.update(agent.id) { it.copy(caps = it.caps.orEmpty() + "wakewords") }
                app.log.system("audit", "agent", "Owner changed ${agent.name}'s grants: added wakewords with a wake word")
            }
        }
        // Resets the form. setText("") also fires afterTextChanged, which clears any error.
        viewBinding.phrase.setText("")
        viewBinding.clip.isChecked = false
        render()
    }

    private fun color(attr: Int): Int = MaterialColors.getColor(viewBinding.root, attr)

    /** Listen-only sounds: persist a change, default the agent, and let the user know. */
    private fun saveSound(change: (SoundConfig) -> SoundConfig) {
        // Falls back to a new config aimed at the first agent. It returns with nothing saved when
        // there is neither a stored config nor any agent.
        val current = app.wake.soundConfig()
            ?: app.agents.all().firstOrNull()?.let { SoundConfig(agentId = it.id) }
            ?: return
        val next = change(current)
        // A change that matches the stored config is a no-op: no save, no grant, no log. saveSound
        // { it } therefore only writes when no config was stored yet.
        if (next == app.wake.soundConfig()) return
        app.wake.saveSoundConfig(next)
        // The chosen agent gets the sounds capability.
        app.agents.get(next.agentId)?.let { agent ->
            if (!agent.allows("sounds")) {
                app.agents.update(agent.id) { it.copy(caps = it.caps.orEmpty() + "sounds") }
                app.log.system("audit", "agent", "Owner changed ${agent.name}'s grants: added sounds")
            }
        }
        app.log.system("audit", "setting", "You set sounds to go to ${app.agents.get(next.agentId)?.name} (${next.sensitivity}, clip ${if (next.sendClip) "on" else "off"})")
        render()
    }

    /** The sounds switch toggles the sounds capability. */
    private fun toggleSounds() {
        val cap = app.registry.byId("sounds")!!
        val turningOn = !cap.enabled
        if (turningOn && app.wake.soundConfig() == null) saveSound { it } // default the agent
        UiActions.setSwitch(app, cap, turningOn)
        if (turningOn && !granted(this, Manifest.permission.RECORD_AUDIO)) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        } else if (turningOn && !app.listener.value.micReady) {
            runCatching { BridgeService.start(this) }
        }
        render()
    }

    private fun renderSounds() {
        // Held true for the whole method so the check() and isChecked sets below do not reach
        // saveSound through the listeners.
        updating = true
        val cap = app.registry.byId("sounds")!!
        val on = cap.enabled
        viewBinding.soundToggle.isChecked = on
        viewBinding.soundRow.contentDescription = "${getString(R.string.cap_sounds)}, ${if (on) "on" else "off"}"

        // The status says whether the listener is actually listening for
        // sounds right now, not just whether the switch is on.
        val wake = app.wake.state.value
        // Sounds count as listening when the running wake session has a sound part. Paused is read
        // from the shared wake listener state.
        val listening = app.wake.running?.sound != null
        // Branch order matters: the switch being off wins, then paused, then listening, and only
        // then the missing-requirement text.
        val (text, tone) = when {
            !on -> "Off." to com.google.android.material.R.attr.colorOutline
            listening && wake is WakeListener.State.Paused ->
                "Paused." to com.google.android.material.R.attr.colorSecondary
            listening -> "Listening for sounds." to R.attr.colorSuccess
            else -> "On, but not listening yet: ${
                when (app.wake.soundsMissing()) {
                    "permission:RECORD_AUDIO" -> "allow the microphone."
                    "no_agent" -> "pick an agent."
                    "listener_off", "open_app_once" -> "the listener needs a restart."
                    else -> (app.wake.soundsMissing()) ?: "…"
                }
            }" to androidx.appcompat.R.attr.colorError
        }
        val hit = app.wake.lastSound
        viewBinding.soundStatus.text = if (hit != null)
            "$text Last: ${Fmt.ago(hit.at)}, ${Math.round(hit.seconds * 10) / 10.0} s, peak ${hit.peakDbfs} dBFS."
        else text
        viewBinding.soundDot.backgroundTintList = android.content.res.ColorStateList.valueOf(color(tone))

        // The agent that gets the sound notifications.
        val agents = app.agents.all()
        val config = app.wake.soundConfig()
        viewBinding.soundAgent.setSimpleItems(agents.map { it.name }.toTypedArray())
        val chosen = config?.let { app.agents.get(it.agentId)?.name }.orEmpty()
        // setText is called only when the text differs, and with filtering off, so the dropdown
        // list is not popped open or filtered.
        if (viewBinding.soundAgent.text.toString() != chosen) viewBinding.soundAgent.setText(chosen, false)

        // The sensitivity selector and the clip switch reflect the saved
        // config, or the defaults when there is none.
        viewBinding.sensitivity.check(when (config?.sensitivity) {
            "quiet" -> R.id.sensQuiet
            "loud" -> R.id.sensLoud
            else -> R.id.sensNormal
        })
        // With no saved config the clip switch shows on, unlike the add form's clip switch, which
        // add() resets to off.
        viewBinding.soundClip.isChecked = config?.sendClip ?: true
        updating = false
    }

    private fun render() {
        // Permission or settings callbacks can arrive before onCreate has built the views.
        if (!::viewBinding.isInitialized) return
        val cap = app.registry.byId("wakewords")!!
        val on = cap.enabled
        viewBinding.toggle.isChecked = on
        viewBinding.switchRow.contentDescription = "${getString(R.string.wake_listen_switch)}, ${if (on) "on" else "off"}"

        // A listener that runs no wake words counts as off, with the reason
        // the wake listener reports as missing.
        val live = app.wake.state.value
        // A state other than Off with no running wake words is shown as Off, using missing() as
        // the reason, or "error" when missing() is null.
        val raw = if (live !is WakeListener.State.Off && app.wake.running?.words.isNullOrEmpty())
            WakeListener.State.Off(app.wake.missing() ?: "error")
        else live

        // Checked in order: switch off, listening, hearing, paused, off. The final empty text
        // covers any other state.
        val (text, tone) = when {
            !on -> "Off. Nothing is listening." to com.google.android.material.R.attr.colorOutline
            raw is WakeListener.State.Listening ->
                "Listening for your wake words." to R.attr.colorSuccess
            raw is WakeListener.State.Hearing ->
                "Heard “${raw.phrase}”. Listening to what follows…" to com.google.android.material.R.attr.colorSecondary
            raw is WakeListener.State.Paused -> "Paused: ${when (raw.reason) {
                "muted" -> "muted until ${android.text.format.DateFormat.getTimeFormat(this).format(java.util.Date(app.wake.mutedUntil))}."
                "call" -> "you're on a call."
                else -> "an agent is recording with the microphone."
            }}" to com.google.android.material.R.attr.colorSecondary
            raw is WakeListener.State.Off -> "On, but not listening yet: ${when (raw.reason) {
                "model_missing" -> "download the speech model."
                "listener_off" -> "the listener is paused."
                "open_app_once" -> "Android hasn't given Sylatro the microphone yet."
                "notifications_off" -> "turn on Sylatro's notifications."
                "permission:RECORD_AUDIO" -> "allow the microphone."
                "no_wake_words" -> "add a wake word."
                else -> "${raw.reason}."
            }}" to androidx.appcompat.R.attr.colorError
            else -> "" to com.google.android.material.R.attr.colorOutline
        }
        viewBinding.status.text = text
        viewBinding.statusDot.backgroundTintList = android.content.res.ColorStateList.valueOf(color(tone))

        val hit = app.wake.lastHit
        viewBinding.lastHit.visibility = if (hit != null) View.VISIBLE else View.GONE
        if (hit != null) {
            viewBinding.lastHit.text = getString(
                R.string.wake_last_heard,
                Fmt.ago(hit.at), hit.phrase, hit.agentName,
            ) + if (hit.transcript.isNotBlank()) ": “${hit.transcript}”" else ""
        }

        // Offer the one action that can fix the displayed reason, if any.
        val off = raw as? WakeListener.State.Off
        val primary = if (on) off else null
        val action: Pair<String, () -> Unit>? = when (primary?.reason) {
            "open_app_once" -> "Start listener" to { app.settings.listenerEnabled = true; runCatching { BridgeService.start(this) } }
            "listener_off" -> "Start listener" to { app.settings.listenerEnabled = true; runCatching { BridgeService.start(this) } }
            "permission:RECORD_AUDIO" -> "Allow microphone" to { askMic.launch(Manifest.permission.RECORD_AUDIO) }
            "notifications_off" -> "Open notification settings" to { UiActions.openAppNotificationSettings(this) }
            else -> null
        }
        viewBinding.fix.visibility = if (action != null) View.VISIBLE else View.GONE
        if (action != null) {
            viewBinding.fix.text = action.first
            // The click handler is replaced on every render, and each click redraws after running
            // its action.
            viewBinding.fix.setOnClickListener { action.second(); render() }
        }

        // Mute is offered only while the listener is listening or hearing,
        // or while it is already muted.
        val muted = app.wake.mutedUntil > System.currentTimeMillis()
        viewBinding.mute.visibility = if (on && (raw is WakeListener.State.Listening || raw is WakeListener.State.Hearing || muted))
            View.VISIBLE else View.GONE
        viewBinding.mute.text = getString(if (muted) R.string.wake_unmute else R.string.wake_mute)
        viewBinding.mute.setOnClickListener {
            if (muted) app.wake.unmute() else app.wake.mute()
            app.wake.sync()
            render()
        }

        renderWords()
        renderSounds()
        renderModel()
    }

    private fun renderWords() {
        val words = app.wake.words()
        viewBinding.count.text = if (words.isEmpty()) getString(R.string.wake_none)
        else getString(R.string.wake_count, words.size, WakeRules.MAX_WORDS)

        // Rows are rebuilt from scratch on every render. Each remove handler captures its own word
        // and removes the first equal entry from a freshly read list.
        viewBinding.words.removeAllViews()
        for (word in words) {
            val row = WakeWordRowBinding.inflate(layoutInflater, viewBinding.words, false)
            val phrase = WakeRules.normalize(word.phrase)
            row.phrase.text = "“$phrase”"
            // A word whose agent no longer exists stays listed under a placeholder name.
            row.agent.text = getString(R.string.wake_goes_to, app.agents.get(word.agentId)?.name ?: "a removed agent")
            row.audio.visibility = if (word.sendClip) View.VISIBLE else View.GONE
            row.remove.contentDescription = getString(R.string.wake_remove, phrase)
            row.remove.setOnClickListener {
                app.wake.saveWords(app.wake.words() - word)
                app.log.system("audit", "setting", "You removed the wake word \"$phrase\"")
                render()
            }
            viewBinding.words.addView(row.root)
        }

        val agents = app.agents.all()
        // Adding needs a free slot and an agent to aim the word at.
        viewBinding.addCard.visibility =
            if (words.size >= WakeRules.MAX_WORDS || agents.isEmpty()) View.GONE else View.VISIBLE
        viewBinding.agent.setSimpleItems(agents.map { it.name }.toTypedArray())
        // maxOf keeps the range valid on an empty list; coerceIn(0, -1) would throw
        // IllegalArgumentException. The index then resolves to no agent and the text is left
        // alone.
        agentIndex = agentIndex.coerceIn(0, maxOf(0, agents.size - 1))
        agents.getOrNull(agentIndex)?.let {
            if (viewBinding.agent.text.toString() != it.name) viewBinding.agent.setText(it.name, false)
        }
    }

    private fun renderModel() {
        // The model card leads the screen in every state except Ready.
        placeModel(first = app.wake.model.state.value !is WakeModel.State.Ready)
        viewBinding.modelName.text = "vosk-model-small-en-us-0.15"
        // Progress, action visibility and action colors are reset on each render because the
        // Downloading and Ready branches change them.
        viewBinding.progress.visibility = View.GONE
        viewBinding.modelAction.visibility = View.VISIBLE
        viewBinding.modelAction.setTextColor(color(com.google.android.material.R.attr.colorOnPrimary))
        viewBinding.modelAction.backgroundTintList =
            android.content.res.ColorStateList.valueOf(color(androidx.appcompat.R.attr.colorPrimary))

        val shown = app.wake.model.state.value
        when (shown) {
            WakeModel.State.Absent -> {
                viewBinding.modelTitle.text = getString(R.string.wake_model_absent_title)
                viewBinding.modelDetail.text = getString(R.string.wake_model_absent)
                viewBinding.modelAction.text = getString(R.string.wake_model_download)
                viewBinding.modelAction.setOnClickListener { download() }
            }
            is WakeModel.State.Downloading -> {
                viewBinding.modelTitle.text = getString(R.string.wake_model_downloading, shown.percent)
                viewBinding.modelDetail.text = "Vosk small English (US) 0.15, by Alpha Cephei"
                viewBinding.progress.visibility = View.VISIBLE
                viewBinding.progress.setProgressCompat(shown.percent, true)
                viewBinding.modelAction.visibility = View.GONE
            }
            is WakeModel.State.Failed -> {
                viewBinding.modelTitle.text = getString(R.string.wake_model_failed, shown.message)
                viewBinding.modelDetail.text = "Vosk small English (US) 0.15, by Alpha Cephei"
                viewBinding.modelAction.text = getString(R.string.wake_model_retry)
                viewBinding.modelAction.setOnClickListener { download() }
            }
            WakeModel.State.Ready -> {
                viewBinding.modelTitle.text = getString(R.string.wake_model_ready_title)
                viewBinding.modelDetail.text = getString(
                    R.string.wake_model_ready, "Vosk small English (US) 0.15, by Alpha Cephei",
                    android.text.format.Formatter.formatShortFileSize(this, app.wake.model.bytesOnDisk()),
                )
                viewBinding.modelAction.text = getString(R.string.wake_model_delete)
                viewBinding.modelAction.setTextColor(color(androidx.appcompat.R.attr.colorError))
                viewBinding.modelAction.backgroundTintList =
                    android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
                viewBinding.modelAction.setOnClickListener {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("Delete the speech model?")
                        .setMessage("Wake words turn off until you download it again.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Delete") { _, _ ->
                            // Without the model nothing can be heard, so the
                            // wake words switch goes off too.
                            app.settings.setOn("wakewords", false)
                            app.wake.model.delete()
                            render()
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Puts the model card and its header at the top of the screen, styled as
     * the first step, while the model is not ready; once it is ready they
     * move back to the end, below the words.
     */
    private fun placeModel(first: Boolean) {
        val host = viewBinding.content
        // The header's index is the position test. The header and card are always moved together,
        // header first, so the card stays directly below its header.
        val currentlyFirst = host.indexOfChild(viewBinding.modelHeader) == 0
        if (currentlyFirst != first) {
            host.removeView(viewBinding.modelHeader)
            host.removeView(viewBinding.modelCard)
            if (first) {
                host.addView(viewBinding.modelHeader, 0)
                host.addView(viewBinding.modelCard, 1)
            } else {
                host.addView(viewBinding.modelHeader)
                host.addView(viewBinding.modelCard)
            }
        }

        // dp values are scaled by density; at a density of 2.0, the 24 dp header padding is 48 px.
        val dp = resources.displayMetrics.density
        viewBinding.modelHeader.text = getString(
            if (first) R.string.wake_section_model_start else R.string.wake_section_model)
        viewBinding.modelHeader.updatePadding(top = ((if (first) 8 else 24) * dp).toInt())

        // A 2 dp primary-colored stroke and container background mark the card as the first step.
        // When it moves back to the end, the stroke width drops to 0.
        viewBinding.modelCard.strokeWidth = if (first) (2 * dp).toInt() else 0
        viewBinding.modelCard.setStrokeColor(
            com.google.android.material.color.MaterialColors.getColor(
                viewBinding.root, androidx.appcompat.R.attr.colorPrimary))
        viewBinding.modelCard.setCardBackgroundColor(
            com.google.android.material.color.MaterialColors.getColor(
                viewBinding.root,
                if (first) com.google.android.material.R.attr.colorPrimaryContainer
                else com.google.android.material.R.attr.colorSurfaceContainer))
        (viewBinding.modelCard.layoutParams as android.view.ViewGroup.MarginLayoutParams).bottomMargin =
            if (first) (16 * dp).toInt() else 0

        // On the primary container both text colors are the same; on the plain surface the detail
        // line uses the variant color.
        val onCard = com.google.android.material.color.MaterialColors.getColor(
            viewBinding.root,
            if (first) com.google.android.material.R.attr.colorOnPrimaryContainer
            else com.google.android.material.R.attr.colorOnSurface)
        val onCardQuiet = com.google.android.material.color.MaterialColors.getColor(
            viewBinding.root,
            if (first) com.google.android.material.R.attr.colorOnPrimaryContainer
            else com.google.android.material.R.attr.colorOnSurfaceVariant)
        viewBinding.modelTitle.setTextColor(onCard)
        viewBinding.modelDetail.setTextColor(onCardQuiet)
    }

    /**
     * Only starts the download. Progress and the final state arrive through the model state
     * collector, which redraws.
     */
    private fun download() {
        app.wake.model.startDownload()
        render()
    }

}
