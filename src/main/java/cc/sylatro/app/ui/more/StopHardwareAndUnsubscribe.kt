package cc.sylatro.app.ui.more

/**
 * Best-effort shutdown run before the data is wiped: stops the hardware and, if an alert
 * address is set, removes it server-side.
 */
internal fun SettingsFragment.stopHardwareAndUnsubscribe() {
    // Wrapped separately so a hardware failure still lets unsubscribe run.
    runCatching { app.hardware.stop(true) }
    if (app.settings.alertEmail != null) runCatching { app.alerts.relay.unsubscribe() }
}
