package cc.sylatro.app.ui.more

/** Refreshes the alert verification state (IO). */
internal fun SettingsFragment.refreshAlertVerification(): String = app.alerts.refreshVerification()
