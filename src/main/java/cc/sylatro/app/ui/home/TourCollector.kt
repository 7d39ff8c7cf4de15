package cc.sylatro.app.ui.home

import cc.sylatro.app.tour.Tour
import kotlinx.coroutines.flow.FlowCollector

// Repaints the tour card and refreshes the scene when the tour state
// changes.
internal class TourCollector(private val fragment: HomeFragment) : FlowCollector<Tour?> {
    override suspend fun emit(tour: Tour?) {
        // The card repaints first, even when there is no scene to refresh.
        fragment.renderTourCard()
        fragment.scene?.refresh()
    }
}
