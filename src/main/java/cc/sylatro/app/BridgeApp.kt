/*
 * Builds and wires the process-wide services when the app process starts. onCreate constructs most
 * services in a fixed order and stores them in lateinit fields. The outbound classifier hooks go
 * first, then settings, usage, agents, log and alerts, because later services read them. It then
 * registers listeners on settings, agents, interactions and feedback that link the services:
 * ending a tour, closing interactions of removed agents, ticking schedules and refreshing the
 * tile. Other services are lazy and built on first use. Listener run-state lives in a StateFlow
 * that is replaced through a function, and the companion's instance is only usable once onCreate
 * has begun.
 */
package cc.sylatro.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatDelegate
import cc.sylatro.app.adb.AdbClient
import cc.sylatro.app.adb.SuperPowers
import cc.sylatro.app.alerts.Alerts
import cc.sylatro.app.api.RequestState
import cc.sylatro.app.appdevices.AppDeviceAccess
import cc.sylatro.app.appdevices.AppDeviceRules
import cc.sylatro.app.appdevices.SensorSearchDelays
import cc.sylatro.app.capability.Registry
import cc.sylatro.app.capability.SpeakerQueue
import cc.sylatro.app.capture.CaptureStore
import cc.sylatro.app.core.AgentRegistry
import cc.sylatro.app.core.CallbackStore
import cc.sylatro.app.core.CrashReports
import cc.sylatro.app.core.PendingKeyVault
import cc.sylatro.app.core.Settings
import cc.sylatro.app.core.Usage
import cc.sylatro.app.dog.DogMonitor
import cc.sylatro.app.feedback.FeedbackNotifier
import cc.sylatro.app.feedback.FeedbackStatusSyncWorker
import cc.sylatro.app.feedback.FeedbackStore
import cc.sylatro.app.feedback.FeedbackUploadWorker
import cc.sylatro.app.feedback.TeamKeys
import cc.sylatro.app.interact.CallbackDispatcher
import cc.sylatro.app.interact.InteractionNotifier
import cc.sylatro.app.interact.InteractionStore
import cc.sylatro.app.interact.NotifRules
import cc.sylatro.app.lan.LanStore
import cc.sylatro.app.lancamera.FramingSessions
import cc.sylatro.app.lancamera.LanCameras
import cc.sylatro.app.listen.WakeListener
import cc.sylatro.app.log.DeviceDiagnostics
import cc.sylatro.app.log.LogStore
import cc.sylatro.app.outbound.Classifier
import cc.sylatro.app.outbound.Outbound
import cc.sylatro.app.outbound.OutboundStore
import cc.sylatro.app.ownerapi.OwnerActions
import cc.sylatro.app.ownerapi.ResourceDownloads
import cc.sylatro.app.planned.ClipboardRequests
import cc.sylatro.app.planned.Hardware
import cc.sylatro.app.planned.NotificationMemory
import cc.sylatro.app.planned.ScreenGrants
import cc.sylatro.app.planned.Transfers
import cc.sylatro.app.platform.AgentPlatform
import cc.sylatro.app.power.DefaultAccess
import cc.sylatro.app.relay.RelayPush
import cc.sylatro.app.relay.RelayStore
import cc.sylatro.app.remoteview.RemoteView
import cc.sylatro.app.remoteview.RemoteViewLines
import cc.sylatro.app.schedule.Schedules
import cc.sylatro.app.tour.TourManager
import cc.sylatro.app.ui.VersionStamp
import cc.sylatro.app.ui.common.AgentConnectionSound
import cc.sylatro.app.ui.home.ListenerTile
import cc.sylatro.app.ui.interactions.SpeakHook
import cc.sylatro.app.update.UpdateInstaller
import cc.sylatro.app.update.UpdateLogic
import cc.sylatro.app.watch.Watches
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Process-wide singletons. */
class BridgeApp : Application() {

