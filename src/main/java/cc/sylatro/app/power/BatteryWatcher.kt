package cc.sylatro.app.power

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.platform.Capabilities
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Watches phone battery and power-saver changes and forwards the resulting
 * transitions as interaction events to interested agents, as diagnostics
 * events to agents holding that grant, and to the system log.
 */
class BatteryWatcher(private val app: BridgeApp) {

    private var registered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Report to the runtime tracker first, then act on whatever moved.
            // Power-saver broadcasts carry no battery extras, so fall back to the sticky intent.
            Battery.runtimeReport(app, if (intent.action == Intent.ACTION_BATTERY_CHANGED) intent else Battery.sticky(app))
            // Power-saver broadcasts carry no battery extras, so the reading also falls back to
            // the sticky battery intent.
            val reading = Battery.reading(app, if (intent.action == Intent.ACTION_BATTERY_CHANGED) intent else Battery.sticky(app))
            // Same lock as the @Synchronized start and stop, so a restart cannot clear last
            // halfway through an update.
            synchronized(this@BatteryWatcher) {
                val prev = last
                if (prev == null) {
                    // First reading since start: only establish the baseline.
                    latch = BatteryRules.initial(reading)
                    last = reading
                } else {
                    // The latch is carried from reading to reading, so events depend on its state
                    // as well as the two readings.
                    val (events, next) = BatteryRules.transitions(prev, reading, latch)
                    last = reading
                    latch = next
                    // Sending runs off the receiver thread and after the lock is released; a
                    // failing send drops that batch without touching the stored state.
                    if (events.isNotEmpty()) app.platform.scope.launch { runCatching { send(events, reading) } }
                }
            }
        }
    }

    private var last: BatteryRules.Reading? = null

    private var latch = BatteryRules.Latch()

    @Synchronized
    fun start() {
        if (registered) return
        // With last cleared, the first broadcast after registering only sets a baseline and never
        // diffs against a reading from before the stop.
        last = null
        Battery.resetRuntime()
        app.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        })
        registered = true
    }

    @Synchronized
    fun stop() {
        if (!registered) return
        // unregisterReceiver throws if the receiver is not registered.
        runCatching { app.unregisterReceiver(receiver) }
        registered = false
        last = null
    }

    private fun send(events: List<String>, r: BatteryRules.Reading) {
        // Unknown percent or temperature is sent as JSON null, so the key is always present.
        fun payload(type: String) = JSONObject()
            .put("type", type)
            .put("percent", r.percent ?: JSONObject.NULL)
            .put("charging", r.charging)
            .put("battery_saver", r.powerSave)
            .put("temperature_c", r.celsius ?: JSONObject.NULL)
            .put("details", "/v1/phone/battery")

        // Every event goes to every agent allowing "phone", and only while the listener and the
        // "phone" setting are both on.
        if (app.settings.listenerEnabled && app.settings.isOn("phone")) {
            for (a in app.agents.all().filter { it.allows("phone") }) {
                for (e in events) app.interactions.event(a.id, e, payload(e))
            }
        }

        // Diagnostics subscribers get the bare event; the system log records it either way.
        if (Capabilities.enabled(app, "diagnostics")) {
            for (a in app.policy.agents().filter { app.platform.hasGrant(it.id, "diagnostics") }) {
                for (e in events) app.platform.store.emit(a.id, e)
            }
        }
        app.log.system("diagnostic", "battery", "${events.joinToString(", ")} at ${r.percent ?: "?"}%")
    }

}
