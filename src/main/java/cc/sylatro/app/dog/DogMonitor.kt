package cc.sylatro.app.dog

import android.content.Context
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.BridgeService
import cc.sylatro.app.api.Sizing
import cc.sylatro.app.capability.ImageUtil
import cc.sylatro.app.judgment.Jev
import cc.sylatro.app.lancamera.LanCamera
import cc.sylatro.app.lancamera.RtspFrame
import cc.sylatro.app.vision.ChangeSettings
import cc.sylatro.app.vision.Grids
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The pet monitor: every [INTERVAL_MS] it photographs one of the chosen cameras (the phone's or a
 * LAN camera), asks the chosen models what the dog is doing, keeps the answers in [tracker],
 * samples the chosen microphones, and shows it all in [state] and the ongoing notification. In
 * auto mode it scans the cameras for the one with the dog; with pan search on it looks around a
 * LAN camera's last confirmed view when the dog went missing there.
 */
class DogMonitor(val app: BridgeApp) {
    internal val prefs = app.getSharedPreferences("dog_monitor", Context.MODE_PRIVATE)
    internal val _state = MutableStateFlow(restore())
    val state: StateFlow<DogStatus> = _state.asStateFlow()

    /** The dog's history on this phone. */
    val tracker = DogTracker().also { load(it, TRACKER_FILE) }

    /** The history the web portal sees: only what was recorded since its last reset. */
    val backendTracker = DogTracker().also { load(it, BACKEND_FILE) }

    val feeding = DogFeeding(app)

    /** Frames used in place of every camera (tests and demos); null takes real photos. */
    @Volatile var fakePhotos: List<ByteArray>? = null

    var cameraMode: String
        get() = _state.value.cameraMode
        @JvmName("assignCameraMode") set(value) = setCameraMode(value)

    /** When the last camera scan ended. */
    @Volatile internal var lastScanAt = 0L

    /** Bumped whenever the selection or running state changes; a search holds the value it began with. */
    @Volatile internal var cameraSelectionEpoch = 0L

    /** When each camera last started a search. */
    internal val searchAttempts = ConcurrentHashMap<String, Long>()

    /** The camera pose of the last confirmed sighting, where a search starts from. */
    class SearchAnchor(val pose: PetCameraSearch.Pose, val at: Long = System.currentTimeMillis())

    private val anchors = ConcurrentHashMap<String, SearchAnchor>()
    private val lastDogAt = ConcurrentHashMap<String, Long>()
    private val checks = DogChecks(ChangeSettings())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val photoCount = AtomicInteger()
    private var microphoneTurn = 0
    private var job: Job? = null
    @Volatile private var searchJob: Job? = null
    @Volatile private var scanJob: Job? = null

    /** Applies [f] to the state, counts the version and refreshes the notification. */
    internal fun change(f: (DogStatus) -> DogStatus) {
        val next = _state.updateAndGet { f(it).copy(version = it.version + 1) }
        DogNotifier.post(app, next, tracker)
    }

    private fun restore(): DogStatus {
        val pan = prefs.getBoolean("pan_search", false)
        val microphones = prefs.getString("microphones", "").orEmpty().split(',').filter { it.isNotEmpty() && DogAudio.valid(it) }
        return DogStatus(
            models = DogModels.restore(prefs.getStringSet("models", null), prefs.getString("model", null)),
            cameraMode = prefs.getString("camera_mode", null)?.takeIf { DogCamera.isMode(it) } ?: DogCamera.AUTO,
            cameras = prefs.getString("cameras", null).orEmpty().split(',').filter { DogCamera.isCamera(it) }
                .ifEmpty { listOf(DogCamera.REAR) },
            microphones = microphones,
            microphoneStatus = microphoneStatus(microphones),
            panSearchEnabled = pan,
            searchStatus = if (pan) "Pan search on" else "Pan search off",
        )
    }

    private fun microphoneStatus(microphones: List<String>) =
        if (microphones.isEmpty()) "Microphones off" else "Listening on ${microphones.size} microphone(s)"

    private fun load(tracker: DogTracker, name: String) {
        runCatching { tracker.load(JSONObject(File(app.filesDir, name).readText())) }
    }

    private fun save() {
        runCatching { File(app.filesDir, TRACKER_FILE).writeText(tracker.toJson().toString()) }
        runCatching { File(app.filesDir, BACKEND_FILE).writeText(backendTracker.toJson().toString()) }
    }

    @Synchronized fun start() {
        if (job?.isActive == true) return
        val now = System.currentTimeMillis()
        cameraSelectionEpoch++
        change { it.copy(running = true, startedAt = now, error = null, errorCode = null, day = tracker.day(now)) }
        job = scope.launch { run() }
    }

