package cc.sylatro.app.ui.activity

import kotlinx.coroutines.delay

/**
 * Waits briefly, then applies [text] as [fragment]'s search query and reloads it.
 */
internal suspend fun searchAfterDelay(fragment: ActivityFragment, text: String) {
    // Cancelling during this wait leaves the query unchanged and skips the reload.
    delay(300)
    fragment.q = text
    fragment.reload()
}
