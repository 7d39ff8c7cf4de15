/*
 * Refreshes the pulse, then watches the log's latest-id stream twice: a launched child reloads
 * today's counts 400 ms after each emission, while this loop checks for new rows only when live
 * and loaded.
 */
package cc.sylatro.app.ui.activity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Collect latest log stream id
internal class OnViewCreatedLoop(private val fragment: ActivityFragment) {
    suspend fun run(scope: CoroutineScope) {
        fragment.updatePulse()
        scope.launch {
            fragment.app.log.latestId.collect {
                delay(400)
                fragment.loadToday()
            }
        }
        fragment.app.log.latestId.collect { maxId ->
            if (!fragment.live || !fragment.loaded) return@collect
            fragment.checkNew(maxId)
        }
    }
}
