package cc.sylatro.app.ui.more

import cc.sylatro.app.remoteview.RemoteView

/** Re-binds the Remote View rows whenever the link state changes. */
internal suspend fun SettingsFragment.observeRemoteView(rv: RemoteView): Nothing = rv.linked.collect(RemoteViewCollector(this))
