package cc.sylatro.app.ui.home

// Subscribes to the shared listener's state continuously.
suspend fun observeListenerState(fragment: HomeFragment) {
    // Suspends until the flow completes or the calling coroutine is cancelled, so launch it
    // separately.
    fragment.app.listener.collect(ListenerRenderCollector(fragment))
}
