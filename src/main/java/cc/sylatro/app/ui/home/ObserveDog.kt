package cc.sylatro.app.ui.home

// Subscribes to the dog's status, refreshing the scene on any change.
suspend fun observeDog(fragment: HomeFragment) {
    // Suspends until the flow completes or the caller is cancelled; launch it separately.
    fragment.app.dog.state.collect(DogStatusCollector(fragment))
}
