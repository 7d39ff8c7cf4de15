package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.CameraMotion
import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun DogMonitor.searchTask(
    scope: CoroutineScope,
    camera: String,
    token: String,
    now: Long,
    enrolled: LanCamera,
    anchor: DogMonitor.SearchAnchor,
    epoch: Long,
    n: Int
) {
    val caller = coroutineContext
    // The callback cancels this search's job, so losing the motion lock ends the search by
    // cancellation. If the lock is refused, nothing runs.
    if (!CameraMotion.acquire(listOf(camera), token) { caller[Job]?.cancel() }) return
    var onvif: Onvif? = null
    // The watchdog runs in the outer scope, not as a child, so stop() must cancel it explicitly.
    val watchdog = scope.launch { watchSearchPermission(caller, epoch, camera, enrolled) }

    // Stops the watchdog and runs the camera cleanup even when cancelled
    suspend fun stop() {
        watchdog.cancel()
        withContext(NonCancellable + Dispatchers.IO) { finishSearch(onvif, enrolled, token) }
    }

    try {
        checkSearchAccess(caller, epoch, camera, enrolled)
        // The attempt is recorded only after access passes, so a refused search does not count.
        searchAttempts[camera] = now
        val client = Onvif(enrolled, app, token) { checkSearchAccess(caller, epoch, camera, enrolled) }
        val pose = withContext(Dispatchers.IO) { searchDriverInitialization(client, onvif) } ?: run {
            change { resolved ->
                resolved.copy(
                    message = "This camera does not report a supported pan/tilt position"
                )
            }
            return
        }
        if (!PetCameraSearch.nearAnchor(anchor.pose, pose)) {
            change { resolved ->
                resolved.copy(
                    message = "Camera moved away from the last confirmed view; waiting for a new sighting"
                )
            }
            return
        }

        change { resolved ->
            resolved.copy(
                searching = true,
                message = "Looking around near the last confirmed view"
            )
        }
        val found = PetCameraSearch.run(
            driver(caller, epoch, camera, enrolled, client, onvif, n, token),
            anchor.pose,
            pose
        )
        // Only auto mode pins the found camera as the selection.
        if (found && _state.value.cameraMode == "auto") {
            prefs.edit().putString("cameras", camera).apply()
            lastScanAt = System.currentTimeMillis()
            change { it.copy(cameras = listOf(camera), scanning = false) }
        }
        change { resolved ->
            resolved.copy(
                message = if (found)
                    "Pet found; watching this view"
                else
                    "Pet not found nearby; returned to the starting view"
            )
        }
    } catch (_: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so this catch must come first.
        // A timeout ends the search here and is not rethrown.
        change { resolved ->
            resolved.copy(
                message = "Search reached its time limit; camera stopped"
            )
        }
    } catch (error: CancellationException) {
        change { resolved ->
            resolved.copy(
                message = "Search stopped"
            )
        }
        // Rethrown so that cancellation keeps reaching the caller.
        throw error
    } catch (_: Exception) {
        // This also catches the IllegalStateException thrown by checkSearchAccess when permission
        // or enrollment changes.
        change { resolved ->
            resolved.copy(
                message = "Search stopped; check camera access and connection"
            )
        }
    } finally {
        // The camera is stopped before the lock is released, so the next holder never finds it
        // still moving.
        stop()
        CameraMotion.release(token)
        change { it.copy(searching = false) }
    }
}

private fun DogMonitor.checkSearchAccess(
    caller: CoroutineContext,
    epoch: Long,
    camera: String,
    enrolled: LanCamera
) {
    caller.ensureActive()
    // In auto mode a camera may search without being in the selected list.
    if (!_state.value.running ||
        !_state.value.panSearchEnabled ||
        cameraSelectionEpoch != epoch ||
        (camera !in _state.value.cameras && _state.value.cameraMode != "auto") ||
        !app.remoteView.dogBackend ||
        !app.settings.isOn("lan_camera") ||
        !app.captureNotificationsOn() ||
        !app.appDevices.allows("dog_monitor", camera)
    ) throw IllegalStateException("Search permission changed")
    val current = app.lanCameras[camera]
    // Any change to host or credentials aborts the search.
    if (current.host != enrolled.host ||
        current.username != enrolled.username ||
        current.password != enrolled.password)
        throw IllegalStateException("Camera enrollment changed")
}
