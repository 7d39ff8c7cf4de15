/*
 * A device-owner screen that rebuilds its whole view from the app's stores on each resume and
 * after most actions, and turns taps into decisions, hardware commands, file transfers or
 * system-panel launches. The activity-result launchers are registered as fields and work in pairs
 * with state: the grant or transfer being acted on is kept in projectionRequest or exporting
 * before launching and is read back in the callback. Both of those survive activity recreation as
 * IDs in the saved-state bundle. chooseAgent copies a picked document into one agent's private
 * transfers off the main thread, and notify posts a notification that opens this screen.
 */
package cc.sylatro.app.planned

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.Perms
import cc.sylatro.app.core.Compat
import cc.sylatro.app.schedule.ScheduleActivity
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.OwnerScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.FileInputStream

/**
 * The owner's tools: pending requests first, then active controls (stop
 * screen sharing, flashlight off, stop ringing, undo timed settings), private
 * files, and access to system panels last. Projection consent is requested
 * here because MediaProjection needs an Activity result.
 */
class OwnerToolsActivity : AppCompatActivity() {
    private val app: BridgeApp get() = application as BridgeApp
    /**
     * Set in onCreate; render() returns early while it is still unset, because result callbacks
     * can call render().
     */
    private lateinit var s: OwnerScreen
    /**
     * The grant whose consent dialog is open, so the result callback knows which grant to start or
     * deny.
     */
    private var projectionRequest: JSONObject? = null
    /**
     * The transfer whose save-a-copy picker is open; the callback reads it because the
     * CreateDocument result carries only the URI.
     */
    private var exporting: JSONObject? = null

