/*
 * Re-renders the fragment on every tour emission, ignoring the emitted value itself.
 */
package cc.sylatro.app.ui.tour

import cc.sylatro.app.tour.Tour

import kotlinx.coroutines.flow.FlowCollector

internal class TourRenderCollector(
    private val fragment: TourFragment,
) : FlowCollector<Tour?> {
    override suspend fun emit(value: Tour?) {
        fragment.render()
    }
}