    /**
     * Each lateinit field is assigned in onCreate; reading one before its assignment throws
     * UninitializedPropertyAccessException, so the order of assignments there must be kept.
     */
    lateinit var settings: Settings
    lateinit var usage: Usage
    lateinit var agents: AgentRegistry
    lateinit var log: LogStore
    lateinit var alerts: Alerts
    lateinit var registry: Registry
    lateinit var screenGrants: ScreenGrants
    lateinit var hardware: Hardware
    lateinit var transfers: Transfers
    lateinit var clipboardRequests: ClipboardRequests
    lateinit var vault: PendingKeyVault
    lateinit var feedback: FeedbackStore
    lateinit var interactions: InteractionStore
    lateinit var speaker: SpeakerQueue
    lateinit var tours: TourManager
    lateinit var wake: WakeListener
    lateinit var callbacks: CallbackStore
    lateinit var callbackDispatcher: CallbackDispatcher
    lateinit var watches: Watches
    lateinit var schedules: Schedules
    /** True once the speaker is initialised. */
    fun speakerReady(): Boolean = this::speaker.isInitialized
    lateinit var remoteView: RemoteView

    /**
     * These lazy services are built on first access, not in onCreate, so the order they are built
     * in follows whichever caller reaches them first.
     */
    val cameraFraming by lazy { FramingSessions(this) }
    val lanDevices by lazy { LanStore(this) }
    val lanCameras by lazy { LanCameras(this) }
    val sensorSearchDelays by lazy {
        // commit(), not apply(): a failed write throws instead of being lost silently
        val prefs = getSharedPreferences("application_sensor_search_delays", MODE_PRIVATE)
        // The reader returns null when the key is absent, so "never stored" is told apart from a
        // stored value; the 60 fallback is never reached because contains is checked first. The
        // writer removes the key when given null, and check() throws IllegalStateException when
        // commit returns false.
        SensorSearchDelays({ key ->
            if (prefs.contains(key)) prefs.getInt(key, 60)
            else null
        }, { key, seconds ->
            check(
                prefs.edit()
                    .also { edit -> if (seconds == null) edit.remove(key) else edit.putInt(key, seconds) }
                    .commit()
            )
        })
    }
    /**
     * Built with the ids of the LAN cameras known at first access; reading dog inside onChanged
     * constructs DogMonitor if nothing has yet.
     */
    val appDevices by lazy {
        AppDeviceAccess(this, lanCameras.all().map { it.id }).also { access ->
            access.onChanged = { ids ->
                val state = dog.state.value
                // a monitored microphone is keyed lan:<id> — revoking that device's access must
                // stop what it feeds
                if (state.microphones.any { it.startsWith("lan:") && !access.allows("dog_monitor", it) })
                    this.dog.pruneMicrophones()
                // stop only when a watched camera's access is actually gone
                if (AppDeviceRules.shouldStopMonitor(
                        state.running, state.cameraMode == "auto", state.cameras, ids
                    ) { access.allows("dog_monitor", it) }
                ) this.dog.stop(
                    getString(R.string.app_device_revoked), reason = "device_access_removed"
                )
            }
        }
    }
    val ownerFeatures by lazy { OwnerActions(this) }
    val resourceDownloads by lazy { ResourceDownloads(this) }
    val dog by lazy { DogMonitor(this) }
    val policy by lazy { Policy(this) }
    val audit by lazy { PlatformAudit(this) }
    val platform by lazy { AgentPlatform(this) }
    val captures by lazy { CaptureStore(this) }
    /**
     * Assigned in startOutboundLog, near the very start of onCreate.
     */
    lateinit var outbound: OutboundStore
    val pairing = Pairing()
    val adb by lazy { AdbClient(this) }
    val requests = RequestState()
    /** Run-state of the listener. */
    private val _listener = MutableStateFlow(ListenerState())
    val listener: StateFlow<ListenerState> get() = _listener

