package cc.sylatro.app.ui.more

import android.app.ActivityManager
import android.content.Context
import cc.sylatro.app.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Erases all application data: stops hardware access, unsubscribes the alert address, and lets
 * the system clear the app data. On failure the button is re-enabled and an error is shown.
 */
internal suspend fun SettingsFragment.deleteAllData(context: Context) {
    // Done first, because a successful clear ends the process and nothing afterwards runs.
    withContext(Dispatchers.IO) { stopHardwareAndUnsubscribe() }
    val activityManager = context.getSystemService(ActivityManager::class.java)
    // Only a false result is handled; success needs no UI.
    if (!activityManager.clearApplicationUserData()) {
        binding?.let {
            it.deleteAll.root.isEnabled = true
            Snackbar.make(it.root, R.string.settings_delete_all_failed, Snackbar.LENGTH_LONG).show()
        }
    }
}
