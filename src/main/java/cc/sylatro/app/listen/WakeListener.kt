package cc.sylatro.app.listen

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import androidx.core.app.NotificationCompat
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.capability.granted
import cc.sylatro.app.capability.isoAt
import cc.sylatro.app.capture.CaptureRules
import cc.sylatro.app.capture.CaptureStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Recognizer

/**
 * Listens to the microphone (16 kHz mono) for the owner's wake words and, when the owner switched
 * sound alerts on, for loud sounds. A recognised phrase sends what follows it to the phrase's agent
 * as a `listen.heard` event; a loud sound sends `sound.heard` to the sound agent. Audio leaves the
 * microphone loop only as a kept clip, when a word or the sound config asks for it.
 */
class WakeListener(private val app: BridgeApp) {

    sealed class State {
        /** Not listening, with the reason token (see [missing]). */
        data class Off(val reason: String) : State()
        object Listening : State()
        /** A wake word was heard and what follows is being taken down. */
        data class Hearing(val phrase: String) : State()
        /** Listening stopped for a while: "muted", "call" or "mic" (someone else records). */
        data class Paused(val reason: String) : State()
    }

    /** What the running listener listens for: wake words (maybe none) and the sound config (maybe none). */
    class Running(val words: List<WakeWord>, val sound: SoundConfig?) {
        fun same(o: Running?) = o != null && o.words == words && o.sound == sound
    }

    /** The last wake word heard, for the wake-words screen. */
    class Hit(val at: Long, val phrase: String, val agentName: String, val transcript: String)

    /** The last loud sound heard, for the wake-words screen. */
    class SoundHit(val at: Long, val seconds: Double, val peakDbfs: Double)

    /** A kept clip, as the clip routes and Clef read it. */
    class Clip(val id: String, val heardAt: Long, val durationS: Double, val wav: ByteArray)

    val model = WakeModel(app)

    private val _state = MutableStateFlow<State>(State.Off("no_wake_words"))
    val state: StateFlow<State> get() = _state

    @Volatile var running: Running? = null; private set
    @Volatile var lastHit: Hit? = null; private set
    @Volatile var lastSound: SoundHit? = null; private set

    private val prefs = app.getSharedPreferences("wake", Context.MODE_PRIVATE)
    /** When the owner's mute ends (epoch ms); 0 when not muted. */
    val mutedUntil: Long get() = prefs.getLong("muted_until", 0L)

    private var thread: Thread? = null
    /** Sound events sent in the last hour, for the hourly cap. */
    private val soundTimes = ArrayDeque<Long>()

    // ---- what the owner set ----

    fun words(): List<WakeWord> = WakeRules.fromJson(app.settings.wakeWords)

    fun saveWords(words: List<WakeWord>) { app.settings.wakeWords = WakeRules.toJson(words) }

    fun soundConfig(): SoundConfig? = SoundConfig.fromJson(app.settings.soundsConfig.ifBlank { null })

    fun saveSoundConfig(config: SoundConfig) { app.settings.soundsConfig = config.toJson().toString() }

    fun mute() { prefs.edit().putLong("muted_until", System.currentTimeMillis() + WakeRules.MUTE_MS).apply() }

    fun unmute() { prefs.edit().remove("muted_until").apply() }

    /** The words whose agent is still there and may get them. */
    private fun activeWords(): List<WakeWord> = words().filter { w ->
        app.agents.get(w.agentId)?.let { !it.paused && it.allows("wakewords") } == true
    }

    /** The sound config, when its agent is still there and may get sounds. */
    private fun activeSound(): SoundConfig? = soundConfig()?.takeIf { c ->
        app.agents.get(c.agentId)?.let { !it.paused && it.allows("sounds") } == true
    }

    // ---- why not listening ----

