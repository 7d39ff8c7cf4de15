package cc.sylatro.app.ui.tour

private suspend fun DogMonitorFragment.refreshDogStatus() {
    // Render only after the refresh completes.
    app.remoteView.refresh()
    render(app.dog.state.value)
}
