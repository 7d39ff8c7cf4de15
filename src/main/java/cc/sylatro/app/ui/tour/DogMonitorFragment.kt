/*
 * Runs the dog-watching screen. Controls call into app.dog, app.remoteView and app.settings, and
 * the screen is then redrawn from the app.dog.state.value snapshot. Redraws happen right after an
 * action, through observeDogMonitor while the view is STARTED, and in onResume. The binding exists
 * only between onCreateView and onDestroyView, so delayed callbacks check _b before drawing. The
 * checkbox lists for network cameras and microphones are rebuilt only when a fingerprint string
 * changes. One shared flag keeps their listeners quiet while code sets the boxes. Starting checks,
 * in order, the backend choice, the camera permission and the listener setting.
 */
package cc.sylatro.app.ui.tour

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.R
import cc.sylatro.app.appdevices.DeviceAccessDialogs
import cc.sylatro.app.appdevices.SensorSearchDelays
import cc.sylatro.app.databinding.DialogAppletPortalBinding
import cc.sylatro.app.databinding.FragmentDogMonitorBinding
import cc.sylatro.app.dog.DogCamera
import cc.sylatro.app.dog.DogJev
import cc.sylatro.app.dog.DogStatus
import cc.sylatro.app.dog.DogWords
import cc.sylatro.app.dog.Gaps
import cc.sylatro.app.dog.Reading
import cc.sylatro.app.remoteview.LinkWebViewActivity
import cc.sylatro.app.ui.common.Fmt
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

class DogMonitorFragment : Fragment() {

    /**
     * Holds the view binding from onCreateView until onDestroyView and is null outside that
     * window; b throws if read while it is null, so delayed callbacks test _b instead.
     */
    internal var _b: FragmentDogMonitorBinding? = null
    internal val b get() = _b!!
    /**
     * Stays true while render code assigns isChecked on the camera and microphone boxes, so their
     * listeners skip toggleCamera and setMicrophones for changes the code made itself.
     */
    private var updatingCameraChoices = false
    /**
     * Stores the frameAt of the image now decoded into b.photo; -1 means none is shown, so the
     * next frame with a different frameAt gets decoded.
     */
    private var shownFrameAt = -1L
    /**
     * Fingerprints of the last built network-camera and microphone lists; a fresh key that differs
     * from these triggers a rebuild of the checkboxes.
     */
    private var cameraChoicesKey = ""
    private var microphoneChoicesKey = ""