    /** What the microphone loop itself needs, as a reason token; null when it can run. */
    private fun micMissing(): String? = when {
        !granted(app, Manifest.permission.RECORD_AUDIO) -> "permission:RECORD_AUDIO"
        !app.captureNotificationsOn() -> "notifications_off"
        !app.settings.listenerEnabled || !app.listener.value.running -> "listener_off"
        !app.listener.value.micReady -> "open_app_once"
        else -> null
    }

    /** Why wake words are not listened for, as a reason token; null when they are (or can be). */
    fun missing(): String? = when {
        !app.settings.isOn("wakewords") -> "disabled"
        !model.ready -> "model_missing"
        else -> micMissing() ?: if (activeWords().isEmpty()) "no_wake_words" else null
    }

    /** Why sounds are not listened for, as a reason token; null when they are (or can be). */
    fun soundsMissing(): String? = when {
        !app.settings.isOn("sounds") -> "disabled"
        !granted(app, Manifest.permission.RECORD_AUDIO) -> "permission:RECORD_AUDIO"
        activeSound() == null -> "no_agent"
        else -> micMissing()
    }

    // ---- running ----

    /** Starts following the settings, the listener service and the model, and listens if it should. */
    fun start() {
        app.settings.addListener { sync() }
        model.onChange = { sync() }
        Thread({
            var last = app.listener.value
            while (true) {
                Thread.sleep(2_000)
                val now = app.listener.value
                // The service's microphone comes and goes: follow it.
                if (now.running != last.running || now.micReady != last.micReady) sync()
                last = now
            }
        }, "wake-watch").apply { isDaemon = true }.start()
        sync()
    }

    /** Brings the microphone loop in line with the settings: starts, restarts or stops it. */
    @Synchronized
    fun sync() {
        val words = if (missing() == null) activeWords() else emptyList()
        val sound = if (soundsMissing() == null) activeSound() else null
        val next = if (words.isEmpty() && sound == null) null else Running(words, sound)
        if (next == null) {
            stop()
            _state.value = State.Off(
                (if (app.settings.isOn("wakewords") || !app.settings.isOn("sounds")) missing() else soundsMissing())
                    ?: "disabled")
            notifyState()
            return
        }
        if (next.same(running) && thread?.isAlive == true) return
        stop()
        running = next
        thread = Thread({ loop(next) }, "wake-listener").apply { isDaemon = true; start() }
    }

    private fun stop() {
        running = null
        thread?.interrupt()
        thread = null
    }

    /** Why the loop should not use the microphone right now; null when it may. */
    private fun pauseReason(record: AudioRecord?): String? = when {
        mutedUntil > System.currentTimeMillis() -> "muted"
        app.speakerReady() && app.speaker.inCall() -> "call"
        record != null && silenced(record) -> "mic"
        else -> null
    }

    /** Android hands the microphone to the newest recorder and feeds the others silence. */
    private fun silenced(record: AudioRecord): Boolean = Build.VERSION.SDK_INT >= 29 && runCatching {
        app.getSystemService(AudioManager::class.java).activeRecordingConfigurations
            .any { it.clientAudioSessionId == record.audioSessionId && it.isClientSilenced }
    }.getOrDefault(false)

