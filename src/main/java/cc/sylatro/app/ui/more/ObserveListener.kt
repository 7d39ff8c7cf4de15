package cc.sylatro.app.ui.more

/** Collects listener-state changes and re-binds the fragment. */
internal suspend fun SettingsFragment.observeListener(): Nothing = app.listener.collect(ListenerCollector(this))
