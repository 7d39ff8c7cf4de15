/*
 * Launches four coroutines in the given scope: re-renders on dog state changes, on backend status
 * changes and every 30 seconds, and updates the web photo text; all run until the scope is
 * cancelled.
 */
package cc.sylatro.app.ui.tour

import cc.sylatro.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun DogMonitorFragment.observeDogMonitor(scope: CoroutineScope) {
    scope.launch {
        app.dog.state.collect { render(it) }
    }
    scope.launch {
        app.remoteView.backendStatus.collect {
            render(app.dog.state.value)
        }
    }
    scope.launch {
        app.remoteView.linked.collect { host ->
            _b?.webPhotoDesc?.text = if (host != null && app.remoteView.dogBackend)
                getString(R.string.dog_web_linked, host)
            else getString(R.string.dog_web_not_linked)
        }
    }
    // Re-render every 30 seconds.
    scope.launch {
        while (true) {
            delay(30_000)
            render(app.dog.state.value)
        }
    }
}
