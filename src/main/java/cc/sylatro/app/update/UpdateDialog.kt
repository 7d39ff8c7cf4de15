package cc.sylatro.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The update flow: checks for a newer build, offers it, downloads it and hands it to an installer,
 * showing each step as a card dialog.
 *
 *  - Auto checks run only when offers are on and one is due, show no progress, and stay silent
 *    unless an update is found.
 *  - Manual checks show "checking…" and report every outcome.
 */
object UpdateDialog {

    /** Prefs file holding the auto-offer switch, the last check time and the resume-after-permission
     *  timestamp. */
    private const val PREFS = "update"
    /**
     * The stored flag is the inverse of "offers on", so a missing key reads as on. Renaming any of
     * these keys loses the values already stored under the old name.
     */
    private const val KEY_AUTO_OFFERS_OFF = "auto_offers_off"
    private const val KEY_RESUME_AT = "resume_after_permission_at"
    private const val KEY_LAST_CHECK = "last_check"

    /** How long after opening the install-permission settings a return still resumes the flow. */
    private const val RESUME_ATTRIBUTION_MS = 1_800_000L

    /** The flow currently running, if any. */
    private var active: Flow? = null

    /**
     * Run an update check. An auto check is dropped while another flow runs; a manual check replaces
     * it. Debug builds never check; a manual ask there just explains why.
     */
    fun checkForUpdates(activity: FragmentActivity, manual: Boolean) {
        if (isDebugBuild()) {
            if (manual) {
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setView(Card.inflate(builder.context, Badge.INFO, activity.getString(R.string.update_title), activity.getString(R.string.update_debug), null).root)
                builder.setPositiveButton(R.string.ok, null).show()
            }
            return
        }
        // An auto check is dropped while a flow is open. A manual check closes the open flow
        // first, and that close clears active before the new flow takes the slot.
        if (!manual && active != null) return
        active?.close()
        // Written before the check runs, so a manual check or a failed check also resets the time
        // an auto check is next due.
        prefs(activity).edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        val flow = Flow(activity, manual)
        active = flow
        flow.start()
    }

