/*
 * Starts the home screen's background work in the given scope, launching each observer and loop as
 * its own coroutine so none waits on another. It also adds two collectors: one polls the scene log
 * and one rebuilds the list of waiting questions, then redraws the screen.
 */
package cc.sylatro.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun HomeFragment.startViewCreatedJobs(scope: CoroutineScope) {

                scope.launch { runDirtyObserver() }

                scope.launch { runDogObserver() }

                scope.launch { runEmailVerificationObserver() }

                scope.launch { runListenerStateObserver() }

                scope.launch { runTourObserver() }

                scope.launch { runWakeStateObserver() }

                scope.launch { runSceneStatusLoop() }

                // Poll the scene's log whenever a new log entry id arrives,
                // after a 150 ms settle delay.
                scope.launch {
                    app.log.latestId.collectLatest {
                        // collectLatest cancels this delay when a newer id arrives, so a burst of
                        // log entries leads to a single poll.
                        delay(150L)
                        scene?.pollLog()
                    }
                }

                // Track which games are waiting on this player's answer.
                scope.launch {
                    app.interactions.changed.collectLatest {
                        waiting = withContext(Dispatchers.IO) {
                            // A failed lookup counts as no waiting questions, so the screen still
                            // redraws.
                            try { app.interactions.waitingQuestions() } catch (_: Throwable) { emptyList() }
                        }
                        requestRender()
                    }
                }
}
