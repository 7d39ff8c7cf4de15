/*
 * Builds, in code and without layout XML, a screen that lists the saved network cameras and lets
 * the user add, verify, live-preview and remove them, and choose which apps may use each one.
 * `render` rebuilds the whole list from `app.lanCameras` every time stored data changes. `edit`
 * opens a secured dialog whose save button runs an ONVIF query, an RTSP snapshot and a capability
 * probe before anything is stored. `live` opens an ExoPlayer preview with pan and tilt buttons
 * that wait for the ONVIF info query. The `player`, `liveDialog` and `editor` fields are shared by
 * these paths and the lifecycle callbacks, so each open dialog and player can be closed and
 * released.
 */
package cc.sylatro.app.lancamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.fragment.findNavController

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.appdevices.AppDeviceAccess
import cc.sylatro.app.appdevices.DeviceAccessDialogs
import cc.sylatro.app.lan.LanRules
import cc.sylatro.app.ui.common.SecretViews

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Add, test, live-preview, and remove ONVIF/RTSP cameras. */
class LanCamerasFragment : Fragment() {

    /**
     * Casts the activity's application, so reading it throws if the fragment is not attached to an
     * activity.
     */
    val app: BridgeApp get() = requireActivity().application as BridgeApp
    private lateinit var content: LinearLayout
    /**
     * At most one live player is kept; `live` releases the previous one before starting another,
     * and the dismiss listener, `onStop` and `onDestroyView` all lead to its release.
     */
    private var player: ExoPlayer? = null
    private var liveDialog: AlertDialog? = null
    /**
     * Holds the editor dialog only while it is open; its dismiss listener sets this back to null.
     */
    private var editor: AlertDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
        }
        val scroll = ScrollView(requireContext()).apply { addView(content) }
        // Only the status bar inset is applied, as top padding, and the left, right and bottom
        // padding stay as they were.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, v.paddingBottom)
            insets
        }
        render()
        // The host argument is removed after it is read, so a recreated view does not open the
        // editor a second time for the same discovery.
        arguments?.getString("discoveredHost")?.let { host ->
            arguments?.remove("discoveredHost")
            // The editor opens only when `LanRules.ipv4` accepts the host. It is posted so it runs
            // after the view is attached, and `isAdded` skips it if the fragment left in the
            // meantime.
            if (LanRules.ipv4(host) != null) scroll.post { if (isAdded) edit(null, host) }
        }
        return scroll
    }

    /**
     * Appends a text row to the end of `content`. The padding here is in raw pixels, unlike the
     * `dp` values used elsewhere.
     */
    private fun text(s: String): TextView {
        val t = TextView(requireContext())
        t.text = s
        t.textSize = 17f
        t.setPadding(0, 16, 0, 12)
        content.addView(t)
        return t
    }

    /**
     * Appends a button to `content` in call order, so rows show up in the order `render` calls
     * these helpers.
     */
    private fun button(s: String, click: () -> Unit): MaterialButton {
        val b = MaterialButton(requireContext())
        b.text = s
        b.setOnClickListener { click() }
        content.addView(b)
        return b
    }

    /**
     * Clears the list and rebuilds it from the camera store. Saving, removing and changing app
     * access all call it again instead of patching single rows.
     */
    fun render() {
        content.removeAllViews()
        val title = LinearLayout(requireContext()).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                TextView(requireContext()).apply {
                    setText(R.string.nav_cameras)
                    textSize = 25f
                    ViewCompat.setAccessibilityHeading(this, true)
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(
                MaterialButton(
                    requireContext(), null,
                    com.google.android.material.R.attr.borderlessButtonStyle,
                ).apply {
                    setText(R.string.lan_help_button)
                    setOnClickListener {
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.nav_cameras)
                            .setMessage(R.string.lan_help)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                },
            )
        }
        content.addView(title)
        button(getString(R.string.network_find)) {
            findNavController().navigate(R.id.networkDevices)
        }
        // Reading `app.appDevices` inside `runCatching` means a failure there also ends in the
        // store error text and an empty list, rather than a crash in the loop below.
        val cameras = runCatching {
            app.lanCameras.all().also { app.appDevices }
        }.getOrElse {
            text(getString(R.string.lan_store_error))
            emptyList()
        }
        for (camera in cameras) {
            text("${camera.name} · ${camera.host}")
            button(getString(R.string.lan_live)) { live(camera) }
            val report = camera.capabilityReport
            // A capability the report lacks, or a camera with no report at all, is shown as
            // "not_checked".
            text(getString(
                R.string.lan_capability_summary,
                report?.optJSONObject("audio_in")?.optString("state") ?: "not_checked",
                report?.optJSONObject("audio_out")?.optString("state") ?: "not_checked",
                report?.optJSONObject("tapo_talk")?.optString("state") ?: "not_checked",
            ))
            // Lists only the apps in `AppDeviceAccess.apps` that the access store allows for this
            // camera's id.
            val apps = AppDeviceAccess.apps.filter {
                app.appDevices.allows(it.id, camera.id)
            }
            text(if (apps.isEmpty()) getString(R.string.device_no_apps) else getString(
                R.string.device_in_apps,
                apps.joinToString(", ") { getString(it.title) },
            ))
            button(getString(R.string.device_add_to_apps)) {
                DeviceAccessDialogs.forDevice(requireContext(), app, camera.id, camera.name) { render() }
            }
            button(getString(R.string.lan_edit)) { edit(camera) }
            button(getString(R.string.lan_remove)) {
                MaterialAlertDialogBuilder(requireContext())
                    .setMessage(R.string.lan_remove_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.lan_remove) { _, _ ->
                        if (camera.id in app.dog.state.value.cameras ||
                            (app.dog.state.value.running && app.appDevices.allows("dog_monitor", camera.id))
                        ) app.dog.stop(
                            getString(R.string.app_device_removed),
                            "device_removed",
                        )
                        // Access entries are removed before the camera record, and `render` then
                        // rebuilds the list without it.
                        app.appDevices.remove(camera.id)
                        app.lanCameras.remove(camera.id)
                        render()
                    }.show()
            }
        }
        button(getString(R.string.lan_add)) { edit(null) }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Passing `old` edits that camera and keeps its id. Passing null creates a new one, with
     * `discoveredHost` filled into the host field.
     */
    private fun edit(old: LanCamera?, discoveredHost: String = "") {
        val dialog = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(12), dp(24), dp(8))
        }
        dialog.addView(MaterialButton(requireContext()).apply {
            setText(R.string.lan_setup_help)
            setOnClickListener {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.lan_setup_help)
                    .setMessage(R.string.lan_camera_setup_help)
                    .setNeutralButton(R.string.lan_tapo_setup) { _, _ ->
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(R.string.lan_tapo_setup)
                            .setMessage(R.string.lan_tapo_help)
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        })
        val name = input(dialog, R.string.lan_name, old?.name ?: "")
        val host = input(dialog, R.string.lan_host, old?.host ?: discoveredHost)
        val user = input(dialog, R.string.lan_user, old?.username ?: "")
        // Both secret fields start empty, even when editing. On save, an empty field keeps the
        // stored secret, which the `_keep` hint tells the user.
        val cloudPassword = input(
            dialog,
            if (old == null) R.string.lan_cloud_password else R.string.lan_cloud_password_keep,
            type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        )
        val forgetCloud = CheckBox(requireContext()).apply {
            setText(R.string.lan_cloud_forget)
            // The forget box is shown only when the stored camera already has a talk password.
            // Checking it clears and locks the cloud field, and saving then stores an empty talk
            // password.
            visibility = if (old?.talkPassword.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnCheckedChangeListener { _, checked ->
                if (checked) cloudPassword.text.clear()
                cloudPassword.isEnabled = !checked
            }
        }
        dialog.addView(forgetCloud)
        SecretViews.hideSecret(cloudPassword) { cloudPassword.text.toString() }
        val password = input(
            dialog,
            if (old == null) R.string.lan_password else R.string.lan_password_keep,
            type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
        )
        SecretViews.hideSecret(password) { password.text.toString() }
        val status = TextView(requireContext())
        dialog.addView(status)

        val header = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(24), dp(24), dp(20))
            setBackgroundResource(R.drawable.design_bg_info)
        }
        val brand = LinearLayout(requireContext()).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val icon = ImageView(requireContext()).apply {
            setImageResource(R.mipmap.ic_launcher_round)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        brand.addView(icon, LinearLayout.LayoutParams(dp(56), dp(56)))
        brand.addView(
            ImageView(requireContext()).apply {
                setImageResource(R.drawable.brand_wordmark)
                contentDescription = getString(R.string.app_name)
            },
            LinearLayout.LayoutParams(dp(112), dp(36)).apply { marginStart = dp(12) },
        )
        header.addView(brand)
        header.addView(TextView(requireContext()).apply {
            setText(if (old == null) R.string.lan_add else R.string.lan_edit)
            setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_HeadlineSmall)
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
            ViewCompat.setAccessibilityHeading(this, true)
        })

        // A custom header puts the app icon, the wordmark and an add-or-edit heading above the
        // form.
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setCustomTitle(header)
        val dialogContent = ScrollView(requireContext()).apply { addView(dialog) }
        // The positive button gets a null listener here and a real one in the show listener,
        // because a listener set through the builder would close the dialog on every press, test
        // failures included.
        val alert = builder.setView(dialogContent)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.lan_test_save, null)
            .create()
        // `FLAG_SECURE` keeps the dialog, with its password fields, out of screenshots and
        // non-secure displays.
        alert.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        var verification: Job? = null
        // Any way of closing the dialog cancels a running test and wipes both secret fields.
        alert.setOnDismissListener {
            verification?.cancel()
            password.text.clear()
            cloudPassword.text.clear()
            editor = null
        }
        alert.setOnShowListener {
            alert.window?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
                val save = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            save.setOnClickListener {
                val candidate = try {
                    // The id is kept when editing; a new camera gets "lan:" plus a random UUID. An
                    // `IllegalArgumentException` from the constructor is treated as invalid input
                    // and shows the invalid-form status without starting a test.
                    LanCamera(
                        old?.id ?: "lan:${UUID.randomUUID()}",
                        name.text.toString().trim(),
                        host.text.toString().trim(), user.text.toString(),
                        password.text.toString().ifEmpty { old?.password.orEmpty() },
                        talkPassword = if (forgetCloud.isChecked) "" else
                            cloudPassword.text.toString().ifEmpty { old?.talkPassword.orEmpty() },
                    )
                } catch (_: IllegalArgumentException) {
                    status.setText(R.string.lan_invalid); return@setOnClickListener
                }
                // Disabling save stops a second test from running at the same time; the `finally`
                // block turns it back on.
                save.isEnabled = false
                status.setText(R.string.lan_testing)
                // The verification runs in three steps. ONVIF info comes first, then an RTSP
                // snapshot, then the capability probe, and the first failure stops the rest.
                verification = viewLifecycleOwner.lifecycleScope.launch {
                        try {
                            val checked = withContext(Dispatchers.IO) {
                                Onvif(candidate, requireContext()).info()
                            }
                            RtspFrame.snapshot(requireContext(), candidate)
                            // This context is captured before the switch to IO, so `ensureActive`
                            // in the callback checks the editor's own coroutine, which dismissing
                            // the dialog cancels.
                            val ctx = coroutineContext
                            val report = withContext(Dispatchers.IO) {
                                CameraProbe.inspect(requireContext(), candidate, checked) {
                                    ctx.ensureActive()
                                    // When editing, the probe callback reads the stored camera
                                    // again. It aborts if the camera was removed, or if its host,
                                    // user or either password differs from the copy the editor
                                    // opened with.
                                    old?.let { expected ->
                                        val current = app.lanCameras.all().firstOrNull { it.id == expected.id }
                                        if (current == null || current.host != expected.host ||
                                            current.username != expected.username ||
                                            current.password != expected.password ||
                                            current.talkPassword != expected.talkPassword
                                        ) throw CameraFailure("Camera enrollment or credentials changed. Reopen the editor before testing again.")
                                    }
                                }
                            }
                            // A talk password is accepted only if the probe reports `tapo_talk` as
                            // "authenticated". An empty talk password skips this check.
                            if (candidate.talkPassword.isNotEmpty() &&
                                report.getJSONObject("tapo_talk").optString("state") != "authenticated"
                            ) throw CameraFailure("Tapo talk authentication failed. Check the separate cloud password, or leave it empty for video/microphone enrollment.")
                            // The camera is stored only after every step succeeds, marked with the
                            // ONVIF info and the probe report.
                            app.lanCameras.save(candidate.verified(checked).assessed(report))
                            password.text.clear()
                            cloudPassword.text.clear()
                            alert.dismiss()
                            render()
                            Toast.makeText(
                                requireContext(), getString(R.string.lan_test_ok, checked.model),
                                Toast.LENGTH_LONG,
                            ).show()
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            // A `CameraFailure` shows its own message; any other exception shows
                            // the generic failure text.
                            status.text = (exception as? CameraFailure)?.message
                                ?: getString(R.string.lan_test_failed)
                        } finally {
                            // The button is looked up again instead of reusing `save`, and the
                            // safe call skips this when the lookup returns null.
                            alert.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                        }
                }
            }
        }
        editor = alert
        alert.show()
    }

    /**
     * Wraps a `TextInputEditText` in an outlined `TextInputLayout` with a 12 dp margin below it,
     * adds both to `parent`, and returns the inner field.
     */
    private fun input(
        parent: LinearLayout,
        hint: Int,
        value: String = "",
        type: Int = InputType.TYPE_CLASS_TEXT,
    ): EditText {
        val layout = TextInputLayout(requireContext()).apply {
            setHint(getString(hint))
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(dp(12).toFloat(), dp(12).toFloat(), dp(12).toFloat(), dp(12).toFloat())
        }
        return TextInputEditText(layout.context).apply {
            inputType = type
            setText(value)
            // With saving turned off, typed text, secrets included, is not put into saved instance
            // state, so it is not restored later.
            isSaveEnabled = false
            setSingleLine()
            // The variation is checked with a bit mask, so a type such as `TYPE_CLASS_TEXT or
            // TYPE_TEXT_VARIATION_PASSWORD` gets masked text.
            if (type and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0) {
                transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // The keyboard is asked not to learn from these fields, and autofill is turned off for
            // them.
            imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT or
                android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }.also {
            layout.addView(it)
            parent.addView(
                layout,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(12) },
            )
        }
    }

    private fun captureEmptyForm(
        name: EditText, host: EditText, user: EditText,
        password: EditText, cloudPassword: EditText, alert: AlertDialog,
    ) {
        if (listOf(name, host, user, password, cloudPassword).any { it.text.isNotEmpty() }) return
        val root = alert.window?.decorView ?: return
        if (root.width <= 0 || root.height <= 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(File(requireContext().cacheDir, "lan-camera-empty-form.png")).use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        bitmap.recycle()
    }

    private fun live(camera: LanCamera) {
        val dialog = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val surface = TextureView(requireContext())
        // The preview height is 9/16 of the screen width, a 16:9 frame; for example, 1080 px wide
        // gives 1080 * 9 / 16 = 607 px.
        dialog.addView(surface, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.displayMetrics.widthPixels * 9 / 16,
        ))
        val status = TextView(requireContext()).apply {
            text = getString(R.string.lan_connecting)
            setPadding(24, 8, 24, 8)
        }
        dialog.addView(status)
        val ptz = LinearLayout(requireContext()).apply { orientation = LinearLayout.HORIZONTAL }
        dialog.addView(ptz)
        var info: Onvif.Info? = null
        // Each button carries a pan and tilt step of ±0.03, or zero for the stop button.
        listOf(
            Triple("←", -0.03, 0.0),
            Triple("↑", 0.0, 0.03),
            Triple("↓", 0.0, -0.03),
            Triple("→", 0.03, 0.0),
            Triple("■", 0.0, 0.0),
        ).forEach { (label, pan, tilt) ->
            ptz.addView(MaterialButton(requireContext()).apply {
                text = label
                // The buttons stay disabled until the ONVIF info request below finishes and
                // reports PTZ support.
                isEnabled = false
                contentDescription = getString(
                    when (label) {
                        "←" -> R.string.lan_left
                        "↑" -> R.string.lan_up
                        "→" -> R.string.lan_right
                        "↓" -> R.string.lan_down
                        else -> R.string.lan_stop
                    },
                )
                setOnClickListener {
                    // `info` is read when the button is clicked, and a click does nothing if the
                    // info has no profile.
                    val current = info
                    val profile = current?.profile ?: return@setOnClickListener
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Stop first cancels `cameraFraming` for this camera, so the stop sent to
                        // the camera is not followed by more framing moves.
                        if (label == "■") app.cameraFraming.cancelCamera(camera.id)
                        try {
                            withContext(Dispatchers.IO) {
                                if (label == "■") Onvif(camera, requireContext()).stop(profile)
                                else Onvif(camera, requireContext()).move(profile, pan, tilt)
                            }
                        } catch (_: Exception) {
                            status.setText(R.string.lan_move_failed)
                        }
                    }
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Any earlier player is released before a new one is created.
        player?.release()
        // If `RtspFrame.player` throws `CameraFailure`, its message is shown and the method
        // returns without opening a dialog.
        val started = try {
            RtspFrame.player(requireContext(), camera)
        } catch (exception: CameraFailure) {
            Toast.makeText(requireContext(), exception.message, Toast.LENGTH_LONG).show()
            return
        }
        started.setVideoTextureView(surface)
        started.addListener(object : Player.Listener {
            override fun onRenderedFirstFrame() { status.setText(R.string.lan_live_video) }
            override fun onPlayerError(error: PlaybackException) { status.setText(R.string.lan_video_failed) }
        })
        started.prepare()
        started.playWhenReady = true
        player = started
        liveDialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(camera.name)
            .setView(dialog)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        liveDialog?.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        // Closing the preview releases the player and clears both fields.
        liveDialog?.setOnDismissListener {
            player?.release(); player = null; liveDialog = null
        }
        liveDialog?.show()
        // ONVIF info is fetched after the dialog shows. If it fails, `info` stays null and every
        // PTZ button stays disabled.
        viewLifecycleOwner.lifecycleScope.launch {
            info = withContext(Dispatchers.IO) {
                runCatching { Onvif(camera, requireContext()).info() }.getOrNull()
            }
            for (i in 0 until ptz.childCount) ptz.getChildAt(i).isEnabled = info?.ptz == true
        }
    }

    /**
     * Leaving the screen closes the preview and releases the player.
     */
    override fun onStop() {
        liveDialog?.dismiss()
        player?.release()
        player = null
        super.onStop()
    }

    /**
     * Dismissing the editor here runs its dismiss listener, which cancels any test still running
     * and clears the secret fields.
     */
    override fun onDestroyView() {
        editor?.dismiss()
        liveDialog?.dismiss()
        super.onDestroyView()
    }
}
