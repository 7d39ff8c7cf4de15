package cc.sylatro.app.relay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.core.Agent
import cc.sylatro.app.databinding.ActivityRelayBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The relay screen: the relay's address and pairing code, turning the relay on (enrolling this
 * phone) and off, its connection state, and the agents that reach the phone through it, each
 * added with its own key and revocable. Opened with `relay_agent_id` to add that agent at once,
 * or `suggested_name` to offer the agent of that name first.
 */
class RelayActivity : AppCompatActivity() {

    private val app get() = application as BridgeApp
    private lateinit var binding: ActivityRelayBinding
    private lateinit var store: RelayStore
    private var busy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRelayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        store = RelayStore(app)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = bars.top)
            binding.scroll.updatePadding(bottom = bars.bottom)
            insets
        }
        binding.toolbar.setTitle(R.string.relay_title)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.addressLayout.hint = getString(R.string.relay_address)
        binding.addressLayout.helperText = getString(R.string.relay_address_helper, store.device)
        binding.codeLayout.hint = getString(R.string.relay_code)
        binding.codeLayout.helperText = getString(R.string.relay_code_helper)
        binding.address.setText(store.base.ifEmpty { store.defaultBase() })

        binding.useAddress.setOnClickListener { useAddress() }
        binding.toggle.setOnClickListener { if (store.enabled) turnOff() else turnOn() }
        binding.addAgent.setOnClickListener { chooseAgent(null) }
        binding.showKeys.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.relay_keys_title)
                .setMessage(getString(R.string.relay_keys_body) + "\n\n" + getString(R.string.relay_how_sealed) +
                    "\n\n" + getString(R.string.relay_how_connector) + "\n\n" + getString(R.string.relay_how_limits))
                .setPositiveButton(R.string.relay_done, null)
                .show()
        }

        // While the screen is started the connection state is re-read once a second.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { render(); delay(1_000) }
            }
        }
        if (savedInstanceState == null) {
            intent.getStringExtra("relay_agent_id")?.let { id -> app.agents.get(id)?.let { chooseMode(it) } }
        }
    }

    /** Stores the typed address; an address that doesn't fit this phone is explained in place. */
    private fun useAddress(): Boolean {
        val text = binding.address.text?.toString()?.trim().orEmpty()
        return try {
            store.base = text
            binding.addressLayout.error = null
            true
        } catch (e: Exception) {
            binding.addressLayout.error = getString(R.string.relay_address_helper, store.device)
            false
        }
    }

    private fun turnOn() {
        if (busy) return
        if (binding.address.text?.toString()?.trim().orEmpty().isNotEmpty() && !useAddress()) return
        val code = binding.code.text?.toString()?.trim().orEmpty()
        busy = true
        binding.error.text = getString(R.string.relay_turning_on)
        render()
        lifecycleScope.launch {
            val failure = withContext(Dispatchers.IO) {
                runCatching { RelaySetup.turnOn(app, store, code) }.exceptionOrNull()
            }
            busy = false
            binding.error.text = failure?.let { getString(R.string.relay_failed) + "\n" + (it.message ?: "") }.orEmpty()
            if (failure == null) {
                binding.code.setText("")
                app.log.system("audit", "setting", "You turned the relay on")
            }
            render()
        }
    }

    private fun turnOff() {
        val running = BridgeService.running?.relay
        if (running != null) running.disable() else store.enabled = false
        app.log.system("audit", "setting", "You turned the relay off")
        render()
    }

    /** Offers the agents that may use the relay: those with explicit grants, not yet on it. */
    private fun chooseAgent(suggested: String?) {
        val onRelay = store.agents().map { it.getString("id") }.toSet()
        val candidates = app.agents.all().filter { it.caps != null && it.id !in onRelay }
        if (candidates.isEmpty()) {
            Toast.makeText(this, R.string.relay_agents_empty, Toast.LENGTH_SHORT).show()
            return
        }
        val wanted = suggested ?: intent.getStringExtra("suggested_name")
        val ordered = candidates.sortedBy { if (it.name == wanted) 0 else 1 }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.relay_add_title)
            .setItems(ordered.map { it.name }.toTypedArray()) { _, which -> chooseMode(ordered[which]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Asks how the relay carries [agent]'s requests, and for a sealed agent its public key. */
    private fun chooseMode(agent: Agent) {
        val padding = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(padding, padding / 2, padding, 0) }
        val describe = TextView(this).apply { setText(R.string.relay_agent_connector_desc) }
        val key = EditText(this).apply {
            setHint(R.string.relay_sealed_key)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isVisible = false
        }
        form.addView(describe); form.addView(key)
        var sealed = false
        val modes = arrayOf(getString(R.string.relay_connector_option), getString(R.string.relay_sealed_option))
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.relay_choose_title)
            .setSingleChoiceItems(modes, 0) { _, which ->
                sealed = which == 1
                describe.setText(if (sealed) R.string.relay_agent_sealed_desc else R.string.relay_agent_connector_desc)
                key.isVisible = sealed
            }
            .setView(form)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.relay_create, null)
            .show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val peer = key.text.toString().trim()
            if (sealed && peer.isEmpty()) { key.error = getString(R.string.relay_sealed_key_needed); return@setOnClickListener }
            // Everything the agent's own grants allow; the agent's grants still decide each call.
            val token = try {
                store.addAgent(agent.id, if (sealed) "sealed" else "connector", peer.ifEmpty { null }, setOf("*"), setOf("*"))
            } catch (e: Exception) {
                key.error = e.message ?: getString(R.string.relay_failed)
                return@setOnClickListener
            }
            dialog.dismiss()
            app.log.system("audit", "agent", "You let ${agent.name} reach this phone through the relay")
            BridgeService.running?.relay?.wake()
            showSetup(agent, token, sealed)
            render()
        }
    }

    /** Shows once what the agent needs: the relay address, this phone's key for it, and the steps. */
    private fun showSetup(agent: Agent, token: String, sealed: Boolean) {
        val setup = buildString {
            append(getString(R.string.relay_fact_relay)).append(": ").append(store.base.ifEmpty { store.defaultBase() }).append('\n')
            append(getString(R.string.relay_fact_mode)).append(": ")
                .append(getString(if (sealed) R.string.relay_mode_sealed else R.string.relay_mode_connector)).append('\n')
            append("Device: ").append(store.device).append('\n')
            if (sealed) append("Phone key: ").append(Sealed.publicKey(store.hpke())).append('\n')
            append("Key: ").append(token)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.relay_setup_title)
            .setMessage(getString(R.string.relay_setup_sub) + "\n\n" + setup + "\n\n" +
                getString(R.string.relay_step_copy) + "\n" + getString(R.string.relay_step_paste) + "\n" +
                getString(R.string.relay_step_go) + "\n\n" +
                getString(if (sealed) R.string.relay_setup_note else R.string.relay_setup_note_connector))
            .setPositiveButton(R.string.relay_copy) { _, _ ->
                getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(getString(R.string.relay_copy_for, agent.name), setup))
                Toast.makeText(this, R.string.relay_copied, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.relay_done, null)
            .show()
    }

    private fun revoke(id: String, name: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.relay_revoke_title)
            .setMessage(R.string.relay_revoke_body)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.relay_revoke) { _, _ ->
                store.remove(id)
                app.log.system("audit", "agent", "You revoked $name's relay key")
                render()
            }
            .show()
    }

    private fun render() {
        val on = store.enabled
        val status = BridgeService.running?.relay?.status ?: "Off"
        binding.status.text = getString(when {
            !on || status == "Off" -> R.string.relay_status_off
            status == "Connected" -> R.string.relay_status_connected
            status == "Connecting" -> R.string.relay_status_connecting
            else -> R.string.relay_status_retrying
        })
        binding.toggle.setText(if (on) R.string.relay_turn_off else if (busy) R.string.relay_turning_on else R.string.relay_turn_on)
        binding.toggle.isEnabled = !busy
        binding.useAddress.setText(R.string.relay_use_address)
        binding.showKeys.setText(R.string.relay_show_keys)
        val agents = store.agents()
        // The empty note stays the first child; agent rows follow it.
        while (binding.agents.childCount > 1) binding.agents.removeViewAt(1)
        binding.agentsEmpty.isVisible = agents.isEmpty()
        for (grant in agents) {
            val id = grant.getString("id")
            val name = app.agents.get(id)?.name ?: id
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            row.addView(TextView(this).apply {
                text = "$name · " + getString(if (grant.optString("mode") == "sealed") R.string.relay_mode_sealed else R.string.relay_mode_connector)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(MaterialButton(this).apply {
                setText(R.string.relay_revoke)
                setOnClickListener { revoke(id, name) }
            })
            binding.agents.addView(row)
        }
        binding.error.isVisible = binding.error.text.isNotEmpty()
        binding.heroIcon.visibility = View.VISIBLE
    }
}