    /**
     * On grant this turns the "mic" setting on, adds "builtin" to the microphones (distinct stops
     * a duplicate) and starts BridgeService. In every case it redraws if the view still exists, so
     * a denial leaves the built-in box unchecked.
     */
    private val askMicrophone = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) {
            app.settings.setOn("mic", true)
            app.dog.setMicrophones((app.dog.state.value.microphones + "builtin").distinct())
            BridgeService.start(requireContext())
        }
        if (_b != null) render(app.dog.state.value)
    }

    /**
     * On grant this runs startWatching again from the top, so the backend and listener checks
     * repeat; a denial only shows a snackbar.
     */
    private val askCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok ->
        if (ok) {
            startWatching()
        } else {
            Snackbar.make(
                b.root,
                R.string.dog_need_camera,
                Snackbar.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Casts the hosting application, so it needs the fragment to be attached to an activity.
     */
    internal val app get() = requireActivity().application as BridgeApp

    override fun onCreateView(
        inflater: LayoutInflater, c: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _b = FragmentDogMonitorBinding.inflate(inflater, c, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Keep the toolbar below the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(b.toolbar) { t, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            t.setPadding(t.paddingLeft, top, t.paddingRight, t.paddingBottom)
            insets
        }
        // Keep the end of the scroll content clear of the navigation bar.
        val scrollBase = b.scroll.paddingBottom
        // scrollBase is read once, before the listener, so each insets pass adds the nav-bar
        // height to the original padding instead of stacking. With a base of 16 and a bar of 48,
        // every pass sets 64, not 64 and then 112.
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { s, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            s.setPadding(s.paddingLeft, s.paddingTop, s.paddingRight, scrollBase + bottom)
            insets
        }
        b.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        // Opens the device-access dialog; its callback redraws so changed permissions show up at
        // once.
        b.deviceAccess.setOnClickListener {
            DeviceAccessDialogs.forApp(requireContext(), app, "dog_monitor") {
                render(app.dog.state.value)
            }
        }
        // While a server deletion is pending, this button retries it in the view's lifecycle
        // scope, which is cancelled when the view goes; otherwise it opens the backend chooser.
        b.personalBackend.setOnClickListener {
            if (app.remoteView.dogPendingDelete) viewLifecycleOwner.lifecycleScope.launch {
                app.remoteView.retryPendingDelete()
            } else chooseBackend()
        }
        // Only on a fresh creation with no recorded backend choice does the chooser open, posted
        // until after layout; the _b check skips it if the view was destroyed before the post
        // runs.
        if (savedInstanceState == null && !app.remoteView.dogBackendChosen) {
            view.post { if (_b != null) chooseBackend() }
        }
        // Toggles on the current running flag: stops when running, otherwise goes through the
        // startWatching checks.
        b.startStop.setOnClickListener {
            if (app.dog.state.value.running) {
                app.dog.stop()
            } else {
                startWatching()
            }
        }
        // Maps the fixed camera boxes to their ids; each listener ignores changes made while
        // updatingCameraChoices is set.
        listOf(
            b.cameraAuto to "auto",
            b.cameraRear to "rear",
            b.cameraFront to "front",
        ).forEach { (box, id) ->
            box.setOnCheckedChangeListener { _, checked ->
                if (!updatingCameraChoices) toggleCamera(id, checked)
            }
        }
        b.localCameras.setOnClickListener {
            DeviceAccessDialogs.forApp(requireContext(), app, "dog_monitor") {
                render(app.dog.state.value)
            }
        }
        b.feedingSetup.setOnClickListener { chooseFeedingView() }
        b.findCamera.setOnClickListener { app.dog.findBestCamera() }
        // Forwards only a real change, so render setting isChecked to the state's own value does
        // not call setPanSearch again.
        b.panSearch.setOnCheckedChangeListener { _, checked ->
            if (checked != app.dog.state.value.panSearchEnabled) app.dog.setPanSearch(checked)
        }
        b.cameraSearchDelays.setOnClickListener { chooseSearchDelay() }
        // The model boxes are set before their listeners are attached, so this first assignment
        // does not call setModelEnabled.
        b.useClef.isChecked = "clef" in app.dog.state.value.models
        b.useJev.isChecked = "jev" in app.dog.state.value.models
        b.useClef.setOnCheckedChangeListener { _, on -> app.dog.setModelEnabled("clef", on) }
        b.useJev.setOnCheckedChangeListener { _, on -> app.dog.setModelEnabled("jev", on) }
        // Writes the photo choice straight to remoteView; render enables the box only while the
        // web backend is chosen.
        b.webPhoto.isChecked = app.remoteView.dogPhoto
        b.webPhoto.setOnCheckedChangeListener { _, on -> app.remoteView.dogPhoto = on }
        // Clearing history needs a confirmation; cancel does nothing.
        b.clear.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.dog_clear_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dog_clear) { _, _ -> app.dog.clearHistory() }
                .show()
        }
        // State, backend status and link are collected only while the view is at least STARTED,
        // and collection restarts on return.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeDogMonitor(this)
            }
        }
    }

    /**
     * Each step can stop the start. First, with no web backend chosen, it opens the chooser and
     * does not come back here. Second, it asks for CAMERA only when the camera setup needs the
     * screen, there are no fakePhotos and permission is missing; the result callback re-enters.
     * Third, it handles the listener setting. Last, it may start the service and then calls
     * app.dog.start.
     */
    private fun startWatching() {
        val context = requireContext()
        if (!app.remoteView.dogBackend) {
            chooseBackend()
            return
        }
        if (
            DogCamera.requiresScreen(app.dog.state.value.cameraMode, app.dog.state.value.cameras) &&
            app.dog.fakePhotos == null &&
            context.checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            askCamera.launch(Manifest.permission.CAMERA)
            return
        }
        // With the listener off and app.agents.count at 0, it is turned on silently; otherwise a
        // snackbar asks, and its action turns the listener on and calls startWatching again.
        if (!app.settings.listenerEnabled) {
            if (app.agents.count == 0) {
                app.settings.listenerEnabled = true
            } else {
                Snackbar.make(b.root, R.string.dog_need_listener, Snackbar.LENGTH_LONG)
                    .setAction(R.string.dog_turn_on) {
                        app.settings.listenerEnabled = true
                        startWatching()
                    }
                    .show()
                return
            }
        }
        // BridgeService is started when the listener is not running, was started in the
        // background, or its camera is not ready. runCatching swallows any failure there, so
        // app.dog.start still runs.
        val listener = app.listener.value
        if (!listener.running || listener.startedInBackground || !listener.cameraReady) {
            runCatching { BridgeService.start(context) }
        }
        app.dog.start()
    }

    /**
     * Takes one of three paths. With the backend on but no link, it opens the link activity in
     * applet-only mode. With the backend on and linked, it offers a switch to device-only. With
     * the backend off, it shows the portal choice dialog.
     */
    private fun chooseBackend() {
        if (app.remoteView.dogBackend && app.remoteView.linked.value == null) {
            startActivity(
                Intent(requireContext(), LinkWebViewActivity::class.java)
                    .putExtra("applet_only", true)
            )
            return
        }
        if (app.remoteView.dogBackend) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.link_web_view_delete_title)
                .setMessage(R.string.link_web_view_delete_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.link_web_view_device_only) { _, _ ->
                    app.remoteView.dogBackend = false
                    render(app.dog.state.value)
                }
                .show()
            return
        }
        val view = DialogAppletPortalBinding.inflate(layoutInflater)
        view.device.text = app.remoteView.deviceLabel()
        // The transparent background leaves the look to the inflated portal layout.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(view.root)
            .setBackground(ColorDrawable(Color.TRANSPARENT))
            .create()
        view.deviceOnly.setOnClickListener {
            app.remoteView.dogBackend = false
            render(app.dog.state.value)
            dialog.dismiss()
        }
        view.webPortal.setOnClickListener {
            app.remoteView.dogBackend = true
            render(app.dog.state.value)
            dialog.dismiss()
            // The link activity opens only if dogBackend reads true after the assignment.
            if (app.remoteView.dogBackend) startActivity(
                Intent(requireContext(), LinkWebViewActivity::class.java)
                    .putExtra("applet_only", true)
            )
        }
        dialog.show()
    }

    /**
     * The rows are rear, front, then each allowed network camera, and the tapped index maps back
     * into the same list. With one allowed camera "lan:x", ids is [rear, front, lan:x], and row 2
     * edits lan:x.
     */
    private fun chooseSearchDelay() {
        val ids =
            listOf("rear", "front") + allowedCameras().map { it.id }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dog_search_delays)
            .setItems(
                ids.map { id ->
                    getString(
                        R.string.dog_search_delay_row,
                        camName(id),
                        app.dog.cameraSearchDelaySeconds(id),
                    )
                }.toTypedArray()
            ) { _, index -> editSearchDelay(ids[index]) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Builds the form in code, turning 24dp into pixels; at density 2.0 that gives 48px on the
     * sides, 24px on top and none at the bottom.
     */
    private fun editSearchDelay(id: String) {
        val context = requireContext()
        val fields = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }
        fields.addView(TextView(context).apply { setText(R.string.dog_search_delay_note) })
        val value = TextInputEditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(app.dog.cameraSearchDelaySeconds(id).toString())
            hint = getString(R.string.dog_search_delay_range)
            selectAll()
        }
        fields.addView(value)
        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(getString(R.string.dog_search_delay_title, camName(id)))
            .setView(fields)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.dog_search_delay_default) { _, _ ->
                app.dog.setCameraSearchDelay(id, null)
                render(app.dog.state.value)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The positive button's handler is replaced after show so a bad value keeps the dialog
        // open. A plain builder handler would dismiss on every click. Text that is not a number
        // becomes null through toIntOrNull, and validSeconds then judges it. The neutral button
        // passes null to restore the default.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val seconds = value.text.toString().toIntOrNull()
                if (!SensorSearchDelays.validSeconds(seconds)) {
                    value.error = getString(R.string.dog_search_delay_range)
                } else {
                    app.dog.setCameraSearchDelay(id, seconds)
                    render(app.dog.state.value)
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    /**
     * Network cameras that device access allows for "dog_monitor"; the source for the delay rows,
     * feeding choices and camera names.
     */
    private fun allowedCameras() =
        app.lanCameras.all().filter {
            app.appDevices.allows("dog_monitor", it.id)
        }

    /**
     * Repaints the whole screen from s plus live reads of remoteView, tracker and lanCameras; it
     * returns at once if the view is gone, so any callback may call it.
     */
    internal fun render(s: DogStatus) {
        val b = _b ?: return
        val context = requireContext()
        b.personalBackend.text =
            when {
                app.remoteView.dogPendingDelete -> "Retry server deletion"
                app.remoteView.dogBackend -> "Device + web portal"
                else -> "Device only · this applet"
            }
        // Shows the backend's own status text when it is non-empty, else a fallback worded by the
        // backend choice.
        b.backendStatus.text = app.remoteView.backendStatus.value.ifEmpty {
            if (app.remoteView.dogBackend) "Personal backend selected. Link your Google account to upload."
            else "Nothing from this applet is sent to the server. Remote AI is unavailable in device-only mode."
        }
        b.webPhoto.isEnabled = app.remoteView.dogBackend
        // Keeps the screen on only while watching with a camera setup that needs the screen;
        // otherwise the flag is cleared, and onDestroyView clears it too.
        if (s.running && DogCamera.requiresScreen(s.cameraMode, s.cameras)) {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The missed-count suffix is added only when missed is above zero.
        b.status.text = if (s.running) {
            getString(R.string.dog_status_running, s.asked, s.unchanged) +
                if (s.missed > 0) getString(R.string.dog_status_missed, s.missed) else ""
        } else {
            getString(R.string.dog_status_stopped)
        }
        // Starting needs at least one model selected.
        b.startStop.text = context.getString(
            if (s.running) R.string.dog_stop else R.string.dog_start
        )
        b.startStop.isEnabled = s.running || s.models.isNotEmpty()
        b.useClef.isChecked = "clef" in s.models
        b.useJev.isChecked = "jev" in s.models
        renderCameraChoices(s)
        renderMicrophones(s)
        b.how.setText(
            when {
                !DogCamera.requiresScreen(s.cameraMode, s.cameras) -> R.string.lan_dog_how
                else -> R.string.dog_how
            }
        )
        b.cameraWhy.text = cameraWhy(s)
        b.networkCameraHint.visibility =
            if (allowedCameras().isEmpty()) View.VISIBLE else View.GONE
        b.localCameras.visibility =
            if (app.lanCameras.all().isEmpty()) View.GONE else View.VISIBLE
        b.panSearch.isChecked = s.panSearchEnabled
        b.panSearchStatus.text = s.searchStatus
        b.findCamera.isEnabled = s.running && !s.scanning

        b.error.visibility = if (s.error != null) View.VISIBLE else View.GONE
        b.error.text = s.error

        // Decodes only when frameAt changes, so repeat renders skip the same bytes. If decoding
        // returns null, the old image stays but shownFrameAt still advances, so that frame is not
        // tried again.
        if (s.frame == null) {
            b.photo.setImageDrawable(null)
            b.photo.visibility = View.GONE
            shownFrameAt = -1L
        } else if (s.frameAt != shownFrameAt) {
            BitmapFactory.decodeByteArray(s.frame, 0, s.frame.size)?.let {
                b.photo.setImageBitmap(it)
                b.photo.visibility = View.VISIBLE
            }
            shownFrameAt = s.frameAt
        }

        val tracker = app.dog.tracker
        val latest: Reading? = tracker.latest()
        b.now.text = DogWords.line(context, latest)
        // Shows the per-model verdicts when there are any, else just the latest reading, or
        // nothing when there is none. A dogP of 0.873 shows as 87.
        val details = s.verdicts.ifEmpty { listOfNotNull(latest) }
        b.nowDetail.text =
            details.joinToString("\n") { reading ->
                listOf(
                    DogWords.model(reading.model),
                    DogWords.line(context, reading),
                    getString(
                        R.string.dog_sure,
                        DogWords.model(reading.model),
                        (reading.dogP * 100).roundToInt()
                    ),
                    camName(reading.camera),
                    Fmt.agoShort(reading.at),
                ).joinToString(" · ")
            }
        // Visibility follows latest, not details, so verdicts alone without a latest reading stay
        // hidden.
        b.nowDetail.visibility = if (latest != null) View.VISIBLE else View.GONE

        val now = System.currentTimeMillis()
        val today = tracker.day(now)
        b.sleep.text =
            if (today.naps == 1) {
                getString(
                    R.string.dog_sleep_value_one,
                    DogWords.duration(today.sleepMs),
                )
            } else {
                getString(
                    R.string.dog_sleep_value,
                    DogWords.duration(today.sleepMs),
                    today.naps,
                )
            }
        b.asleepNow.visibility = if (today.asleepSince != null) View.VISIBLE else View.GONE
        b.asleepNow.text = getString(
            R.string.dog_asleep_now,
            DogWords.duration(today.asleepForMs),
        )
        // Shows count, total duration and the time of the last meal; with no last meal it shows
        // the none text whatever the count.
        b.meals.text = today.lastMeal?.let {
            getString(
                R.string.dog_count_duration,
                today.meals,
                DogWords.duration(today.eatingMs),
                Fmt.time(it),
            )
        } ?: getString(R.string.dog_count_none)
        b.drinks.text = today.lastDrink?.let {
            getString(
                R.string.dog_count_duration,
                today.drinks,
                DogWords.duration(today.drinkingMs),
                Fmt.time(it),
            )
        } ?: getString(R.string.dog_count_none)

        // Today's episodes, newest first and capped at 20. A single-frame episode is called brief;
        // longer ones get an approximate length from durationMs with tracker.frameMs.
        val sessions = tracker.episodesToday(now).sortedByDescending { it.start }.take(20)
        b.activitySessions.text = if (sessions.isEmpty()) {
            getString(R.string.dog_sessions_none)
        } else {
            sessions.joinToString("\n") {
                val duration =
                    if (it.frames == 1) getString(R.string.dog_session_brief)
                    else getString(
                        R.string.dog_duration_approx,
                        DogWords.duration(it.durationMs(tracker.frameMs)),
                    )
                getString(
                    R.string.dog_session_line,
                    Fmt.time(it.start),
                    DogWords.activity(context, it.kind),
                    duration,
                )
            }
        }

        // a glance at the day: how often each activity was seen
        b.tallyTotal.text = getString(
            R.string.dog_tally_line,
            today.photos,
            DogWords.duration(today.watchedMs),
        )
        // Sorts by position in DogJev.ACTIVITIES followed by "unsure" and "no_dog". A key not in
        // that list gets indexOf -1 and so sorts before all listed ones.
        b.tally.text = today.views.entries
            .sortedBy {
                (DogJev.ACTIVITIES + listOf("unsure", "no_dog")).indexOf(it.key)
            }
            .joinToString("\n") { (activity, count) ->
                val name = when (activity) {
                    "no_dog" -> getString(R.string.dog_tally_no_dog)
                    "unsure" -> getString(R.string.dog_tally_unsure)
                    else -> DogWords.activity(context, activity)
                }
                "$name: $count"
            }
        b.tally.visibility = if (today.views.isEmpty()) View.GONE else View.VISIBLE

        // Median gap between drinks and meals, or the none text when no gaps exist.
        b.medianDrinks.text = renderMedian(this, today.medianDrinkGap)
        b.medianMeals.text = renderMedian(this, today.medianMealGap)

        // The last 15 readings, newest first, timed as HH:mm:ss in the default locale, with a
        // same-picture note when a reading reused an image.
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        b.recent.text = tracker.recent().takeLast(15).reversed().joinToString("\n") {
            "${fmt.format(Date(it.at))}  ${DogWords.line(context, it)}" +
                " · ${shortName(it.camera)}" +
                if (it.reused) " (${getString(R.string.dog_same_picture)})" else ""
        }
    }

    /**
     * Returns the none text for null gaps; otherwise the plural form is chosen by gaps.count,
     * which is also passed as an argument beside the median.
     */
    private fun renderMedian(fragment: DogMonitorFragment, gaps: Gaps?): String {
        if (gaps == null) return fragment.getString(R.string.dog_median_none)
        return fragment.resources.getQuantityString(
            R.plurals.dog_median_value,
            gaps.count,
            DogWords.duration(gaps.medianMs),
            gaps.count,
        )
    }

    /**
     * Checking a "lan:" camera also turns the lan_camera setting on. DogCamera.toggle works out
     * the new mode and list; "auto" sets only the mode and leaves the stored list alone. The boxes
     * are then redrawn so they match the resolved state.
     */
    private fun toggleCamera(id: String, checked: Boolean) {
        if (checked && id.startsWith("lan:")) {
            app.settings.setOn("lan_camera", true)
        }
        val current = app.dog.state.value
        val (mode, cameras) =
            DogCamera.toggle(current.cameraMode, current.cameras, id, checked)
        if (mode == "auto") {
            app.dog.setCameraMode("auto")
        } else {
            app.dog.setCameras(cameras)
        }
        renderCameraChoices(app.dog.state.value)
    }

    /**
     * Rebuilds the network boxes only when the id, name and allowed fingerprint changes or the
     * child count differs from the camera count, then syncs every box. finally resets the flag
     * even if something throws.
     */
    private fun renderCameraChoices(s: DogStatus) {
        updatingCameraChoices = true
        try {
            val networkCameras = app.lanCameras.all()
            val networkKey = networkCameras.joinToString {
                "${it.id}${it.name}${app.appDevices.allows("dog_monitor", it.id)}"
            }
            if (
                networkKey != cameraChoicesKey ||
                b.networkCameraChoices.childCount != networkCameras.size
            ) {
                cameraChoicesKey = networkKey
                b.networkCameraChoices.removeAllViews()
                for (camera in networkCameras) {
                    val allowed = app.appDevices.allows("dog_monitor", camera.id)
                    b.networkCameraChoices.addView(MaterialCheckBox(requireContext()).apply {
                        // A camera that is not allowed gets a disabled box with a hint. The tag
                        // keeps the id that the sync loop below matches against s.cameras, and
                        // minHeight is 48dp in pixels.
                        text = camera.name + if (allowed) "" else " — enable in Device access"
                        tag = camera.id
                        isEnabled = allowed
                        minHeight = (48 * resources.displayMetrics.density).toInt()
                        setOnCheckedChangeListener { _, checked ->
                            if (!updatingCameraChoices) {
                                toggleCamera(camera.id, checked)
                            }
                        }
                    })
                }
            }

            // In auto mode every specific camera box is unchecked, whatever s.cameras holds.
            b.cameraAuto.isChecked = s.cameraMode == "auto"
            b.cameraRear.isChecked =
                s.cameraMode != "auto" && "rear" in s.cameras
            b.cameraFront.isChecked =
                s.cameraMode != "auto" && "front" in s.cameras
            repeat(b.networkCameraChoices.childCount) { index ->
                (b.networkCameraChoices.getChildAt(index) as MaterialCheckBox).isChecked =
                    s.cameraMode != "auto" &&
                        s.cameras.contains(b.networkCameraChoices.getChildAt(index).tag)
            }
        } finally {
            updatingCameraChoices = false
        }
    }

    /**
     * Uses the same flag as the camera boxes. The built-in microphone is always allowed, and each
     * network camera adds a microphone choice keyed by its id.
     */
    private fun renderMicrophones(s: DogStatus) {
        updatingCameraChoices = true
        try {
            val choices =
                listOf("builtin" to "Built-in microphone") +
                    app.lanCameras.all().map { it.id to "${it.name} microphone" }
            val microphoneKey = choices.joinToString {
                "${it.first}${it.second}${app.appDevices.allows("dog_monitor", it.first)}"
            }
            if (
                microphoneKey != microphoneChoicesKey ||
                b.microphoneChoices.childCount != choices.size
            ) {
                microphoneChoicesKey = microphoneKey
                b.microphoneChoices.removeAllViews()
                for ((id, label) in choices) {
                    val allowed =
                        id == "builtin" || app.appDevices.allows("dog_monitor", id)
                    b.microphoneChoices.addView(MaterialCheckBox(requireContext()).apply {
                        text = label + if (allowed) "" else " — enable in Device access"
                        tag = id
                        isEnabled = allowed
                        minHeight = (48 * resources.displayMetrics.density).toInt()
                        setOnCheckedChangeListener { _, checked ->
                            if (updatingCameraChoices) return@setOnCheckedChangeListener
                            // Checking built-in without RECORD_AUDIO asks for it and redraws from
                            // the unchanged state, which unchecks the box again; askMicrophone
                            // adds it on grant.
                            if (
                                checked && id == "builtin" &&
                                requireContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                                    PackageManager.PERMISSION_GRANTED
                            ) {
                                askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                                renderMicrophones(app.dog.state.value)
                                return@setOnCheckedChangeListener
                            }
                            // Turning a microphone on enables "mic" or "lan_camera_audio", plus
                            // lan_camera for network ones, and starts the service; unchecking only
                            // removes the id from the list.
                            if (checked) {
                                app.settings.setOn(
                                    if (id == "builtin") "mic"
                                    else "lan_camera_audio",
                                    true,
                                )
                                if (id != "builtin") {
                                    app.settings.setOn("lan_camera", true)
                                }
                                BridgeService.start(requireContext())
                            }
                            app.dog.setMicrophones(
                                (if (checked) app.dog.state.value.microphones + id
                                else app.dog.state.value.microphones - id).distinct()
                            )
                        }
                    })
                }
            }
            // A box is checked exactly when its tag is in s.microphones.
            repeat(b.microphoneChoices.childCount) { index ->
                (b.microphoneChoices.getChildAt(index) as MaterialCheckBox).isChecked =
                    b.microphoneChoices.getChildAt(index).tag in s.microphones
            }
            b.microphoneStatus.text = s.microphoneStatus
            b.feedingStatus.text = app.dog.feeding.message
        } finally {
            updatingCameraChoices = false
        }
    }

    /**
     * The labels are the allowed camera names plus a trailing off entry, so index == cameras.size
     * means off. With two cameras, row 2 turns feeding off. A confirmed save runs
     * saveFeedingCamera in the view's lifecycle scope.
     */
    private fun chooseFeedingView() {
        val cameras = allowedCameras()
        val labels = cameras.map { it.name } + getString(R.string.dog_feeding_off)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dog_feeding_setup)
            .setItems(labels.toTypedArray()) { _, index ->
                if (index == cameras.size) {
                    app.dog.feeding.setEnabled(false)
                    render(app.dog.state.value)
                    return@setItems
                }
                val camera = cameras[index]
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(camera.name)
                    .setMessage(R.string.dog_feeding_confirm)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.dog_feeding_save) { _, _ ->
                        viewLifecycleOwner.lifecycleScope.launch {
                            saveFeedingCamera(camera)
                        }
                    }
                    .show()
            }
            .show()
    }

    /**
     * A "lan:" id resolves only through allowed cameras, so an unknown or disallowed one shows the
     * missing-camera text; any other id that is not "front" gets the rear label.
     */
    private fun camName(c: String) = if (c.startsWith("lan:")) {
        allowedCameras().firstOrNull { it.id == c }?.name
            ?: getString(R.string.lan_camera_missing)
    } else {
        getString(if (c == "front") R.string.dog_cam_front else R.string.dog_cam_rear)
    }

    /**
     * Short label for the recent list; network cameras fall back to their full camName.
     */
    private fun shortName(c: String) = if (c.startsWith("lan:")) {
        camName(c)
    } else {
        getString(if (c == "front") R.string.dog_cam_name_front else R.string.dog_cam_name_rear)
    }

    /**
     * Manual mode lists the chosen cameras. Auto mode shows scanning, waiting, or the last test
     * with per-camera scores. A score of 0.6 or more counts as a dog (0.6 shows 60), 0.59 shows 59
     * as none, and null means that camera failed.
     */
    private fun cameraWhy(s: DogStatus): String {
        if (s.cameraMode != "auto") {
            return "Selected cameras take turns: " + s.cameras.joinToString { camName(it) }
        }
        if (s.scanning) return getString(R.string.dog_cam_scanning)
        val choice = s.choice ?: return getString(R.string.dog_cam_auto_wait)
        val tested = getString(
                R.string.dog_cam_tested,
                Fmt.time(choice.at),
            ) + " " + choice.scores.entries.joinToString(" · ") { (camera, score) ->
            when {
                score == null -> getString(R.string.dog_cam_score_failed, shortName(camera))
                score >= 0.6 -> getString(
                    R.string.dog_cam_score_dog,
                    shortName(camera),
                    (score * 100).roundToInt(),
                )
                else -> getString(
                    R.string.dog_cam_score_none,
                    shortName(camera),
                    (score * 100).roundToInt(),
                )
            }
        } + "."
        return when (choice.why) {
            DogCamera.Why.BEST -> getString(
                R.string.dog_cam_best,
                camName(choice.primary),
                tested,
            )
            // Names the first two entries of choice.cameras.
            DogCamera.Why.SHARED -> getString(
                R.string.dog_cam_shared,
                camName(choice.cameras[0]),
                camName(choice.cameras[1]),
                tested,
            )
            DogCamera.Why.ONLY_ONE -> getString(
                R.string.dog_cam_only,
                camName(choice.primary),
                tested,
            )
            // Adds the next scan time only when nextScanAt is positive, else an empty string.
            DogCamera.Why.NO_DOG -> getString(
                R.string.dog_cam_no_dog,
                camName(choice.primary),
                tested,
                if (s.nextScanAt > 0) Fmt.time(s.nextScanAt) else "",
            )
        }
    }

    /**
     * Redraws at once and launches refreshDogStatus in the view's lifecycle scope, but only when
     * the view exists.
     */
    override fun onResume() {
        super.onResume()
        if (_b != null) {
            render(app.dog.state.value)
            viewLifecycleOwner.lifecycleScope.launch { refreshDogStatus() }
        }
    }

    /**
     * Clears keep-screen-on through safe calls, since the activity may be gone, and drops the
     * binding after super.
     */
    override fun onDestroyView() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroyView()
        _b = null
    }
}
