package cc.sylatro.app.ui.home

// Subscribes to the dirty flow to repaint on any change.
suspend fun observeDirty(fragment: HomeFragment) {
    // Runs until the flow completes or the caller is cancelled; each value waits out the previous
    // pause.
    fragment.dirty.collect(RenderOnDirtyCollector(fragment))
}
