package cc.sylatro.app.ui.more

import cc.sylatro.app.R
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the log off the main thread and confirms the result. */
internal suspend fun SettingsFragment.clearLogAndNotify() {
    // The view may be gone after the IO switch; then no snackbar shows.
    withContext(Dispatchers.IO) { clearLogEntries() }
    binding?.let { Snackbar.make(it.root, R.string.settings_cleared, Snackbar.LENGTH_SHORT).show() }
}
