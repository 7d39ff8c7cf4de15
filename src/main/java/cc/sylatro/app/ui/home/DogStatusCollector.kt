package cc.sylatro.app.ui.home

import cc.sylatro.app.dog.DogStatus
import kotlinx.coroutines.flow.FlowCollector

// Refreshes the scene whenever the dog's status changes.
internal class DogStatusCollector(private val fragment: HomeFragment) : FlowCollector<DogStatus?> {
    override suspend fun emit(status: DogStatus?) {
        // A null status still triggers a refresh; nothing happens without a scene.
        fragment.scene?.refresh()
    }
}
