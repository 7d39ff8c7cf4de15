package cc.sylatro.app.ui.more

import cc.sylatro.app.alerts.AlertMessage
import cc.sylatro.app.alerts.AlertSender

/** Sends the given test message through the alert relay. */
internal suspend fun SettingsFragment.sendTestAlertRelay(message: AlertMessage): AlertSender.Result =
    app.alerts.relay.send(message)