    /**
     * f receives the current state and returns its replacement, usually through copy(), e.g.
     * updateListener { it.copy(micReady = true) }.
     */
    fun updateListener(f: (ListenerState) -> ListenerState) {
        _listener.value = f(_listener.value)
    }

    /**
     * Called at the end of onCreate. "light" and "dark" force a mode; any other value, including
     * an unknown one, follows the system.
     */
    fun applyAppearance() {
        AppCompatDelegate.setDefaultNightMode(
            when (settings.appearance) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark"  -> AppCompatDelegate.MODE_NIGHT_YES
                else    -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }

    /**
     * An immutable snapshot; the defaults describe a stopped listener with port 0 and startedAt 0.
     */
    data class ListenerState(
        val running: Boolean = false,
        val boundTo: List<String> = emptyList(),
        val magicDns: String? = null,
        val port: Int = 0,
        val startedAt: Long = 0,
        val cameraReady: Boolean = false,
        val micReady: Boolean = false,
        val bindError: String? = null,
        /** What is currently capturing. */
        val capturing: String? = null,
        val startedInBackground: Boolean = false,
    ) {
        /**
         * Needs both flags: running = true with an empty boundTo still reads as not listening.
         */
        val listening get() = running && boundTo.isNotEmpty()
    }

    private fun startOutboundLog() {
        outbound = OutboundStore(this)
        // which compartment each recipient joins — must exist before anything dials out
        Classifier.teamHosts = setOfNotNull(
            runCatching { URI(BuildConfig.FEEDBACK_URL).host }.getOrNull(),
            "status-relay.example",
        )
        Classifier.updateHosts = setOf(UpdateLogic.HOST)
        // resolved from the live store so a relay change follows immediately
        val relays = RelayStore(this)
        // A function rather than a set, so relays.base is read again on every classification.
        Classifier.relayHosts = { setOfNotNull(runCatching { URI(relays.base).host }.getOrNull()) }
        // read the switches from the settings file directly rather than building Settings here
        val outPrefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Both lambdas read the preferences on each call, so toggling a switch applies at once. A
        // missing key means recording is on and calls are not paused.
        Outbound.recording = { outPrefs.getBoolean("outbound_log", true) }
        Outbound.paused = { outPrefs.getBoolean("external_calls_paused", false) }
        // append is bound to the store just created, so every recorded call lands in this
        // OutboundStore.
        Outbound.attach(outbound::append)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so anything constructed below can already reach BridgeApp.instance.
        instance = this
        // before anything else
        VersionStamp.install(this)
        startOutboundLog()
        CrashReports.start(this)
        RelayPush.init(this)
        // Settings is created only after the outbound, crash and relay setup, so those calls
        // cannot use this field.
        settings = Settings(this)
        // Each switch change is counted as "switch:<name>:on" or ":off". Turning "mic" off counts
        // "switch:mic:off" and calls dog.revokeMicrophones("mic"), which builds the lazy
        // DogMonitor if needed.
        usage = Usage(this).also { u ->
            settings.onSwitch = { name, on ->
                u.count("switch:$name:${if (on) "on" else "off"}")
                if (!on && name in setOf("mic", "lan_camera", "lan_camera_audio")) {
                    // turning any sensor OFF must reach a running stream
                    dog.revokeMicrophones(name)
                }
            }
        }
        // Agent storage is chosen by settings, which is why settings must already exist.
        agents = AgentRegistry(settings.agentStorage(this)).also { reg ->
            // play the connection sound on first use
            reg.onFirstUse = { AgentConnectionSound.play(this) }
            reg.onKeyRetired = { id -> TeamKeys.retire(this, id) }
        }
        // Retention is passed as a lambda, so a changed setting applies without rebuilding the
        // log.
        log = LogStore(this) { settings.retention() }
        // The hook is set only once alerts exist; entries appended before this point are not
        // forwarded.
        alerts = Alerts(this).also { log.onAppended = { e ->
            // live-home lines update the desktop applet, not the Alerts feed — see isAppletDiagnostic
            if (!RemoteViewLines.isAppletDiagnostic(e)) it.onLog(e)
        } }
        // a failure here must not stop the rest of startup
        runCatching { alerts.poke() }
        // The scan can be slow, so it runs off the main thread.
        Thread({ runCatching { DeviceDiagnostics.archiveExits(this, log) } },
            "sylatro-exit-archive").apply { isDaemon = true; start() }
        createChannels()
        // listFiles returns null when the directory is missing, and then nothing is deleted.
        File(cacheDir, "uploads").listFiles()?.forEach { it.delete() }
        registry = Registry(this)
        screenGrants = ScreenGrants(this)
        hardware = Hardware(this)
        transfers = Transfers(this)
        clipboardRequests = ClipboardRequests(this)
        // Remembered notifications are dropped once the listener or the notifications switch is off.
        settings.addListener {
            if (!settings.listenerEnabled || !settings.isOn("notifications")) {
                NotificationMemory.clear()
            }
        }
        vault = PendingKeyVault(this)
        feedback = FeedbackStore(this, uploadEnabled = { settings.feedbackUpload })
        interactions = InteractionStore(this)
        speaker = SpeakerQueue(this)
        tours = TourManager(this)
        wake = WakeListener(this)
        // An agent revoked *during* a tour must stop talking, not just stop being addressable.
        agents.addListener {
            // A tour continues only if its agent still exists and allows all four of tour,
            // interactions, location and speaker; a deleted agent gives null, which counts as
            // false.
            tours.current()?.let { tour ->
                val ok = agents.get(tour.agentId)?.let {
                    it.allows("tour") && it.allows("interactions") &&
                        it.allows("location") && it.allows("speaker")
                } ?: false
                if (!ok) tours.end("Agent access revoked")
            }
            // Runs on every agent change, whether or not a tour is active.
            speaker.recheckAccess()
        }
        callbacks = CallbackStore(this)
        callbackDispatcher = CallbackDispatcher(this, callbacks)
        // Registered before recoverInterruptedTours runs, so any events that call raises reach the
        // dispatcher.
        interactions.addEventListener { callbackDispatcher.onEvent(it) }
        interactions.recoverInterruptedTours()
        watches = Watches(this)
        // Watches and schedules start right after construction; the listeners below only nudge
        // them.
        watches.start()
        schedules = Schedules(this)
        schedules.start()
        settings.addListener { schedules.tickSoon() }
        agents.addListener { schedules.onAgentsChanged() }
        // Spoken delivery is skipped while a call is active.
        SpeakHook.speak = { _, agent, title, text ->
            if (!speaker.inCall()) speaker.speakText("owner", agent, NotifRules.utterance(agent, title, text), wait = true)
        }
        feedback.onStatusChange { status -> FeedbackNotifier.statusChanged(this, status) }
        // A new feedback item and queued history both enqueue the same upload worker.
        feedback.onCreated { FeedbackUploadWorker.enqueue(this) }
        feedback.onHistoryQueued { FeedbackUploadWorker.enqueue(this) }
        // upload anything sent before a process death
        FeedbackUploadWorker.enqueue(this)
        FeedbackStatusSyncWorker.schedule(this)
        // Both are wrapped so that an exception does not abort the rest of onCreate.
        runCatching { SuperPowers.finishIfInterrupted(this) }
        runCatching { DefaultAccess.healOverAdb(this) }
        interactions.addListener { i, what -> InteractionNotifier.onChange(this, i, what) }
        // Open interactions of a removed agent are cancelled and logged. Diffed against what
        // we last saw so an unrelated edit does not close anything.
        var seen = agents.all().associate { it.id to it.name }
        agents.addListener {
            val now = agents.all().associate { it.id to it.name }
            // Example: seen {a: Ann, b: Bo} and now {a: Ann} gives gone {b: Bo}, and only Bo's
            // interactions close. Renaming Ann keeps the keys, so nothing closes.
            val gone = seen - now.keys
            seen = now
            if (gone.isNotEmpty()) closeRemoved(gone)
        }
        // Once at start: open interactions whose agent is already gone.
        closeRemoved((interactions.agentsWithOpen() - seen.keys).associateWith { "a removed agent" })
        // Refresh the tile whenever the listener switch changes.
        var wasEnabled = settings.listenerEnabled
        settings.addListener {
            if (settings.listenerEnabled != wasEnabled) {
                wasEnabled = settings.listenerEnabled
                ListenerTile.requestUpdate(this)
            }
        }
        agents.addListener {
            // Agent changes recheck platform credentials and downloads; settings changes recheck
            // downloads too.
            platform.recheckCredentials()
            resourceDownloads.stopRevoked()
        }
        settings.addListener { resourceDownloads.stopRevoked() }
        // Reading the lazy property constructs AgentPlatform now instead of on first use.
        platform    // initialise the platform eagerly
        wake.start()
        // The wake listener is started before its sync hook is registered; later agent changes
        // then call sync.
        agents.addListener { wake.sync() }
        // The remote view is started near the end, after the services above exist.
        remoteView = RemoteView(this)
        remoteView.start()
        applyAppearance()
    }

    /**
     * closeAllFor returns how many it cancelled. Nothing is logged for zero; 1 gives "1 open
     * interaction" and 3 gives "3 open interactions".
     */
    private fun closeRemoved(gone: Map<String, String>) {
        gone.forEach { (id, name) ->
            val cancelled = interactions.closeAllFor(id)
            if (cancelled > 0) log.system("audit", "interaction",
                "Cancelled $cancelled open interaction${if (cancelled == 1) "" else "s"} " +
                    "from $name: the agent was removed")
        }
    }

    companion object {
        /**
         * Assigned at the top of onCreate and only settable from inside this class.
         */
        lateinit var instance: BridgeApp
            private set

        const val CHANNEL_LISTENER = "listener"
        const val CHANNEL_CAPTURE = "capture"
        /**
         * Same value as CHANNEL_CAPTURE, so both constants name one channel.
         */
        const val CAPTURE_CHANNEL = "capture"
        const val INTERACTION_CHANNEL = "platform_interactions"
    }

    /**
     * On Android, creating a channel whose id already exists updates its name and description but
     * keeps the user's importance setting, so this is safe to run on every start.
     */
    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(INTERACTION_CHANNEL, "Agent control requests", NotificationManager.IMPORTANCE_DEFAULT)
        )
        nm.deleteNotificationChannel("bridge") // no longer used