    private val export = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val transfer = exporting
        exporting = null
        // A null URI means the user cancelled the picker. A null transfer means the saved ID no
        // longer resolves.
        if (uri == null || transfer == null) return@registerForActivityResult
        // The copy runs on IO and failures are shown as a toast. If openOutputStream returns null,
        // nothing is written and that is reported as a failure.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                contentResolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(app.transfers.file(transfer)).use { input -> input.copyTo(out) }
                } ?: error("Could not open the destination")
            }.onFailure {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@OwnerToolsActivity, it.message ?: "Could not save", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private val projectionConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val request = projectionRequest
        projectionRequest = null
        if (request != null) {
            // Only an OK result that carries data starts sharing: the consent Intent and the
            // current window size go to ProjectionService as extras. Any other outcome marks the
            // grant denied.
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val bounds = Compat.windowBounds(this)
                startForegroundService(
                    Intent(this, ProjectionService::class.java)
                        .putExtra("agent_id", request.getString("agent_id"))
                        .putExtra("grant_id", request.getString("id"))
                        .putExtra("data", result.data)
                        .putExtra("width", bounds.width())
                        .putExtra("height", bounds.height()),
                )
            } else {
                app.screenGrants.decide(request.getString("id"), "denied")
            }
        }
        // Runs even when request is null, so the list reflects whatever changed while the dialog
        // was up.
        render()
    }

    /**
     * A cancelled picker gives a null URI, which is ignored; text stays null, so chooseAgent reads
     * the document itself.
     */
    private val pick = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) chooseAgent("downloads", uri, null) }

    /**
     * The result map is ignored; re-rendering re-reads each permission, so the labels update.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the ID was saved, so the grant is looked up again; it becomes null if the grant no
        // longer exists.
        projectionRequest = savedInstanceState?.getString("projection_request")
            ?.let { id -> app.screenGrants.all().firstOrNull { it.optString("id") == id } }
        // A failed lookup, for example for a deleted transfer, leaves exporting null, and the
        // export callback then does nothing.
        exporting = savedInstanceState?.getString("exporting")?.let { id ->
            runCatching { app.transfers.get(id) }.getOrNull()
        }
        // Nothing is drawn here; onResume, which follows onCreate, calls render().
        s = OwnerScreen(this, "Device tools")
    }
    override fun onSaveInstanceState(state: Bundle) {
        // The JSON objects are not stored; onCreate looks them up again by these IDs.
        projectionRequest?.let { state.putString("projection_request", it.getString("id")) }
        exporting?.let { state.putString("exporting", it.getString("id")) }
        super.onSaveInstanceState(state)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up changes made elsewhere, such as access granted in a
        // system panel.
        render()
    }

    /**
     * Returns a click handler rather than running block. Any Throwable, including the error()
     * calls in the handlers below, becomes a toast with its message, so one failed action cannot
     * crash the screen.
     */
    private fun act(block: () -> Unit): () -> Unit = {
        try {
            block()
        } catch (e: Throwable) {
            Toast.makeText(this, e.message ?: "Action failed", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * If no activity handles the action, the app's details page opens instead; that fallback is
     * not itself caught.
     */
    private fun open(action: String, uri: Uri? = null) {
        try {
            startActivity(Intent(action, uri))
        } catch (_: Throwable) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
    }

    private fun granted(vararg permissions: String): Boolean =
        permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun state(on: Boolean) = if (on) "On" else "Off · tap to allow"

    private fun agentName(o: JSONObject): String =
        app.agents.get(o.optString("agent_id"))?.name ?: "Removed agent"

    private fun render() {
        if (!::s.isInitialized) return
        // The scroll offset is taken before clear() and restored at the end, so a refresh does not
        // jump to the top.
        val position = s.scroll.scrollY
        s.clear()
        val pendingGrants = app.screenGrants.all()
            .filter { it.optString("status") == "pending" }
        val pendingClipboard = app.clipboardRequests.all()
            .filter { it.optString("status") == "pending" }

        // When something is waiting for you, it goes above the fold.
        if (pendingGrants.isNotEmpty() || pendingClipboard.isNotEmpty()) {
            s.header("Needs you · ${pendingGrants.size + pendingClipboard.size}")
            pendingGrants.forEach { grant ->
                val seconds = grant.getInt("duration_seconds")
                s.card(OwnerScreen.Accent.NEEDS_YOU) {
                    title("${agentName(grant)} wants to see your screen")
                    text("${if (seconds == 0) "One capture" else "For ${seconds / 3_600} hour(s)"}. Android asks you which screen to share.")
                    secondary("Deny", act { app.screenGrants.decide(grant.getString("id"), "denied"); render() })
                    primary("Review", act {
                        // Only one share at a time; consent is not requested while a
                        // ProjectionService instance exists.
                        if (ProjectionService.instance != null) {
                            Toast.makeText(this@OwnerToolsActivity, "Stop the active screen share first", Toast.LENGTH_LONG).show(); return@act
                        }
                        // Must be set before launch, because the result callback reads it to find
                        // the grant.
                        projectionRequest = grant
                        projectionConsent.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
                    })
                }
            }
            pendingClipboard.forEach { request ->
                s.card(OwnerScreen.Accent.NEEDS_YOU) {
                    title("${agentName(request)} wants to copy text")
                    text("Check the exact text. Your tap copies it; nothing sends a message.")
                    // The exact text is shown, so the owner approves what will actually be copied.
                    quote(request.optString("text"))
                    secondary("Deny", act { app.clipboardRequests.decide(request.getString("id"), false); render() })
                    primary("Copy this text", act { app.clipboardRequests.decide(request.getString("id"), true); render() })
                }
            }
        }

        s.header("Active controls")
        if (ProjectionService.instance != null) {
            s.card(OwnerScreen.Accent.NOTICE) {
                title("Screen sharing is on")
                text("An agent can see your screen until you stop it.")
                // The safe call covers a service that stopped between render and tap.
                primary("Stop screen sharing", act { ProjectionService.instance?.stopSelf(); render() })
            }
        }
        s.row("Turn flashlight off", "If an agent left it on", act {
            // The audit entry is written only if the hardware call returns; if it throws, act
            // shows a toast and nothing is logged.
            app.hardware.light(false, 1)
            app.log.system("audit", "setting", "Owner turned the flashlight off")
        })
        s.row("Stop ringing", "Silences Find my phone", act {
            app.hardware.ring(false, 1)
            app.log.system("audit", "setting", "Owner stopped ringing")
        })
        s.row(
            "Undo timed phone settings",
            "Puts back volume, Do Not Disturb and other settings an agent changed for a while",
            act {
                // After the restore, render() runs again so the screen matches the reverted
                // settings.
                app.hardware.restoreDue(true)
                app.log.system("audit", "setting", "Owner requested undo of timed phone settings")
                render()
            },
        )
        s.row(
            getString(R.string.schedule_open),
            "Lists of timed actions agents gave the phone",
        ) { startActivity(Intent(this, ScheduleActivity::class.java)) }

        s.header("Files")
        s.note("Private storage, kept 30 days. Agents see only their own files.")
        s.row("Choose a file from Downloads", "Makes a private copy for one agent", act {
            // The feature switch is checked before the picker opens and again in chooseAgent,
            // since it can change in between.
            if (!app.settings.isOn("downloads")) {
                Toast.makeText(this, "Enable Selected Downloads in Feature enablement first", Toast.LENGTH_LONG).show(); return@act
            }
            pick.launch(arrayOf("*/*"))
        })
        // The launching Intent's "filter" extra is passed as the kind to list.
        val transfers = app.transfers.list(kind = intent.getStringExtra("filter"))
        if (transfers.isEmpty()) s.note("No files yet.")
        transfers.forEach { transfer ->
            s.card {
                title(transfer.getString("name"))
                text("${Fmt.bytes(transfer.getLong("size_bytes"))} · ${agentName(transfer)} · ${transfer.getString("kind")}")
                secondary("Delete", true, act { app.transfers.delete(transfer.getString("id")); app.log.system("audit", "setting", "Owner deleted a transfer"); render() })
                // The transfer's name becomes the suggested file name; exporting is set first so
                // the callback can find the source file.
                secondary("Save a copy", act { exporting = transfer; export.launch(transfer.getString("name")) })
                primary("Open", act {
                    // Files that Rules.installable flags are refused before any URI is created;
                    // act turns the error into a toast.
                    if (Rules.installable(transfer.getString("name"), transfer.getString("mime"))) error("App packages cannot be opened here. Use the verified updater.")
                    // The content URI comes from FileProvider with this package's authority. The
                    // read-grant flag lets the chosen viewer open that one file.
                    val uri = FileProvider.getUriForFile(this@OwnerToolsActivity, "$packageName.fileprovider", app.transfers.file(transfer))
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, transfer.getString("mime")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                })
            }
        }
        s.note("Up to 25 MB a file and 100 MB in all. Agent uploads: 25 files or 25 MB per agent, 50 files or 50 MB together.")

        // System panels go at the bottom, below the owner's own tasks.
        s.header("Special access")
        s.note("Grant only what you want to use. Feature switches still apply.")
        // Each label reflects the state at render time; after returning from a panel, onResume
        // redraws it.
        s.row("Do Not Disturb access", state(getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted)) { open(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS) }
        s.row("Modify system settings", state(Settings.System.canWrite(this))) { open(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")) }
        s.row("Usage access", state(UsageModule.usageAllowed(this))) { open(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:$packageName")) }
        s.row("Notification access", state(NotificationMemory.allowed(this))) { open(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) }
        s.row("Video access", state(granted(Manifest.permission.READ_MEDIA_VIDEO))) {
            permissions.launch(Perms.forRequest(arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)))
        }
        s.row("Step sensor", state(granted(Manifest.permission.ACTIVITY_RECOGNITION))) { permissions.launch(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)) }
        // Health Connect permissions are given as plain strings; the row shows "On" only when all
        // three are granted.
        val health = arrayOf(
            "android.permission.health.READ_STEPS",
            "android.permission.health.READ_SLEEP",
            "android.permission.health.READ_HEART_RATE"
        )
        s.row(
            "Health Connect reads",
            if (granted(*health)) "On · steps, sleep, heart rate" else "Steps, sleep, heart rate · tap to allow"
        ) { permissions.launch(health) }
        s.row("Open Health Connect", "Review what Sylatro may read") {
            open("android.health.connect.action.HEALTH_HOME_SETTINGS")
        }
        // Posted so the scroll runs after the new rows are laid out; scrolling at once could clamp
        // to the old content height.
        s.scroll.post { s.scroll.scrollTo(0, position) }
    }

    private fun chooseAgent(kind: String, uri: Uri?, text: String?) {
        // Only agents whose access includes this kind are offered.
        val targets = app.agents.all().filter { it.allows(kind) }
        if (targets.isEmpty()) {
            Toast.makeText(this, "Add an agent with $kind access first", Toast.LENGTH_LONG).show(); return
        }
        AlertDialog.Builder(this).setTitle("Send selected file to…")
            .setItems(targets.map { it.name }.toTypedArray()) { _, index ->
                val agent = targets[index]
                // Runs on the main thread, with the file work moved to IO. The toast and render()
                // run back on main after success or failure.
                lifecycleScope.launch {
                    runCatching {
                        withContext(Dispatchers.IO) {
                            // The feature and the agent's access are checked again, as either may have changed.
                            if (!app.settings.isOn(kind)) error("Access was disabled")
                            app.agents.get(agent.id)?.takeIf { it.allows(kind) } ?: error("Access was disabled")
                            // The display name comes from the provider; without a URI or a name,
                            // the file is called "shared.txt".
                            val name = uri?.let { contentResolver.query(it, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                                if (c.moveToFirst()) c.getString(0) else null } } ?: "shared.txt"
                            // Without a URI, the text's bytes are saved instead; if both are null,
                            // the file is empty.
                            val input = uri?.let { contentResolver.openInputStream(it) } ?: ByteArrayInputStream((text ?: "").toByteArray())
                            // The provider's MIME type is used when there is one, otherwise
                            // "text/plain".
                            val transfer = app.transfers.save(agent.id, name, uri?.let(contentResolver::getType) ?: "text/plain", kind, input)
                            // The agent gets an event naming the new transfer after it is saved.
                            app.interactions.event(agent.id, "share.created", JSONObject().put("id", transfer.getString("id")).put("kind", kind).put("name", name))
                            app.log.system("audit", "share", "Owner shared one $kind file with ${agent.name}")
                        }
                    }.onFailure { Toast.makeText(this@OwnerToolsActivity, it.message ?: "Could not share", Toast.LENGTH_LONG).show() }
                    render()
                }
            }.setNegativeButton("Cancel", null).show()
    }

    companion object {
        /**
         * The same id is the PendingIntent request code and the notification ID, so a second call
         * with that id replaces the first. FLAG_UPDATE_CURRENT keeps the PendingIntent current,
         * and auto-cancel removes the notification when tapped.
         */
        fun notify(app: BridgeApp, title: String, text: String, id: Int = 701) {
            val intent = PendingIntent.getActivity(
                app, id, Intent(app, OwnerToolsActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            app.getSystemService(NotificationManager::class.java).notify(
                id,
                NotificationCompat.Builder(app, "capture")
                    .setSmallIcon(R.drawable.ic_nav_more)
                    .setContentTitle(title).setContentText(text)
                    .setContentIntent(intent).setAutoCancel(true).build(),
            )
        }
    }
}
