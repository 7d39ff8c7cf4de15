package cc.sylatro.app.ui.more

/** Clears the log; run from an IO context. */
internal fun SettingsFragment.clearLogEntries() = app.log.clear("You")