        // Quiet listener status, silent capture progress, and high-priority question delivery.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_LISTENER, getString(R.string.channel_listener), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.channel_listener_desc) }
        )
        // setSound(null, null) keeps capture updates silent despite default importance.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_CAPTURE, getString(R.string.channel_capture), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = getString(R.string.channel_capture_desc); setSound(null, null) }
        )
        nm.createNotificationChannel(
            NotificationChannel("questions", getString(R.string.channel_questions), NotificationManager.IMPORTANCE_HIGH)
                .apply { description = getString(R.string.channel_questions_desc) }
        )
        nm.createNotificationChannel(
            NotificationChannel("notices", getString(R.string.channel_notices), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = getString(R.string.channel_notices_desc) }
        )
        // The feedback channel and the stale-update cleanup also run here, once per process start.
        FeedbackNotifier.createChannel(this)
        // clean up stale update files
        UpdateInstaller.cleanStale(this)
    }

    /** True when the app's notifications and the capture channel are both enabled. */
    fun captureNotificationsOn(): Boolean =
        getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            (getSystemService(NotificationManager::class.java)
                .getNotificationChannel(CHANNEL_CAPTURE)?.importance ?: NotificationManager.IMPORTANCE_NONE) !=
                NotificationManager.IMPORTANCE_NONE
}
