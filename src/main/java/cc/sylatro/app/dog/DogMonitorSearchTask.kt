/*
 * Runs one pan/tilt search for a pet on a LAN camera and keeps the monitor's search status in step
 * with it. searchTask takes the camera's motion lock, launches a watchdog that is handed
 * checkSearchAccess, reads the starting pose, and searches only when that pose is near the saved
 * anchor, with PetCameraSearch driving the camera through DogSearchDriver. One profile holder is
 * passed to InitialPoseTask, the driver and StopProfileTask. checkSearchAccess is the shared gate:
 * it throws when the monitor state, settings or camera enrollment no longer match what the search
 * began with.
 */
package cc.sylatro.app.dog

import cc.sylatro.app.lancamera.CameraMotion
import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.Onvif
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun DogMonitor.searchTask(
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
    // If the lock is not granted, the search returns before any status change; the callback it
    // registers cancels this coroutine's job.
    if (!CameraMotion.acquire(listOf(camera), token) { caller[Job]?.cancel() }) return
    val profile = Ref.ObjectRef<String?>()
    // The watchdog runs in the given scope, not as a child of this coroutine, so stop() has to
    // cancel it itself.
    val watchdog = scope.launch {
        watchdog(caller, this@searchTask, epoch, camera, enrolled) { c, m, e, id, en -> checkSearchAccess(c, m, e, id, en) }
    }

    // Stops the watchdog and runs the camera cleanup even when cancelled
    suspend fun stop() {
        watchdog.cancel()
        // NonCancellable lets the camera cleanup finish even when this coroutine is already
        // cancelled.
        withContext(NonCancellable + Dispatchers.IO) { StopProfileTask(profile, enrolled, this@searchTask, token)() }
    }

    try {
        checkSearchAccess(caller, epoch, camera, enrolled)
        // The attempt time is recorded before any camera call, so it is set even when the pose
        // cannot be read.
        searchAttempts[camera] = now
        val client = Onvif(enrolled, app, token) { checkSearchAccess(caller, epoch, camera, enrolled) }
        // A null pose ends the search here; the finally block still stops the camera and releases
        // the lock.
        val pose = withContext(Dispatchers.IO) { InitialPoseTask(client, profile)() } ?: run {
            change { resolved ->
                resolved.copy(
                    searchStatus = "This camera does not report a supported pan/tilt position"
                )
            }
            return
        }
        if (!PetCameraSearch.nearAnchor(anchor.pose, pose)) {
            change { resolved ->
                resolved.copy(
                    searchStatus = "Camera moved away from the last confirmed view; waiting for a new sighting"
                )
            }
            return
        }

        change { resolved ->
            resolved.copy(
                searching = true,
                searchStatus = "Looking around near the last confirmed view"
            )
        }
        val found = PetCameraSearch.run(
            DogSearchDriver(caller, this, epoch, camera, enrolled, client, profile, n, token),
            anchor.pose,
            pose
        )
        // A successful search in auto mode pins this camera in prefs and state and ends scanning.
        if (found && _state.value.cameraMode == "auto") {
            prefs.edit().putString("cameras", camera).apply()
            lastScanAt = System.currentTimeMillis()
            change { it.copy(cameras = listOf(camera), scanning = false) }
        }
        change { resolved ->
            resolved.copy(
                searchStatus = if (found)
                    "Pet found; watching this view"
                else
                    "Pet not found nearby; returned to the starting view"
            )
        }
    } catch (_: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so this catch must come first;
        // a timeout is reported and not rethrown.
        change { resolved ->
            resolved.copy(
                searchStatus = "Search reached its time limit; camera stopped"
            )
        }
    } catch (error: CancellationException) {
        change { resolved ->
            resolved.copy(
                searchStatus = "Search stopped"
            )
        }
        // Rethrowing keeps real cancellation propagating to the caller.
        throw error
    } catch (_: Exception) {
        // Failures from checkSearchAccess (IllegalStateException) and camera errors end up here
        // and are not rethrown.
        change { resolved ->
            resolved.copy(
                searchStatus = "Search stopped; check camera access and connection"
            )
        }
    } finally {
        // The camera is stopped before the lock is released, and searching is cleared last.
        stop()
        CameraMotion.release(token)
        change { it.copy(searching = false) }
    }
}

/** [DogMonitor.checkSearchAccess] with the monitor as an argument, as the search pieces call it. */
internal fun checkSearchAccess(
    caller: CoroutineContext,
    monitor: DogMonitor,
    epoch: Long,
    camera: String,
    enrolled: LanCamera
) = monitor.checkSearchAccess(caller, epoch, camera, enrolled)

private fun DogMonitor.checkSearchAccess(
    caller: CoroutineContext,
    epoch: Long,
    camera: String,
    enrolled: LanCamera
) {
    // Checking cancellation first makes a cancelled caller surface as CancellationException, not
    // as a permission error.
    caller.ensureActive()
    // A camera passes if it is in the selected list, or if the mode is auto.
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
    // The current enrollment must keep the host and credentials the search started with.
    if (current.host != enrolled.host ||
        current.username != enrolled.username ||
        current.password != enrolled.password)
        throw IllegalStateException("Camera enrollment changed")
}
