/*
 * Saves a LAN camera for feeding, enables its settings and microphone, and starts the bridge
 * service, with the setup button disabled meanwhile and failures shown in a dialog.
 */
package cc.sylatro.app.ui.tour

import cc.sylatro.app.BridgeService
import cc.sylatro.app.lancamera.LanCamera
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException

internal suspend fun DogMonitorFragment.saveFeedingCamera(camera: LanCamera) {
    b.feedingSetup.isEnabled = false
    try {
        app.dog.feeding.save(camera.id)
        app.settings.setOn("lan_camera_audio", true)
        app.settings.setOn("lan_camera", true)
        // Appends the camera id; distinct drops it if it is already present.
        app.dog.setMicrophones((app.dog.state.value.microphones + camera.id).distinct())
        app.dog.feeding.setEnabled(true)
        BridgeService.start(requireContext())
    } catch (e: Exception) {
        // Rethrows cancellation so the coroutine still stops.
        if (e is CancellationException) throw e
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(e.message ?: "Could not save this camera view.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    } finally {
        // Skipped when the view binding is gone.
        _b?.let {
            it.feedingSetup.isEnabled = true
            render(app.dog.state.value)
        }
    }
}
