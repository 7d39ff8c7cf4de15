package cc.sylatro.app.ui.home

import kotlinx.coroutines.delay

// Refreshes the scene's status once a second for as long as it runs.
suspend fun refreshSceneStatusLoop(fragment: HomeFragment) {
    // Never returns on its own; only cancellation, checked at delay, ends it.
    while (true) {
        fragment.scene?.refreshStatus()
        delay(1000)
    }
}