    /** True unless the user switched automatic update offers off. A missing key reads as on. */
    fun autoOffersOn(ctx: Context): Boolean =
        !ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AUTO_OFFERS_OFF, false)

    /** Flip automatic update offers. Manual checks are unaffected. */
    fun setAutoOffers(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_AUTO_OFFERS_OFF, !on).apply()
    }

    /** Runs an auto check when none is running, offers are on and one is due. */
    fun autoCheckIfDue(activity: FragmentActivity) {
        if (isDebugBuild() || active != null || !autoOffersOn(activity)) return
        val last = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_CHECK, 0L)
        if (!UpdateLogic.isAutoCheckDue(System.currentTimeMillis(), last)) return
        checkForUpdates(activity, false)
    }

    /** Re-run a manual check when the user comes back from granting install permission. The marker
     *  is written by the install step before it opens the settings page; a stale one is dropped. */
    fun resumeAfterPermission(activity: FragmentActivity) {
        if (isDebugBuild() || active != null) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val issuedAt = prefs.getLong(KEY_RESUME_AT, 0L)
        if (issuedAt == 0L) return
        // 1,800,000 ms is 30 minutes. A marker with a timestamp in the future (clock set back)
        // gives a negative difference and counts as fresh.
        if (System.currentTimeMillis() - issuedAt > RESUME_ATTRIBUTION_MS) {
            prefs.edit().remove(KEY_RESUME_AT).apply()
            return
        }
        // The marker stays while permission is still missing, so a later return inside the window
        // can still resume.
        if (!UpdateInstaller.canRequestInstalls(activity)) return
        // Removed before the check starts, so one trip to settings resumes the flow at most once.
        prefs.edit().remove(KEY_RESUME_AT).apply()
        checkForUpdates(activity, true)
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Drive the flow to one of its screens with fixed fake values, so the cards can be reviewed
     *  without waiting for an update. */
    fun preview(activity: FragmentActivity, screen: UpdateLogic.Screen, auto: Boolean = false, onClosed: () -> Unit) {
        active?.close()
        // The preview flow takes the active slot, so auto checks are dropped while it is open.
        val flow = Flow(activity, manual = !auto, onClosed = onClosed)
        active = flow
        flow.preview(screen)
    }

    /**
     * Always returns false, so the debug branches in this object are not taken.
     */
    fun isDebugBuild(): Boolean = false

    /** The icon and colours of a card's badge. */
    private enum class Badge(@param:DrawableRes val icon: Int, @AttrRes val fill: Int, @AttrRes val tint: Int) {
        CHECK(R.drawable.ic_check, R.attr.colorSuccess, com.google.android.material.R.attr.colorSurface),
        DOWNLOAD(R.drawable.ic_download, androidx.appcompat.R.attr.colorPrimary, com.google.android.material.R.attr.colorOnPrimary),
        ERROR(R.drawable.ic_error, androidx.appcompat.R.attr.colorError, com.google.android.material.R.attr.colorOnError),
        INFO(R.drawable.ic_info, androidx.appcompat.R.attr.colorPrimary, com.google.android.material.R.attr.colorOnPrimary),
        /**
         * NONE's zero values are never read; inflate() hides the badge for NONE.
         */
        NONE(0, 0, 0),
    }

    /**
     * The content every screen shares: a badge, a heading, the body and an optional version pill,
     * plus the progress bar, hint line and countdown bar that some screens show.
     */
    private class Card(val root: View) {
        val text: TextView = root.findViewById(R.id.update_text)
        val hint: TextView = root.findViewById(R.id.update_hint)
        val progress: LinearProgressIndicator = root.findViewById(R.id.update_progress)
        val countdown: LinearProgressIndicator = root.findViewById(R.id.update_countdown)

        companion object {
            fun inflate(ctx: Context, badge: Badge, heading: String, text: String, version: String?): Card {
                // A null parent means the layout's root params are not applied; the dialog gives
                // the view its size.
                val card = Card(LayoutInflater.from(ctx).inflate(R.layout.update_card, null, false))
                card.root.findViewById<TextView>(R.id.update_heading).text = heading
                card.text.text = text
                card.root.findViewById<TextView>(R.id.update_version).apply {
                    visibility = if (version != null) View.VISIBLE else View.GONE
                    this.text = version
                }
                val icon = card.root.findViewById<ImageView>(R.id.update_badge)
                if (badge == Badge.NONE) {
                    icon.visibility = View.GONE
                } else {
                    icon.setImageResource(badge.icon)
                    icon.imageTintList = ColorStateList.valueOf(themeColor(ctx, badge.tint))
                    icon.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(themeColor(ctx, badge.fill))
                        // A ring in the dialog's surface colour around the disc.
                        setStroke(dp(ctx, 3), themeColor(ctx, com.google.android.material.R.attr.colorSurfaceContainerHigh))
                    }
                }
                return card
            }
        }
    }

    private class Flow(
        val activity: FragmentActivity,
        val manual: Boolean,
        val onClosed: () -> Unit = {},
    ) : DefaultLifecycleObserver {
        // Throws ClassCastException if the application is not a BridgeApp.
        private val app = activity.application as BridgeApp
        private var dialog: AlertDialog? = null
        private var job: Job? = null
        private var progressText: TextView? = null
        private var progressBar: LinearProgressIndicator? = null
        /** Card of the dialog on screen; the countdown stops once it no longer matches. */
        private var card: Card? = null
        /** Card built for the dialog about to be shown; becomes [card] in [show]. */
        private var pendingCard: Card? = null
        /** Set once [close] runs, so closing twice does nothing. */
        private var closed = false
        /** Each install mechanism is tried at most once per flow. */
        private var adbTried = false
        private var sessionTried = false

        fun start() {
            // Observing the lifecycle lets onDestroy close the flow together with its dialog and
            // job.
            activity.lifecycle.addObserver(this)
            UpdateInstaller.cleanStale(activity)
            // An auto check shows nothing until a result arrives.
            if (manual) showProgress(
                Badge.NONE,
                activity.getString(R.string.update_title),
                activity.getString(R.string.update_checking),
                indeterminate = true,
            ) { close() }
            job = activity.lifecycleScope.launch {
                // Every auto path that shows no screen calls close(), so active is cleared and
                // later auto checks can run.
                when (val result = UpdateInstaller.check(app)) {
                    is UpdateInstaller.Check.Newer -> showNewer(result.manifest)
                    is UpdateInstaller.Check.UpToDate -> if (manual) showNothingToDo(
                        UpdateLogic.Screen.UP_TO_DATE,
                        activity.getString(R.string.update_current_title),
                        activity.getString(R.string.update_current_body),
                        activity.getString(R.string.update_version_pill, appVersion(app)),
                    ) else close()
                    is UpdateInstaller.Check.LocalAhead -> if (manual) showNothingToDo(
                        UpdateLogic.Screen.LOCAL_AHEAD,
                        activity.getString(R.string.update_local_ahead_title),
                        activity.getString(R.string.update_local_ahead, appVersion(app), result.manifest.versionName),
                        activity.getString(R.string.update_version_pill, appVersion(app)),
                    ) else close()
                    // Failures are only reported to a manual check.
                    is UpdateInstaller.Check.Refused -> if (manual) showError(result.problem) else close()
                }
            }
        }

        fun close() {
            // Guards onClosed so it runs once, even when close() is reached from several paths.
            if (closed) return
            closed = true
            job?.cancel()
            dismissDialog()
            activity.lifecycle.removeObserver(this)
            // Clear the slot only if it still holds this flow, so a closing flow never clears the
            // one that replaced it.
            if (active === this) active = null
            onClosed()
        }

        /** Show one screen with canned content, for reviewing the cards. */
        fun preview(screen: UpdateLogic.Screen) {
            activity.lifecycle.addObserver(this)
            val current = appVersion(app)
            val sample = UpdateLogic.Manifest(
                app.packageName,
                "9.9.999",
                999_999L,
                "https://example.invalid/b.apk",
                "0".repeat(64),
                31_400_000L,
                null,
                "Faster pairing and a clearer update screen.",
            )
            when (screen) {
                UpdateLogic.Screen.CHECKING ->
                    showProgress(Badge.NONE, activity.getString(R.string.update_title), activity.getString(R.string.update_checking), indeterminate = true) { close() }
                UpdateLogic.Screen.UP_TO_DATE ->
                    showNothingToDo(screen,
                        activity.getString(R.string.update_current_title),
                        activity.getString(R.string.update_current_body),
                        activity.getString(R.string.update_version_pill, current),
                    )
                UpdateLogic.Screen.LOCAL_AHEAD ->
                    showNothingToDo(screen,
                        activity.getString(R.string.update_local_ahead_title),
                        activity.getString(R.string.update_local_ahead, current, "1.0.0"),
                        activity.getString(R.string.update_version_pill, current),
                    )
                UpdateLogic.Screen.NEWER -> showNewer(sample)
                UpdateLogic.Screen.DOWNLOADING -> {
                    showProgress(Badge.DOWNLOAD,
                        activity.getString(R.string.update_title),
                        activity.getString(R.string.update_downloading_pct, sample.versionName, 42),
                        indeterminate = false,
                        version = activity.getString(R.string.update_version_change, current, sample.versionName),
                        hint = activity.getString(R.string.update_downloading_hint),
                    ) { close() }
                    progressBar?.setProgressCompat(42, false)
                }
                UpdateLogic.Screen.READY -> show(
                    builder(
                        Badge.CHECK,
                        activity.getString(R.string.update_ready_title),
                        activity.getString(readyText(), sample.versionName),
                        activity.getString(R.string.update_version_pill, sample.versionName),
                    ).setPositiveButton(R.string.update_install) { _, _ -> close() }
                        .setNegativeButton(R.string.update_not_now) { _, _ -> close() },
                )
                UpdateLogic.Screen.ERROR -> showError(UpdateLogic.Problem.NETWORK)
                UpdateLogic.Screen.DEBUG -> show(
                    builder(
                        Badge.INFO,
                        activity.getString(R.string.update_title),
                        activity.getString(R.string.update_debug),
                        null,
                    ).setPositiveButton(R.string.ok) { _, _ -> close() },
                )
            }
        }

        override fun onDestroy(owner: LifecycleOwner) = close()

        // Listeners are removed before dismissing so that taking down a replaced dialog never
        // fires its cancel handler and closes the flow.
        private fun dismissDialog() {
            // This also nulls card, so in show() it must run before card is set from pendingCard.
            stopAutoClose()
            dialog?.setOnCancelListener(null)
            dialog?.setOnDismissListener(null)
            dialog?.dismiss()
            dialog = null
        }

        /** Show a built dialog in place of the current one — unless the flow is closed or the
         *  activity is going away, in which case the flow closes instead. */
        private fun show(b: MaterialAlertDialogBuilder, onCancel: () -> Unit = { close() }) {
            // A flow that is already closed lands in close(), which returns at once because it
            // only runs once.
            if (!closed && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && !activity.isFinishing) {
                dismissDialog()
                // pendingCard was set by builder(), which runs while the argument to show() is
                // evaluated, so it always belongs to this builder.
                card = pendingCard
                pendingCard = null
                // Back presses and outside taps cancel the dialog, and that runs onCancel. By
                // default onCancel closes the flow.
                val dialog = b.setOnCancelListener { onCancel() }.create()
                dialog.show()
                this.dialog = dialog
                return
            }
            close()
        }

        /** Start a dialog builder whose view is a freshly inflated [Card]. */
        private fun builder(
            badge: Badge,
            heading: String,
            text: String,
            version: String?,
            setup: (Card) -> Unit = {},
        ): MaterialAlertDialogBuilder {
            val builder = MaterialAlertDialogBuilder(activity)
            val card = Card.inflate(builder.context, badge, heading, text, version)
            setup(card)
            pendingCard = card
            return builder.setView(card.root)
        }

        private fun message(titleRes: Int, text: String) {
            show(
                builder(Badge.ERROR, activity.getString(titleRes), text, null)
                    .setPositiveButton(R.string.ok) { _, _ -> close() },
            )
        }

        // ── screens ────────────────────────────────────────────────────

        /** The failure screen, worded per cause. */
        private fun showError(problem: UpdateLogic.Problem) {
            show(
                builder(Badge.ERROR, activity.getString(R.string.update_error_title), reason(problem), null)
                    .setPositiveButton(R.string.ok) { _, _ -> close() },
            )
        }

        /** The nothing-to-do screens (up to date / local ahead): a tap on the card or outside it
         *  closes them, and they close by themselves after a timeout stretched by the user's
         *  accessibility settings. */
        private fun showNothingToDo(screen: UpdateLogic.Screen, heading: String, text: String, version: String) {
            show(
                builder(Badge.CHECK, heading, text, version) {
                    // The card is clickable, so screen readers get the heading, the text and a
                    // tap-to-close hint read as one label.
                    it.root.contentDescription = "$heading. $text " + activity.getString(R.string.update_tap_to_close)
                },
            )
            // Null means show() closed the flow instead of showing the screen.
            val card = this.card ?: return
            dialog?.setCanceledOnTouchOutside(true)
            card.root.setOnClickListener { close() }
            // A null timeout means this screen does not close by itself.
            UpdateLogic.autoCloseAfterMs(screen)?.let { ms ->
                val am = activity.getSystemService(AccessibilityManager::class.java)
                startAutoClose(
                    card,
                    am?.getRecommendedTimeoutMillis(
                        ms.toInt(),
                        AccessibilityManager.FLAG_CONTENT_ICONS or AccessibilityManager.FLAG_CONTENT_TEXT,
                    )?.toLong() ?: ms,
                )
            }
        }

        private var countdownTick: Runnable? = null

        /** A bar under the card that starts full and drains over [totalMs]; when it is empty the
         *  dialog fades out. */
        private fun startAutoClose(c: Card, totalMs: Long) {
            val bar = c.countdown
            bar.visibility = View.VISIBLE
            bar.progress = bar.max
            // Uptime is monotonic, so changing the wall clock does not speed up or stall the
            // countdown.
            val start = SystemClock.uptimeMillis()
            val tick = object : Runnable {
                override fun run() {
                    // The tick stops once the flow closes or another card replaces this one;
                    // stopAutoClose() nulls card.
                    if (closed || card !== c) return
                    val elapsed = SystemClock.uptimeMillis() - start
                    // The fraction is scaled to the bar's range, e.g. 0.25 with a max of 100 gives
                    // progress 25.
                    bar.progress = (UpdateLogic.countdownFraction(elapsed, totalMs) * bar.max).toInt()
                    // A 40 ms tick is about 25 updates a second.
                    if (elapsed >= totalMs) fadeOut() else bar.postDelayed(this, 40L)
                }
            }
            countdownTick = tick
            bar.postDelayed(tick, 40L)
        }

        /** True while the finished dialog is fading out. */
        private var fading = false

        /** Fade and shrink the dialog window over 700 ms, easing the dim away with it, then close. */
        private fun fadeOut() {
            // Without a dialog or window there is nothing to fade, so the flow closes at once.
            val dialog = this.dialog ?: run { close(); return }
            val window = dialog.window ?: run { close(); return }
            // Keeps a second call from restarting the animation partway through.
            if (fading) return
            fading = true
            val decorView = window.decorView
            // Captured once, so each frame scales from the starting dim. For example, 0.6 at
            // fraction 0.5 gives 0.3.
            val dimAmount = window.attributes.dimAmount
            decorView.animate()
                .alpha(0f)
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(UpdateLogic.FADE_MS)
                .setInterpolator(DecelerateInterpolator())
                .setUpdateListener { va ->
                    val attributes = window.attributes
                    attributes.dimAmount = dimAmount * (1f - va.animatedFraction)
                    // Window attributes must be assigned back for the new dim to take effect.
                    window.attributes = attributes
                }
                .withEndAction { close() }
                .start()
        }

        /** Stop the countdown and the fade animation. */
        private fun stopAutoClose() {
            // Callbacks are removed from the current card's bar before card is nulled below, or
            // the tick could not be reached.
            countdownTick?.let { t -> card?.countdown?.let { it.removeCallbacks(t) } }
            countdownTick = null
            if (fading) {
                // The update listener stays on the view's animator, so it is cleared together with
                // the end action before cancelling.
                dialog?.window?.decorView?.let { it.animate().setUpdateListener(null).withEndAction(null).cancel() }
            }
            fading = false
            card = null
        }

        /** A newer version is on offer: the versions, release notes if any, and the download size. */
        private fun showNewer(m: UpdateLogic.Manifest) {
            val body = buildString {
                append(activity.getString(R.string.update_available, m.versionName, appVersion(app)))
                // Release notes follow after a blank line, and only when present.
                m.notes?.let { append("\n\n").append(activity.getString(R.string.update_notes, it)) }
            }
            val b = builder(
                Badge.DOWNLOAD,
                activity.getString(R.string.update_available_title),
                body,
                activity.getString(R.string.update_version_change, appVersion(app), m.versionName),
            ) { c ->
                c.hint.text = activity.getString(R.string.update_size, Fmt.bytes(m.sizeBytes))
                c.hint.visibility = View.VISIBLE
            }.setPositiveButton(R.string.update_download) { _, _ -> download(m) }
                .setNegativeButton(R.string.update_not_now) { _, _ -> close() }
                .apply {
                    // Auto offers can be switched off right from the offer.
                    if (!manual) setNeutralButton(R.string.update_dont_show_again) { _, _ ->
                        setAutoOffers(activity, false)
                        Toast.makeText(activity, R.string.update_auto_off_toast, Toast.LENGTH_LONG).show()
                        close()
                    }
                }
            show(b)
        }

        /** A progress wait with a cancel button. */
        private fun showProgress(
            badge: Badge,
            heading: String,
            text: String,
            indeterminate: Boolean,
            version: String? = null,
            hint: String? = null,
            onCancel: () -> Unit,
        ) {
            val b = builder(badge, heading, text, version) {
                it.progress.isIndeterminate = indeterminate
                it.progress.visibility = View.VISIBLE
                it.hint.visibility = if (hint != null) View.VISIBLE else View.GONE
                it.hint.text = hint
                // These references let the download callback update this card's text and bar.
                progressText = it.text
                progressBar = it.progress
            }.setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
            show(b, onCancel)
            // Outside taps don't dismiss a progress screen.
            dialog?.setCanceledOnTouchOutside(false)
        }

        private fun download(m: UpdateLogic.Manifest) {
            // Cancels the earlier job so only the download job is tracked and cancelled by
            // close().
            job?.cancel()
            showProgress(
                Badge.DOWNLOAD,
                activity.getString(R.string.update_title),
                activity.getString(R.string.update_downloading, m.versionName),
                indeterminate = false,
                version = activity.getString(R.string.update_version_change, appVersion(app), m.versionName),
                hint = activity.getString(R.string.update_downloading_hint),
            ) { close() }
            job = activity.lifecycleScope.launch {
                when (val result = UpdateInstaller.download(app, m) { percent ->
                    // Progress arrives off the main thread; skip updates that land after close().
                    progressBar?.post {
                        if (closed) return@post
                        // A negative percent pins the bar at 0, while the text shows the value as
                        // given.
                        progressBar?.setProgressCompat(percent.coerceAtLeast(0), true)
                        progressText?.text = activity.getString(R.string.update_downloading_pct, m.versionName, percent)
                    }
                }) {
                    is UpdateInstaller.Download.Ready -> showReady(result)
                    is UpdateInstaller.Download.Refused -> showError(result.problem)
                }
            }
        }

        /** The verified APK is on disk. "Install" hands it on without closing the dialog by itself;
         *  "Not now" or cancelling deletes the file. */
        private fun showReady(r: UpdateInstaller.Download.Ready) {
            // Dropped so progress posts that arrive late cannot touch the replaced download card.
            progressText = null
            progressBar = null
            val b = builder(
                Badge.CHECK,
                activity.getString(R.string.update_ready_title),
                activity.getString(readyText(), r.manifest.versionName),
                activity.getString(R.string.update_version_pill, r.manifest.versionName),
            ).setPositiveButton(R.string.update_install, null)
                .setNegativeButton(R.string.update_not_now) { _, _ ->
                    r.file.delete()
                    close()
                }
            // Back or an outside tap deletes the downloaded file as well.
            show(b) {
                r.file.delete()
                close()
            }
            // The button exists only after the dialog is shown. If show() closed the flow instead,
            // dialog is null and nothing is set.
            dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener { install(r) }
        }

        /** The ready text names the install mechanism that will be tried first. */
        private fun readyText(): Int = when {
            UpdateInstaller.adbInstallAvailable(app) -> R.string.update_ready_adb
            UpdateInstaller.sessionInstallAvailable() -> R.string.update_ready_direct
            else -> R.string.update_ready
        }

        /** Install through adb if available, else through an install session, else by handing the
         *  file to the system installer. A mechanism that falls back is not tried again. */
        private fun install(r: UpdateInstaller.Download.Ready) {
            // Each mechanism is tried at most once, so when install() is called again after a
            // fallback it moves on to the next one.
            if (!adbTried && UpdateInstaller.adbInstallAvailable(app)) {
                adbTried = true
                showProgress(
                    Badge.DOWNLOAD,
                    activity.getString(R.string.update_title),
                    activity.getString(R.string.update_installing, r.manifest.versionName),
                    indeterminate = true,
                    version = activity.getString(R.string.update_version_pill, r.manifest.versionName),
                ) { close() }
                job = activity.lifecycleScope.launch {
                    when (val result = UpdateInstaller.installViaAdb(app, r.file, r.manifest)) {
                        is UpdateInstaller.AdbInstall.Installed -> close()
                        // Back to the ready screen, then on to the next mechanism.
                        is UpdateInstaller.AdbInstall.Fallback -> {
                            // The ready screen is rebuilt first; install() then replaces it with
                            // the next mechanism's progress screen, or stays on it if permission
                            // is missing.
                            showReady(r)
                            install(r)
                        }
                    }
                }
                return
            }
            // Checked only after adb, because the adb path is attempted before this permission
            // check.
            if (!UpdateInstaller.canRequestInstalls(activity)) {
                // Installs from this app are not allowed yet: explain and offer the settings page.
                UpdateInstaller.logInstallBlocked(app)
                // Shown directly rather than through show(), so it is not tracked as dialog. The
                // ready dialog stays open underneath and the flow stays open.
                val allowDialog = MaterialAlertDialogBuilder(activity)
                allowDialog.setView(Card.inflate(allowDialog.context, Badge.INFO, activity.getString(R.string.update_allow_title), activity.getString(R.string.update_allow), null).root)
                allowDialog.setPositiveButton(R.string.update_open_settings) { _, _ ->
                    // Marks the trip so resumeAfterPermission() can pick the flow up again.
                    prefs(activity).edit().putLong(KEY_RESUME_AT, System.currentTimeMillis()).apply()
                    // A failure to open settings is swallowed; the user stays on the ready screen.
                    runCatching {
                        activity.startActivity(UpdateInstaller.unknownSourcesIntent(activity))
                    }
                }
                    .setNegativeButton(R.string.update_not_now, null)
                    .show()
                return
            }
            // The file can be gone since the ready screen appeared, for example after a fallback.
            if (!r.file.exists()) {
                showError(UpdateLogic.Problem.STORAGE)
                return
            }
            if (!sessionTried && UpdateInstaller.sessionInstallAvailable()) {
                sessionTried = true
                showProgress(
                    Badge.DOWNLOAD,
                    activity.getString(R.string.update_title),
                    activity.getString(R.string.update_installing_direct, r.manifest.versionName),
                    indeterminate = true,
                    version = activity.getString(R.string.update_version_pill, r.manifest.versionName),
                ) { close() }
                job = activity.lifecycleScope.launch {
                    when (val result = UpdateInstaller.installViaSession(app, r.file, r.manifest)) {
                        is UpdateInstaller.SessionInstall.Installed -> close()
                        is UpdateInstaller.SessionInstall.NeedsConfirm -> {
                            // A failed confirm launch is ignored; the handoff is logged and the
                            // flow closes either way.
                            runCatching { activity.startActivity(result.confirm) }
                            UpdateInstaller.logInstallHandoff(app, r.manifest)
                            dismissDialog(); close()
                        }
                        // Back to the ready screen, then on to the next mechanism.
                        is UpdateInstaller.SessionInstall.Fallback -> {
                            showReady(r)
                            install(r)
                        }
                    }
                }
                return
            }
            // Last resort: hand the file to the system installer.
            try {
                activity.startActivity(UpdateInstaller.installIntent(activity, r.file))
                UpdateInstaller.logInstallHandoff(app, r.manifest)
                dismissDialog(); close()
            } catch (_: ActivityNotFoundException) {
                // No app on the device can handle the install intent.
                message(R.string.update_error_title, activity.getString(R.string.update_no_installer))
            } catch (_: IllegalArgumentException) {
                showError(UpdateLogic.Problem.STORAGE)
            }
        }

        /** The one-line explanation for each [UpdateLogic.Problem]. */
        private fun reason(problem: UpdateLogic.Problem): String = activity.getString(
            when (problem) {
                UpdateLogic.Problem.NETWORK -> R.string.update_err_network
                UpdateLogic.Problem.HTTP_STATUS -> R.string.update_err_http
                UpdateLogic.Problem.FORBIDDEN -> R.string.update_err_forbidden
                UpdateLogic.Problem.REDIRECT -> R.string.update_err_redirect
                UpdateLogic.Problem.BAD_MANIFEST, UpdateLogic.Problem.WRONG_PACKAGE,
                UpdateLogic.Problem.UNSAFE_URL, UpdateLogic.Problem.BAD_SHA256,
                UpdateLogic.Problem.BAD_SIZE -> R.string.update_err_manifest
                UpdateLogic.Problem.SIZE_MISMATCH, UpdateLogic.Problem.CHECKSUM -> R.string.update_err_mismatch
                UpdateLogic.Problem.NOT_AN_APK -> R.string.update_err_not_apk
                UpdateLogic.Problem.ARCHIVE_PACKAGE, UpdateLogic.Problem.ARCHIVE_VERSION ->
                    R.string.update_err_wrong_build
                UpdateLogic.Problem.NOT_NEWER -> R.string.update_err_not_newer
                UpdateLogic.Problem.UNSIGNED, UpdateLogic.Problem.CERT_MISMATCH -> R.string.update_err_signature
                UpdateLogic.Problem.STORAGE -> R.string.update_err_storage
            },
        )
    }
}
