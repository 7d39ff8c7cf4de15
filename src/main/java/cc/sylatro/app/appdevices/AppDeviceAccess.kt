/*
 * Keeps, per camera device id, the set of app ids allowed to use it, as one string-set entry per
 * device in private SharedPreferences. The init block seeds legacy cameras with the dog monitor
 * once. Each setter reads and writes under the instance lock and commits synchronously, then calls
 * onChanged outside the lock with the devices that just lost dog monitor access.
 */
package cc.sylatro.app.appdevices

import android.content.Context
import android.content.SharedPreferences
import cc.sylatro.app.R

/**
 * Which apps may use each camera device. A device has no apps until granted;
 * on first run, legacy cameras are granted to the dog monitor.
 */
class AppDeviceAccess(context: Context, legacyCameras: List<String>) {

    /**
     * title is a string resource id.
     */
    data class App(val id: String, val title: Int)

    companion object {
        const val TOUR = "city_tour"
        const val DOG = "dog_monitor"
        val apps = listOf(App(TOUR, R.string.tour_title), App(DOG, R.string.dog_title))
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("app_device_access", Context.MODE_PRIVATE)

    /**
     * Called after every setter, even when the set is empty.
     */
    var onChanged: ((Set<String>) -> Unit)? = null

    init {
        // The initialized flag shares the preferences with device entries and is written
        // asynchronously by apply.
        if (!prefs.contains("initialized")) {
            val edit = prefs.edit()
            legacyCameras.forEach { device ->
                edit.putStringSet(device, setOf(DOG))
            }
            edit.putBoolean("initialized", true).apply()
        }
    }

    /**
     * Returns a copy, so callers never hold the preferences' own set.
     */
    @Synchronized
    fun appsFor(device: String): Set<String> =
        prefs.getStringSet(device, emptySet())!!.toSet()

    fun allows(app: String, device: String) = app in appsFor(device)

    fun setApps(device: String, selected: Set<String>) {
        require(selected.all { id -> apps.any { it.id == id } })
        val revoked = synchronized(this) {
            val old = appsFor(device)
            // commit writes synchronously, and check throws if it reports failure.
            check(prefs.edit().putStringSet(device, selected.toSet()).commit())
            if (DOG in old && DOG !in selected) setOf(device) else emptySet()
        }
        onChanged?.invoke(revoked)
    }

    fun setDevices(app: String, available: Set<String>, selected: Set<String>) {
        require(app in apps.map { it.id } && selected.all { it in available })
        val revoked = synchronized(this) {
            // Computed before the edits below, so it sees the old grants; it can be non-empty only
            // when app is DOG.
            val removed = available.filter { device ->
                allows(DOG, device) && app == DOG && device !in selected
            }.toSet()
            val edit = prefs.edit()
            available.forEach { device ->
                val current = appsFor(device)
                // E.g. current {city_tour, dog_monitor}, app dog_monitor, device not selected,
                // gives {city_tour}.
                edit.putStringSet(device, (current - app) + if (device in selected) setOf(app) else emptySet())
            }
            check(edit.commit())
            removed
        }
        onChanged?.invoke(revoked)
    }

    fun remove(device: String) {
        val revoked = synchronized(this) {
            val old = appsFor(device)
            check(prefs.edit().remove(device).commit())
            if (DOG in old) setOf(device) else emptySet()
        }
        onChanged?.invoke(revoked)
    }
}