    /** Stops the monitor; [msg] and [reason] tell the owner and the API why, when it wasn't asked for. */
    @Synchronized fun stop(msg: String? = null, reason: String? = null) {
        job?.cancel(); job = null
        searchJob?.cancel(); searchJob = null
        scanJob?.cancel(); scanJob = null
        cameraSelectionEpoch++
        _state.updateAndGet {
            it.copy(running = false, scanning = false, searching = false, error = msg, errorCode = reason,
                version = it.version + 1)
        }
        DogNotifier.cancel(app)
    }

    private suspend fun run() {
        while (currentCoroutineContext().isActive) {
            try {
                cycle()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                change { it.copy(error = e.message ?: e.javaClass.simpleName) }
            }
            change { it.copy(nextScanAt = System.currentTimeMillis() + INTERVAL_MS) }
            delay(INTERVAL_MS)
        }
    }

    /** One round: rescan when due, one photo, one microphone sample, and a search when due. */
    private suspend fun cycle() {
        val s = _state.value
        if (s.cameraMode == DogCamera.AUTO && DogCamera.rescanDue(
                System.currentTimeMillis(), lastDogAt, lastScanAt, s.cameras, CameraSearchDelayRef(this))
        ) scan()
        currentCoroutineContext().ensureActive()
        val cameras = _state.value.cameras
        // A searching camera is photographed by its search alone.
        if (cameras.isNotEmpty() && searchJob?.isActive != true) {
            val n = photoCount.getAndIncrement()
            val camera = DogCamera.forPhoto(cameras, n)
            val bytes = photo(n, camera)
            val at = System.currentTimeMillis()
            change { it.copy(photos = it.photos + 1, frame = bytes, frameAt = at, frameCamera = camera) }
            val result = check(bytes, at, camera, Grids.fromJpeg(bytes), _state.value.models, inline = false)
            record(result, camera)
            currentCoroutineContext().ensureActive()
            if (result.tracked?.dog == true && camera.startsWith("lan:") && _state.value.panSearchEnabled)
                remember(camera)
        }
        listen()
        searchIfDue()
    }

    private suspend fun remember(camera: String) {
        val pose = runCatching {
            withContext(Dispatchers.IO) { rememberSearchPose(app.lanCameras.get(camera), this@DogMonitor) }
        }.getOrNull() ?: return
        anchors[camera] = SearchAnchor(pose)
    }

    /** Samples the next chosen microphone, and lets the feeding aim hear it. */
    private suspend fun listen() {
        val microphones = _state.value.microphones
        if (microphones.isEmpty()) return
        val source = microphones[Math.floorMod(microphoneTurn++, microphones.size)]
        try {
            val reading = DogAudio.sample(app, source) {
                _state.value.running && source in _state.value.microphones
            }
            change {
                it.copy(audioReadings = (it.audioReadings + reading).takeLast(MAX_AUDIO),
                    microphoneStatus = microphoneStatus(it.microphones))
            }
            feeding.heard(reading)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            change { it.copy(microphoneStatus = e.message ?: e.javaClass.simpleName) }
        }
    }

    private fun searchIfDue() {
        val s = _state.value
        if (!s.panSearchEnabled || searchJob?.isActive == true) return
        val now = System.currentTimeMillis()
        val latest = tracker.latest()
        for ((camera, anchor) in anchors) {
            if (now - anchor.at > PetCameraSearch.ANCHOR_MAX_AGE_MS) { anchors.remove(camera); continue }
            if (!PetCameraSearch.due(now, lastDogAt[camera], searchAttempts[camera],
                    latest?.let { it.dog && it.camera == camera } == true)) continue
            val enrolled = runCatching { app.lanCameras.get(camera) }.getOrNull() ?: continue
            val epoch = cameraSelectionEpoch
            val n = photoCount.getAndIncrement()
            searchJob = scope.launch {
                searchTask(scope, camera, "dog-search-" + UUID.randomUUID(), now, enrolled, anchor, epoch, n)
            }
            return
        }
    }

    /** Photographs every camera the monitor may use and picks the one(s) with the dog. */
    private suspend fun scan() {
        change { it.copy(scanning = true) }
        try {
            val scores = LinkedHashMap<String, Double>()
            for (camera in candidates()) {
                val n = photoCount.getAndIncrement()
                val bytes = try {
                    photo(n, camera)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    continue
                }
                val at = System.currentTimeMillis()
                val result = check(bytes, at, camera, Grids.fromJpeg(bytes), _state.value.models, inline = false)
                record(result, camera)
                result.primary?.let { scores[camera] = if (it.dog) it.dogP else 0.0 }
            }
            val now = System.currentTimeMillis()
            val choice = DogCamera.pick(scores, _state.value.cameras.firstOrNull(), now)
            lastScanAt = now
            change { if (it.cameraMode == DogCamera.AUTO) it.copy(cameras = choice.cameras, choice = choice) else it.copy(choice = choice) }
        } finally {
            change { it.copy(scanning = false) }
        }
    }

