/*
 * Presents a one-row setup screen that, when the owner taps it, opens the step named by the
 * "target" extra. Most targets map to an Intent for an app screen or a system settings screen.
 * "updates" and "install_update" handle themselves and yield null. For "install_update", a
 * coroutine looks up the verified download, checks the agent's owner.configuration grant and
 * re-verifies the file before starting the installer. If no activity can handle the chosen Intent,
 * the app's details settings page opens instead.
 */
package cc.sylatro.app.ownerapi

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.platform.ControlCenterActivity
import cc.sylatro.app.remoteview.LinkWebViewActivity
import cc.sylatro.app.ui.MainActivity
import cc.sylatro.app.ui.common.OwnerScreen
import cc.sylatro.app.update.UpdateDialog
import cc.sylatro.app.update.UpdateInstaller

import kotlinx.coroutines.launch

/**
 * Lets the owner open the setup step an agent requested; the owner (or the
 * platform) still confirms each step on the phone.
 */
class OwnerSetupActivity : AppCompatActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A missing extra becomes "permissions", which matches no branch and so falls through to
        // ControlCenterActivity.
        val target = intent.getStringExtra("target") ?: "permissions"
        val screen = OwnerScreen(this, "Finish setup")
        screen.note(
            "Your agent requested setup. Android and account sign-in may still need your confirmation."
        )
        // The whole dispatch runs inside the tap handler, so nothing opens until the owner taps
        // the row.
        screen.row("Open setup") {
            // Null means the branch has already acted. For example, "camera_enrollment" opens
            // MainActivity with owner_setup_target set to "cameras", while "own_keys" sets it to
            // "settings".
            val next: Intent? = when (target) {
                "remote_link" -> Intent(this, LinkWebViewActivity::class.java)
                "speech" -> Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
                "own_keys", "camera_enrollment" -> Intent(this, MainActivity::class.java)
                    .putExtra(
                        "owner_setup_target",
                        if (target == "camera_enrollment") "cameras" else "settings"
                    )
                "tts" -> Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                "updates" -> { UpdateDialog.checkForUpdates(this, manual = true); null }
                "install_update" -> {
                    // Re-verify the cached update under the owner configuration
                    // grant right before handing it to the installer.
                    lifecycleScope.launch {
                        // This cast assumes the application object is BridgeApp.
                        val app = application as BridgeApp
                        // The lookup, the grant check and the re-verification run in that order
                        // under one catch. If any of them throws, the later steps are skipped and
                        // the same note is shown. Missing agent or job extras are passed as empty
                        // strings.
                        val download = try {
                            val verified = app.resourceDownloads.verifiedUpdate(
                                intent.getStringExtra("agent_id") ?: "",
                                intent.getStringExtra("job_id") ?: ""
                            )
                            app.platform.authorize(
                                intent.getStringExtra("agent_id") ?: "", "owner.configuration"
                            )
                            UpdateInstaller.reverify(app, verified)
                        } catch (_: Exception) {
                            screen.note("This install request is no longer available. Ask your agent to check the update job.")
                            return@launch
                        }
                        try {
                            // Only a Ready result can reach the installer; every other Download
                            // result shows the "could not be verified" note.
                            if (download is UpdateInstaller.Download.Ready) {
                                // Without install permission, the owner is sent to the
                                // unknown-sources screen and nothing is installed on this pass, so
                                // the row must be tapped again afterwards.
                                if (UpdateInstaller.canRequestInstalls(this@OwnerSetupActivity)) {
                                    startActivity(UpdateInstaller.installIntent(this@OwnerSetupActivity, download.file))
                                    // The handoff is logged only after startActivity returns; if
                                    // starting the installer throws, nothing is logged and the
                                    // catch shows its note.
                                    UpdateInstaller.logInstallHandoff(app, download.manifest)
                                } else {
                                    startActivity(
                                        UpdateInstaller.unknownSourcesIntent(this@OwnerSetupActivity)
                                    )
                                }
                            } else screen.note("The cached update could not be verified. Ask your agent to download it again.")
                        } catch (_: Exception) {
                            screen.note("This install request is no longer available. Ask your agent to check the update job.")
                        }
                    }
                    // Returning null skips the outer startActivity, while the launched coroutine
                    // keeps running on the activity's lifecycle scope.
                    null
                }
                else -> Intent(this, ControlCenterActivity::class.java)
            }
            // Only ActivityNotFoundException is caught, for example when a device lacks the
            // voice-input settings screen or a TTS installer. The fallback to this package's
            // details page is itself unguarded.
            if (next != null) try { startActivity(next) } catch (_: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
        }
    }
}
