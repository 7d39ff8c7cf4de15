package cc.sylatro.app.ui.home

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// Repaints Home for each dirty value, then waits 300 ms before taking
// the next one.
internal class RenderOnDirtyCollector(private val fragment: HomeFragment) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        fragment.render()
        // Repaints start at least 300 ms apart, because the next value waits behind this pause.
        delay(300)
    }
}