    /** The phone cameras when the camera is on, and the LAN cameras the owner added to the monitor. */
    private fun candidates(): List<String> =
        (if (app.settings.isOn("camera")) DogCamera.ALL else emptyList()) +
            (if (app.settings.isOn("lan_camera")) app.lanCameras.all().map { it.id }
                .filter { app.appDevices.allows("dog_monitor", it) } else emptyList())

    /** Looks for the camera with the dog now (a scan), whatever the rescan timing says. */
    fun findBestCamera() {
        if (scanJob?.isActive == true) return
        scanJob = scope.launch {
            try { scan() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                change { it.copy(error = e.message ?: e.javaClass.simpleName) }
            }
        }
    }

    /** Photo number [n] from [camera], sized as [PHOTO]; [token] is the motion lease a search holds. */
    suspend fun photo(n: Int, camera: String, token: String? = null): ByteArray {
        fakePhotos?.takeIf { it.isNotEmpty() }?.let { return it[Math.floorMod(n, it.size)] }
        val raw = if (camera.startsWith("lan:")) {
            RtspFrame.snapshot(app, app.lanCameras.get(camera))
        } else {
            val service = BridgeService.running ?: error("Open Sylatro before camera capture")
            app.registry.cameraLock.withLock {
                val capture = service.captureStarted("Pet monitor is taking a photo")
                try {
                    val warm = service.camera.warmUp(camera != DogCamera.FRONT, true)
                    try { service.camera.take(warm, false, null) } finally { service.camera.release(warm) }
                } finally {
                    service.captureEnded(capture)
                }
            }
        }
        return ImageUtil.prepare(raw, "image/jpeg", PHOTO).bytes
    }

    /** A photo from [camera] for the web portal, with the models' reading of it. */
    suspend fun portalPhoto(camera: String, token: String): Pair<ByteArray, Reading?> {
        val bytes = photo(photoCount.getAndIncrement(), camera, token)
        val result = check(bytes, System.currentTimeMillis(), camera, Grids.fromJpeg(bytes), _state.value.models, inline = true)
        return bytes to result.primary
    }

    /**
     * Asks [models] about [bytes]. [inline] checks (a search's or the portal's) always ask afresh,
     * since a quiet scene's reused answer says nothing about a view just turned to.
     */
    suspend fun check(
        bytes: ByteArray, at: Long, camera: String, grid: IntArray?, models: List<String>, inline: Boolean,
    ): DogChecks.Result = checks.check(camera, grid ?: IntArray(0), at, models, force = inline || grid == null) { model ->
        val answer = withContext(Dispatchers.IO) {
            if (model == "clef") Jev.ask(app, DogJev.clefState(), DogJev.questions("the attached photo"),
                route = Jev.CLEF_ROUTE, images = listOf(Jev.dataUrl(bytes)), applet = "dog")
            else Jev.ask(app, DogJev.state("photo"), DogJev.questions(),
                assets = JSONObject().put("photo", Jev.image(bytes)), route = Jev.JEV_ROUTE, applet = "dog")
        }
        DogJev.reading(at, answer, model, camera)
    }

    /** Keeps [result] from [camera]: the tracked reading in the histories, the counts in the state. */
    fun record(result: DogChecks.Result, camera: String) {
        val now = System.currentTimeMillis()
        result.tracked?.let { r ->
            tracker.add(r)
            if (app.remoteView.dogBackend) backendTracker.add(r)
            if (r.dog) lastDogAt[camera] = r.at
            save()
        }
        val failure = result.failures.values.firstOrNull()
        change {
            it.copy(
                verdicts = result.readings,
                asked = it.asked + result.readings.count { r -> !r.reused } + result.failures.size,
                unchanged = if (result.reused) it.unchanged + 1 else it.unchanged,
                missed = it.missed + result.missed,
                error = failure?.let { e -> e.message ?: e.javaClass.simpleName },
                errorCode = (failure as? Jev.Failure)?.reason,
                day = tracker.day(now),
            )
        }
        if (result.terminal) stop(failure?.message, (failure as? Jev.Failure)?.reason)
    }

    /** Auto, manual, or one camera alone. */
    fun setCameraMode(mode: String) {
        require(DogCamera.isMode(mode))
        cameraSelectionEpoch++
        prefs.edit().putString("camera_mode", mode).apply()
        change {
            if (DogCamera.isCamera(mode)) it.copy(cameraMode = mode, cameras = listOf(mode)) else it.copy(cameraMode = mode)
        }
        if (DogCamera.isCamera(mode)) prefs.edit().putString("cameras", mode).apply()
    }

