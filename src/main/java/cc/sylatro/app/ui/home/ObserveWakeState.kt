package cc.sylatro.app.ui.home

// Subscribes to the wake listener's state, refreshing the scene on any
// change.
suspend fun observeWakeState(fragment: HomeFragment) {
    // Suspends until the flow completes or the caller is cancelled; launch it separately.
    fragment.app.wake.state.collect(WakeStateCollector(fragment))
}
