/*
 * Suspends until the remote view refreshes, then renders the current dog state.
 */
package cc.sylatro.app.ui.tour

internal suspend fun DogMonitorFragment.refreshDogStatus() {
    app.remoteView.refresh()
    render(app.dog.state.value)
}