    /** The owner's ranked camera list (manual mode). */
    fun setCameras(cameras: List<String>) {
        val list = cameras.filter { DogCamera.isCamera(it) }.distinct()
        if (list.isEmpty()) return setCameraMode(DogCamera.AUTO)
        cameraSelectionEpoch++
        prefs.edit().putString("camera_mode", DogCamera.MANUAL).putString("cameras", list.joinToString(",")).apply()
        change { it.copy(cameraMode = DogCamera.MANUAL, cameras = list) }
    }

    fun setModels(models: Set<String>) {
        val list = DogModels.restore(models, null)
        prefs.edit().putStringSet("models", list.toSet()).apply()
        change { it.copy(models = list) }
    }

    fun setModelEnabled(model: String, enabled: Boolean): Unit =
        setModels(DogModels.toggle(_state.value.models, model, enabled).toSet())

    fun setMicrophones(microphones: List<String>) {
        val list = microphones.filter { DogAudio.valid(it) }.distinct()
        prefs.edit().putString("microphones", list.joinToString(",")).apply()
        change { it.copy(microphones = list, microphoneStatus = microphoneStatus(list)) }
    }

    /** Drops the LAN microphones whose camera the owner no longer lets the monitor use. */
    fun pruneMicrophones(): Unit = setMicrophones(_state.value.microphones.filter {
        !it.startsWith("lan:") || app.appDevices.allows("dog_monitor", it)
    })

    /** Drops the microphones that the switch [name] ("mic", "lan_camera", "lan_camera_audio") fed. */
    fun revokeMicrophones(name: String): Unit = setMicrophones(_state.value.microphones.filter {
        if (name == "mic") it != DogAudio.BUILTIN else !it.startsWith("lan:")
    })

    fun setPanSearch(enabled: Boolean) {
        prefs.edit().putBoolean("pan_search", enabled).apply()
        if (!enabled) { searchJob?.cancel(); anchors.clear() }
        change { it.copy(panSearchEnabled = enabled, searchStatus = if (enabled) "Pan search on" else "Pan search off") }
    }

    fun clearHistory() {
        tracker.clear(); backendTracker.clear(); checks.clear(); lastDogAt.clear(); anchors.clear()
        save()
        change { it.copy(verdicts = emptyList(), audioReadings = emptyList(), day = tracker.day(System.currentTimeMillis())) }
    }

    /** Starts the portal's history afresh. */
    fun resetBackendHistory() {
        backendTracker.clear()
        save()
    }

    /** Each camera's quiet time before an auto-mode rescan, in seconds. */
    fun cameraSearchDelays(): JSONObject = JSONObject().also { o ->
        (DogCamera.ALL + app.lanCameras.all().map { it.id }).forEach { o.put(it, cameraSearchDelaySeconds(it)) }
    }

    fun cameraSearchDelaySeconds(id: String): Int = app.sensorSearchDelays.seconds(APPLICATION, id)

    /** null restores the default. */
    fun setCameraSearchDelay(id: String, seconds: Int?): Unit = app.sensorSearchDelays.set(APPLICATION, id, seconds)

    fun cameraSearchDelayMs(id: String): Long = cameraSearchDelaySeconds(id) * 1000L

    companion object {
        const val INTERVAL_MS = 10_000L
        const val APPLICATION = "dog_monitor"
        private const val MAX_AUDIO = 20
        private const val TRACKER_FILE = "dog_tracker.json"
        private const val BACKEND_FILE = "dog_backend_tracker.json"

        /** The size photos are kept and asked about at. */
        val PHOTO: Sizing.Spec = Sizing.PRESETS.getValue("agent")

        fun portalPhotosAllowed(
            context: CoroutineContext, authorized: () -> Unit, monitor: DogMonitor, camera: String, enrolled: LanCamera,
        ) = cc.sylatro.app.dog.portalPhotosAllowed(context, authorized, monitor, camera, enrolled)
    }
}

/**
 * Throws unless a portal photo of [camera] is still allowed: the caller's job active, [authorized]
 * passing, the portal on, the camera enabled and added to the monitor, and its enrollment unchanged.
 */
internal fun portalPhotosAllowed(
    context: CoroutineContext, authorized: () -> Unit, monitor: DogMonitor, camera: String, enrolled: LanCamera,
) {
    context.ensureActive()
    authorized()
    val app = monitor.app
    if (!app.remoteView.dogBackend || !app.settings.isOn("lan_camera") || !app.captureNotificationsOn() ||
        !app.appDevices.allows("dog_monitor", camera)
    ) throw IllegalStateException("Portal photo permission changed")
    val current = app.lanCameras.get(camera)
    if (current.host != enrolled.host || current.username != enrolled.username ||
        current.password != enrolled.password)
        throw IllegalStateException("Camera enrollment changed")
}
