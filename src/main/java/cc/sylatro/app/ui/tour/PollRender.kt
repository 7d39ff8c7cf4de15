package cc.sylatro.app.ui.tour

import kotlinx.coroutines.delay

/**
 * Every 5 s, requests a render while no tour is running.
 */
internal suspend fun TourFragment.pollRender() {
    // Runs until cancelled, and the first check comes 5 s after starting.
    while (true) {
        delay(5_000)
        if (app.tours.current() == null) requestRender()
    }
}