    @SuppressLint("MissingPermission")
    private fun openMic(): AudioRecord? = runCatching {
        val min = AudioRecord.getMinBufferSize(WakeRules.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, WakeRules.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME_BYTES * 4))
    }.getOrNull()?.let { r ->
        if (r.state == AudioRecord.STATE_INITIALIZED && runCatching { r.startRecording() }.isSuccess) r
        else { r.release(); null }
    }

    private fun grammarRecognizer(run: Running): Recognizer? =
        if (run.words.isEmpty()) null
        else model.open()?.let { m -> runCatching { Recognizer(m, WakeRules.SAMPLE_RATE.toFloat(), WakeRules.grammar(run.words)).apply { setWords(true) } }.getOrNull() }

    /** What follows a wake word: its audio and what the full-vocabulary recogniser made of it. */
    private class Following(val word: WakeWord, val at: Long, val recognizer: Recognizer?) {
        val pause = WakeRules.PauseDetector(FRAME_MS)
        val pcm = ByteArrayOutputStream()
        val text = StringBuilder()
        fun add(json: String) {
            val t = runCatching { JSONObject(json).optString("text") }.getOrDefault("")
            if (t.isNotBlank()) { if (text.isNotEmpty()) text.append(' '); text.append(t) }
        }
    }

    /** A loud sound being taken down. */
    private class Sound(val at: Long) { val pcm = ByteArrayOutputStream() }

    private fun loop(run: Running) {
        var record: AudioRecord? = null
        var words: Recognizer? = null
        var following: Following? = null
        var sound: Sound? = null
        val detector = run.sound?.let { WakeRules.SoundDetector(it.sensitivity, FRAME_MS) }
        // The two frames before a sound opens belong to its clip.
        val preRoll = ArrayDeque<ByteArray>()
        val buf = ByteArray(FRAME_BYTES)
        var checked = 0L
        try {
            while (running === run && !Thread.currentThread().isInterrupted) {
                val now = System.currentTimeMillis()
                if (record == null || now - checked >= 1_000) {
                    checked = now
                    val pause = pauseReason(record)
                    if (pause != null) {
                        following?.let { finishHeard(it, "interrupted") }
                        following = null
                        record?.let { runCatching { it.stop() }; it.release() }
                        record = null
                        if (_state.value != State.Paused(pause)) { _state.value = State.Paused(pause); notifyState() }
                        Thread.sleep(1_000)
                        continue
                    }
                }
                if (record == null) {
                    record = openMic()
                    if (record == null) {
                        _state.value = State.Off("open_app_once"); notifyState()
                        Thread.sleep(5_000)
                        continue
                    }
                    words?.close()
                    words = grammarRecognizer(run)
                    _state.value = State.Listening; notifyState()
                }
                val n = read(record, buf)
                if (n <= 0) {
                    if (n < 0) { runCatching { record.stop() }; record.release(); record = null }
                    Thread.sleep(50); continue
                }
                val frame = buf.copyOf(n)
                val level = WakeRules.rms(frame, n)

                // Sounds: a loud stretch of up to 10 s.
                if (detector != null) {
                    when (detector.feed(level)) {
                        WakeRules.SoundDetector.Ev.START -> sound = Sound(now - 2 * FRAME_MS).also { s ->
                            preRoll.forEach { s.pcm.write(it) }
                            s.pcm.write(frame)
                        }
                        WakeRules.SoundDetector.Ev.END -> sound?.let { s ->
                            s.pcm.write(frame)
                            soundHeard(run.sound!!, s, detector.durationMs / 1000.0, detector.peakRms, detector.meanRms)
                        }.also { sound = null }
                        null -> sound?.pcm?.write(frame)
                    }
                    preRoll.addLast(frame)
                    while (preRoll.size > 2) preRoll.removeFirst()
                }

                // Wake words: the grammar recogniser, then what follows until a pause.
                val f = following
                if (f != null) {
                    f.pcm.write(frame)
                    f.recognizer?.let { r -> if (r.acceptWaveForm(frame, n)) f.add(r.result) }
                    val end = f.pause.feed(level)
                    if (end != null) {
                        finishHeard(f, WakeRules.endedBy(end))
                        following = null
                        words?.close()
                        words = grammarRecognizer(run)
                        _state.value = State.Listening; notifyState()
                    }
                } else if (words != null) {
                    val json = if (words.acceptWaveForm(frame, n)) words.result else words.partialResult
                    val hit = WakeRules.match(json, run.words)
                    if (hit != null) {
                        following = Following(hit.wake, now,
                            model.open()?.let { m -> runCatching { Recognizer(m, WakeRules.SAMPLE_RATE.toFloat()) }.getOrNull() })
                        _state.value = State.Hearing(WakeRules.normalize(hit.wake.phrase)); notifyState()
                    }
                }
            }
        } catch (_: InterruptedException) {
        } finally {
            record?.let { runCatching { it.stop() }; it.release() }
            words?.close()
            following?.recognizer?.close()
        }
    }

    private fun read(record: AudioRecord, buf: ByteArray): Int {
        var got = 0
        while (got < buf.size) {
            val n = record.read(buf, got, buf.size - got)
            if (n <= 0) return if (got == 0) n else got
            got += n
        }
        return got
    }

    // ---- events ----

    private fun finishHeard(f: Following, endedBy: String) {
        f.recognizer?.let { r -> f.add(r.finalResult); r.close() }
        val agent = app.agents.get(f.word.agentId) ?: return
        if (!agent.allows("wakewords")) return
        val pcm = f.pcm.toByteArray()
        val durationS = pcm.size / 2.0 / WakeRules.SAMPLE_RATE
        val transcript = f.text.toString()
        val kept = if (f.word.sendClip && pcm.isNotEmpty()) keep(agent.id, CaptureRules.WAKE_CLIP, pcm, f.at, durationS) else null
        val data = WakeRules.heardEvent(f.word, transcript, isoAt(f.at), endedBy, durationS, WakeModel.NAME,
            kept?.getString("capture_id"))
        kept?.let { data.put("capture", it) }
        app.interactions.event(agent.id, "listen.heard", data)
        val phrase = WakeRules.normalize(f.word.phrase)
        lastHit = Hit(f.at, phrase, agent.name, transcript)
        app.log.system("wakewords", "heard", "Heard \"$phrase\" for ${agent.name}: ${WakeRules.forLog(transcript)}")
    }

    private fun soundHeard(config: SoundConfig, s: Sound, durationS: Double, peakRms: Double, meanRms: Double) {
        val agent = app.agents.get(config.agentId) ?: return
        if (!agent.allows("sounds")) return
        // At most 60 sound events an hour.
        val now = System.currentTimeMillis()
        synchronized(soundTimes) {
            while (soundTimes.isNotEmpty() && now - soundTimes.first() > 3_600_000L) soundTimes.removeFirst()
            if (soundTimes.size >= 60) return
            soundTimes.addLast(now)
        }
        val kept = if (config.sendClip) keep(agent.id, CaptureRules.SOUND_CLIP, s.pcm.toByteArray(), s.at, durationS) else null
        val data = WakeRules.soundEvent(isoAt(s.at), durationS, peakRms, meanRms, config.sensitivity, kept?.getString("capture_id"))
        kept?.let { data.put("capture", it) }
        app.interactions.event(agent.id, "sound.heard", data)
        lastSound = SoundHit(s.at, durationS, WakeRules.dbfs(peakRms))
        app.log.system("sounds", "heard", "Heard a sound for ${agent.name}: ${Math.round(durationS * 10) / 10.0} s, peak ${WakeRules.dbfs(peakRms)} dBFS")
    }

    /** Keeps a clip as a capture of [kind] (memory at least, as the capture plan says); the capture block. */
    private fun keep(agentId: String, kind: String, pcm: ByteArray, at: Long, durationS: Double): JSONObject? = runCatching {
        val plan = CaptureRules.plan(kind, app.settings.capturePolicy(), app.captures.prefs(agentId))
        app.captures.keep(agentId, kind, WakeRules.wav(pcm), "audio/wav", at, plan,
            JSONObject().put("heard_at", isoAt(at)).put("duration_seconds", Math.round(durationS * 10) / 10.0),
            CaptureStore.newId())
    }.getOrNull()

    /** A kept clip of [gate] ("wakewords" or "sounds") that [agentId] may fetch; null otherwise. */
    fun clip(id: String, agentId: String, gate: String): Clip? {
        val found = app.captures.get(id, agentId, gate) ?: return null
        return Clip(id, found.entry.at, found.entry.meta.optDouble("duration_seconds", 0.0), found.data)
    }

    // ---- status for agents ----

    private fun stateName(s: State) = when (s) {
        is State.Off -> "off"; State.Listening -> "listening"; is State.Hearing -> "hearing"; is State.Paused -> "paused"
    }

    /** GET /v1/listen for [agent]: whether the phone listens, and the agent's wake words. */
    fun status(agent: String): JSONObject {
        val s = _state.value
        val mine = running?.words?.any { it.agentId == agent } == true
        val state = if (s is State.Off || !mine) "off" else stateName(s)
        return JSONObject()
            .put("enabled", app.settings.isOn("wakewords"))
            .put("state", state)
            .put("reason", when {
                s is State.Off -> s.reason
                s is State.Paused && mine -> s.reason
                !mine -> missing() ?: "no_wake_words"
                else -> JSONObject.NULL
            })
            .put("muted_until", mutedUntil.takeIf { it > System.currentTimeMillis() }?.let { isoAt(it) } ?: JSONObject.NULL)
            .put("model", when (model.state.value) {
                WakeModel.State.Ready -> "ready"; WakeModel.State.Absent -> "not_downloaded"
                is WakeModel.State.Downloading -> "downloading"; is WakeModel.State.Failed -> "failed"
            })
            .put("model_name", WakeModel.NAME)
            .put("max_seconds", WakeRules.MAX_SECONDS)
            .put("wake_words", JSONArray(words().filter { it.agentId == agent }.map {
                JSONObject().put("phrase", WakeRules.normalize(it.phrase)).put("send_clip", it.sendClip)
            }))
    }

    /** GET /v1/sounds for [agent]: whether the phone tells it when the room gets loud. */
    fun soundStatus(agent: String): JSONObject {
        val config = soundConfig()
        val forYou = config?.agentId == agent
        val s = _state.value
        val live = forYou && running?.sound != null
        return JSONObject()
            .put("enabled", app.settings.isOn("sounds"))
            .put("for_you", forYou)
            .put("state", when { !live -> "off"; s is State.Paused -> "paused"; else -> "listening" })
            .put("reason", when {
                !forYou -> "not_for_you"
                !live -> soundsMissing() ?: (s as? State.Off)?.reason ?: "error"
                s is State.Paused -> s.reason
                else -> JSONObject.NULL
            })
            .put("sensitivity", config?.sensitivity ?: "normal")
            .put("send_clip", config?.sendClip ?: true)
            .put("cooldown_seconds", WakeRules.SOUND_COOLDOWN_MS / 1000)
            .put("max_seconds", WakeRules.SOUND_MAX_MS / 1000)
    }

    // ---- notification ----

    /** While the microphone is in use for this, a notification says so. */
    private fun notifyState() {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        val s = _state.value
        val run = running
        if (s is State.Off || run == null) { nm.cancel(NOTIFICATION_ID); return }
        val title = when {
            run.words.isNotEmpty() && run.sound != null -> R.string.wake_notif_title_both
            run.sound != null -> R.string.wake_notif_title_sounds
            else -> R.string.wake_notif_title
        }
        val text = when (s) {
            is State.Hearing -> R.string.wake_notif_hearing
            is State.Paused -> R.string.wake_notif_paused
            else -> R.string.wake_notif_text
        }
        val open = PendingIntent.getActivity(app, 0, Intent(app, WakeWordsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        runCatching {
            nm.notify(NOTIFICATION_ID, NotificationCompat.Builder(app, BridgeApp.CHANNEL_LISTENER)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(app.getString(title))
                .setContentText(app.getString(text))
                .setContentIntent(open)
                .setOngoing(true)
                .setSilent(true)
                .build())
        }
    }

    companion object {
        private const val FRAME_MS = 100L
        /** 100 ms of 16-bit mono audio at 16 kHz. */
        private const val FRAME_BYTES = WakeRules.SAMPLE_RATE / 10 * 2
        private const val NOTIFICATION_ID = 17
    }
}
