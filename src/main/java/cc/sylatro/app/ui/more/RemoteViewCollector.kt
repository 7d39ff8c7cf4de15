package cc.sylatro.app.ui.more

import kotlinx.coroutines.flow.FlowCollector

/** Re-binds the Remote View rows on each link-state emission. */
internal class RemoteViewCollector(private val fragment: SettingsFragment) : FlowCollector<String?> {
    /**
     * The link-state string is unused; any emission re-binds the rows.
     */
    override suspend fun emit(value: String?) { fragment.bindRemoteView() }
}
