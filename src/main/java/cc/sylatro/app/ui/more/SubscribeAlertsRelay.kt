package cc.sylatro.app.ui.more

import cc.sylatro.app.alerts.AlertRelay

/** Subscribes the given e-mail address to alerts. */
internal suspend fun SettingsFragment.subscribeAlertsRelay(email: String): AlertRelay.Subscribe =
    app.alerts.subscribe(email, "You")
