package cc.sylatro.app.ui.tour

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class TourDirtyCollector(
    private val fragment: TourFragment,
) : FlowCollector<Int> {
    /**
     * Renders first, so the earliest change paints at once; later ones wait.
     */
    override suspend fun emit(value: Int) {
        fragment.render()
        // Coalesce bursts of changes into one repaint per 250 ms.
        delay(250)
    }
}
