package cc.sylatro.app.ui.more

import cc.sylatro.app.log.LogQuery

/** Counts the `audit`/`agent` log entries. */
internal fun SettingsFragment.countAuditAgentLogs(): Int =
    app.log.count(LogQuery(listOf("audit", "agent")))
