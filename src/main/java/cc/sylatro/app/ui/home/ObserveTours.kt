package cc.sylatro.app.ui.home

// Subscribes to the tour state, repainting the tour card and refreshing
// the scene on any change.
suspend fun observeTours(fragment: HomeFragment) {
    // Suspends until the flow completes or the caller is cancelled; launch it separately.
    fragment.app.tours.state.collect(TourCollector(fragment))
}
