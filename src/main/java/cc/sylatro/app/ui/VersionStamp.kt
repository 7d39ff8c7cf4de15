package cc.sylatro.app.ui

import android.content.Context
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.appVersion

/**
 * Stamps the version this process runs: on the first start after an install or update the
 * previous version and the time of the change are kept, so later code can tell an update happened.
 */
object VersionStamp {

    private const val PREFS = "version_stamp"

    /** Records the running version; call first thing in [BridgeApp.onCreate]. */
    fun install(app: BridgeApp) {
        val now = runCatching { appVersion(app) }.getOrNull() ?: return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val was = prefs.getString("version", null)
        if (was == now) return
        prefs.edit()
            .putString("version", now)
            .putString("previous", was)
            .putLong("changed_at", System.currentTimeMillis())
            .apply()
    }
}
