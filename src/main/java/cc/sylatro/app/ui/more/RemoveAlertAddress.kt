package cc.sylatro.app.ui.more

/**
 * Removes the alert address server-side.
 * @return the result of the relay's unsubscribe.
 */
internal fun SettingsFragment.removeAlertAddress(): Boolean = app.alerts.relay.unsubscribe()
