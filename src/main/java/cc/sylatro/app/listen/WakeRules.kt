/*
 * Validates and stores user wake phrases, turns speech-recogniser JSON into a wake-word hit, and
 * builds the JSON events sent when a wake word or a loud sound is heard. The rms helper reduces
 * PCM frames to loudness values, which drive three stateful detectors: SoundDetector finds loud
 * sound events, PauseDetector decides when a listening session ends, and SoundGate flags frames
 * near a sound. Each detector seeds its own adaptive noise floor from the first frame it is fed,
 * so one instance belongs to one stream and must get frames in time order. The remaining helpers
 * hold no state: normalize gives the phrase form that checking, matching and events share, wav
 * wraps captured PCM, and toJson and fromJson persist the wake-word list.
 */
package cc.sylatro.app.listen

import java.io.ByteArrayOutputStream
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Wake-word bookkeeping, matching and audio helpers, with no device dependencies. */
object WakeRules {

    // --- Limits and timings -----------------------------------------------------
    const val NO_SPEECH_MS = 6_000L
    /**
     * Once speech has been heard, PauseDetector ends with PAUSE after this much unbroken quiet. If
     * no speech comes at all, NO_SPEECH_MS is the limit instead.
     */
    const val PAUSE_MS = 1_500L
    /**
     * This is the default cap for PauseDetector, converted to milliseconds there, so 60 becomes
     * 60000.
     */
    const val MAX_SECONDS = 60
    const val CLIP_KEEP_MS = 10 * 60_000L
    /**
     * This is the default rate in wav headers. At 16-bit mono, one second of audio is 32000 bytes.
     */
    const val SAMPLE_RATE = 16000
    const val MAX_WORDS = 10
    const val LOG_CHARS = 200
    /**
     * These are SoundDetector defaults: the wait after an event ends before another may start, and
     * the longest an event may run.
     */
    const val SOUND_COOLDOWN_MS = 30_000L
    const val SOUND_MAX_MS = 10_000L
    const val MUTE_MS = 15 * 60_000L

    /**
     * Lowercases and trims, then joins the non-empty pieces with single spaces. problem, grammar,
     * match and heardEvent all compare or emit phrases in this form.
     */
    fun normalize(phrase: String): String =
        phrase.lowercase().replace(Regex(""), " ").trim().split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * The rules run in a fixed order and return the first failing message; null means the new word
     * is accepted. The knows check is skipped when knows is null.
     */
    fun problem(words: List<WakeWord>, new: WakeWord, agentExists: (String) -> Boolean, knows: ((String) -> Boolean)?): String? {
        val p = normalize(new.phrase)
        val said = p.split(*charArrayOf()).filter { it.isNotEmpty() }
        if (said.isEmpty()) return "Type a wake word."
        if (said.size < 2) return "Use at least two words, like \"hey bridget\": one word on its own is heard by mistake too often."
        if (said.size > 4) return "Keep it to four words or fewer."
        if (words.size >= MAX_WORDS) return "You can have up to 10 wake words."
        // The duplicate check comes before the overlap check. Equal phrases would also count as
        // overlapping, and this way they get the clearer message.
        if (words.any { normalize(it.phrase) == p }) return "\"$p\" is already a wake word."
        if (words.any { overlaps(normalize(it.phrase), p) })
            return "\"$p\" overlaps another wake word; make them start differently."
        // The agent is only checked after the phrase itself passes, so phrase errors are reported
        // first.
        if (!agentExists(new.agentId)) return "Pick an agent."
        // When a vocabulary check is given, every word must be known to the speech model.
        if (knows != null && !said.all(knows)) {
            val unknown = said.filter { !knows(it) }
            return "The speech model doesn't know ${unknown.joinToString(", ") { "\"$it\"" }}. " +
                "Try a spelling from the dictionary (\"bridget\", not \"sylatro\")."
        }
        return null
    }

    /**
     * Whole-word prefix test: the trailing spaces stop "hey bri" from matching "hey bridget",
     * while "hey bridget" still overlaps "hey bridget now".
     */
    private fun overlaps(a: String, b: String) = "$a ".startsWith("$b ") || "$b ".startsWith("$a ")

    /** The recogniser grammar: every normalised phrase, deduplicated, plus one extra entry. */
    fun grammar(words: List<WakeWord>): String =
        JSONArray(words.map { normalize(it.phrase) }.distinct() + "").toString()

    /** One wake word matched, with when it ended; null end when no word timing was given. */
    data class Hit(val wake: WakeWord, val endS: Double?)

    /**
     * Wake words are tried in list order, and each is slid across the heard words. The first
     * position where the words match exactly and every word's confidence passes wins. A shaky
     * position only skips to the next start, so a later clean repeat can still match. Returns null
     * on unparsable JSON or no match.
     */
    fun match(json: String, words: List<WakeWord>, minConf: Double = 0.75): Hit? {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // A final result is preferred over a partial one. When neither array is present, finals
        // stays null and the plain text is used.
        val arr = root.optJSONArray("result") ?: root.optJSONArray("partial_result")
        val finals = arr?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        // The word list comes from the per-word objects when present, so index i lines up with
        // finals[i]. Otherwise it comes from text, or partial if text is empty, and then there is
        // no timing or confidence.
        val heardWords: List<String> = finals?.map { it.optString("word") }
            ?: (root.optString("text").ifEmpty { root.optString("partial") }).split(*charArrayOf()).filter { it.isNotEmpty() }
        for (w in words) {
            val target = normalize(w.phrase).split(*charArrayOf())
            // This is the last valid start index. For example, 5 heard words and a 2-word target
            // give starts 0 to 3. A negative value means the target is longer than what was heard.
            val last = heardWords.size - target.size
            if (last < 0) continue
            for (start in 0..last) {
                if (heardWords.subList(start, start + target.size) != target) continue
                val span = finals?.subList(start, start + target.size)
                // A word with no conf field passes, and the text-only form has no span, so it is
                // never shaky.
                val shaky = span?.any { it.has("conf") && it.optDouble("conf", 1.0) < minConf } == true
                if (shaky) continue
                // optDouble gives NaN when end is missing, and that is turned into a null end.
                val endS = span?.last()?.optDouble("end")?.takeUnless { it.isNaN() }
                return Hit(w, endS)
            }
        }
        return null
    }

    // ---- sound events --------------------------------------------------------

    /** Level in dBFS, floored at -96 for silence. */
    fun dbfs(rms: Double): Double =
        if (rms <= 0) -96.0 else Math.round((20 * log10(rms / 32768.0)) * 10) / 10.0

    /**
     * The durations and both levels are rounded to one decimal. clip_id is written as an explicit
     * JSON null, and clip_url is added only when a clip exists.
     */
    fun soundEvent(
        heardAt: String, durationS: Double, peakRms: Double, meanRms: Double,
        sensitivity: String, clipId: String?,
    ): JSONObject = JSONObject()
        .put("heard_at", heardAt)
        .put("duration_seconds", Math.round(durationS * 10) / 10.0)
        .put("", dbfs(peakRms))
        .put("", dbfs(meanRms))
        .put("sensitivity", sensitivity)
        .put("clip_id", clipId ?: JSONObject.NULL)
        .also { if (clipId != null) it.put("clip_url", "/v1/sounds/clip/$clipId") }

    /** RMS loudness of a little-endian 16-bit PCM buffer. */
    fun rms(pcm: ByteArray, n: Int): Double {
        // Reads samples in byte pairs up to n, so a trailing odd byte is ignored. n must not
        // exceed pcm.size.
        var sum = 0.0; var count = 0
        var i = 0
        while (i + 1 < n) {
            // The low byte is masked to unsigned, and the high byte keeps its sign. For example,
            // bytes 0x00, 0x80 decode to -32768, and 0x10, 0x00 decode to 16.
            val s = (((pcm[i + 1].toInt()) shl 8) or (pcm[i].toInt() and 0xff)).toShort().toDouble()
            sum += s * s; count++; i += 2
        }
        // An empty buffer, or n below 2, gives 0.0.
        return if (count == 0) 0.0 else sqrt(sum / count)
    }

    /**
     * These strings are the ended_by values that heardEvent records.
     */
    fun endedBy(e: PauseDetector.End): String = when (e) {
        PauseDetector.End.PAUSE -> "pause"
        PauseDetector.End.MAX -> "max_seconds"
        PauseDetector.End.NO_SPEECH -> "no_speech"
    }

    /**
     * The event built when a wake word fires: the matched wake word, the transcript, when it
     * was heard, how the listener stopped, how long it ran, the recogniser, and the clip if any.
     */
    fun heardEvent(
        w: WakeWord, transcript: String, heardAt: String, endedBy: String,
        durationS: Double, recogniser: String, clipId: String?,
    ): JSONObject = JSONObject()
        .put("wake_word", normalize(w.phrase))
        .put("transcript", transcript)
        .put("heard_at", heardAt)
        .put("ended_by", endedBy)
        .put("duration_seconds", Math.round(durationS * 10) / 10.0)
        .put("recogniser", recogniser)
        .put("clip_id", clipId ?: JSONObject.NULL)
        .also { if (clipId != null) it.put("clip_url", "/v1/listen/clip/$clipId") }

    /** A transcript truncated for the activity log. */
    fun forLog(transcript: String): String =
        if (transcript.length > LOG_CHARS) transcript.take(LOG_CHARS - 1) + "" else transcript

    /**
     * Fed one RMS value per frame, it returns START when a sound begins and END when it ends.
     * peakRms, meanRms and durationMs describe the current event, or the last one once it has
     * ended.
     */
    class SoundDetector(
        sensitivity: String,
        private val frameMs: Long = 100,
        private val cooldownMs: Long = SOUND_COOLDOWN_MS,
        private val maxMs: Long = SOUND_MAX_MS,
    ) {
        /**
         * Sensitivity sets the multiple of the floor that counts as loud. Unknown values get the
         * middle setting.
         */
        private val factor = when (sensitivity) { "quiet" -> 3.0; "loud" -> 8.0; else -> 5.0 }
        /**
         * This is the absolute minimum for loud. For example, with the middle setting and a floor
         * of 100, the threshold is max(500, 800) = 800.
         */
        private val minRms = when (sensitivity) { "quiet" -> 300.0; "loud" -> 3000.0; else -> 800.0 }
        /**
         * A negative value means unset. The first frame fed becomes the floor.
         */
        private var floor = -1.0
        private var t = 0L
        /**
         * Starting at half of Long.MIN_VALUE lets t - lastEnd pass the cooldown on the first event
         * without overflowing.
         */
        private var lastEnd = Long.MIN_VALUE / 2
        private var loudFrames = 0

        var active = false; private set
        private var startT = 0L
        var peakRms = 0.0; private set
        private var sum = 0.0
        private var frames = 0
        private var quietMs = 0L

        val meanRms: Double get() = if (frames == 0) 0.0 else sum / frames
        /**
         * While active this is the time so far. After the event it is the time up to its END
         * frame.
         */
        val durationMs: Long get() = (if (active) t else lastEnd) - startT

        enum class Ev { START, END }

        fun feed(rms: Double): Ev? {
            t += frameMs
            if (floor < 0) floor = rms
            val thr = max(floor * factor, minRms)
            val loud = rms > thr
            if (!active) {
                // The floor moves only between events. It drops at once to a quieter frame and
                // creeps 5% toward frames that are not loud, so loud frames never raise it.
                if (rms < floor) floor = rms else if (!loud) floor += (rms - floor) * 0.05
                loudFrames = if (loud) loudFrames + 1 else 0
                // Two loud frames in a row are needed, and the cooldown must have passed since the
                // last END.
                if (loudFrames >= 2 && t - lastEnd >= cooldownMs) {
                    // The start is backdated two frames so the event covers both loud frames. For
                    // example, with 100 ms frames and loud frames at t=100 and t=200, the event
                    // starts at 0.
                    active = true; startT = t - 2 * frameMs; quietMs = 0
                    peakRms = rms; sum = rms; frames = 1
                    return Ev.START
                }
                return null
            }
            peakRms = max(peakRms, rms); sum += rms; frames++
            if (loud) quietMs = 0 else quietMs += frameMs
            // The event ends after 1000 ms of accumulated quiet (any loud frame resets it) or when
            // it reaches maxMs.
            if (quietMs >= 1000 || (t - startT) >= maxMs) {
                active = false; lastEnd = t; loudFrames = 0
                return Ev.END
            }
            return null
        }
    }

    // --- Talking detection ------------------------------------------------------

    class PauseDetector(private val frameMs: Long, private val maxMs: Long = MAX_SECONDS * 1000L) {
        /**
         * feed returns one of these once the listening session should stop.
         */
        enum class End { PAUSE, MAX, NO_SPEECH }

        private var floor = -1.0
        private var spoke = false
        private var quietFor = 0L
        private var elapsed = 0L

        /** True once a frame loud enough to count as speech was fed. */
        val heardSpeech: Boolean get() = spoke

        companion object { const val MIN_SPEECH_RMS = 300.0 }

        fun feed(rms: Double): End? {
            elapsed += frameMs
            if (floor < 0) floor = rms
            // Speech means above 2.5 times the floor, and at least 300. Unlike SoundDetector, the
            // floor here keeps adapting throughout.
            val speech = rms > max(floor * 2.5, MIN_SPEECH_RMS)
            if (rms < floor) floor = rms else if (!speech) floor += (rms - floor) * 0.05

            if (speech) { spoke = true; quietFor = 0 } else quietFor += frameMs

            // The order matters: the overall cap wins over a pause. For example, with 100 ms
            // frames, 15 quiet frames after speech give PAUSE, and 60 frames with no speech give
            // NO_SPEECH.
            return when {
                elapsed >= maxMs -> End.MAX
                spoke && quietFor >= PAUSE_MS -> End.PAUSE
                !spoke && elapsed >= NO_SPEECH_MS -> End.NO_SPEECH
                else -> null
            }
        }
    }

    /**
     * Opens on a jump above a slowly tracked room floor, the same adaptive floor the pause
     * detector uses, here with a 2x ratio and a 150 RMS minimum, and stays open for
     * [hangoverFrames] quiet frames after the last loud one.
     */
    class SoundGate(private val hangoverFrames: Int = 8) {
        /**
         * A negative value means unset. The first frame fed becomes the floor.
         */
        private var floor = -1.0
        private var hangover = 0
        companion object { const val MIN_SOUND_RMS = 150.0 }

        /** True on a loud frame and while the hangover after it lasts. */
        fun feed(rms: Double): Boolean {
            if (floor < 0) floor = rms
            val loud = rms > max(floor * 2.0, MIN_SOUND_RMS)
            if (rms < floor) floor = rms else if (!loud) floor += (rms - floor) * 0.05
            // With the default of 8, a loud frame returns true, the next 8 quiet frames also
            // return true, and the 9th returns false.
            if (loud) hangover = hangoverFrames
            else if (hangover <= 0) return false
            else hangover--
            return true
        }
    }

    // --- JSON, parsed defensively -----------------------------------------------

    fun toJson(words: List<WakeWord>): String = JSONArray(words.map { it.toJson() }).toString()

    /**
     * A null input gives an empty list. Any parse failure, even in one entry, discards the whole
     * list and returns empty.
     */
    fun fromJson(s: String?): List<WakeWord> = try {
        val a = JSONArray(s ?: "[]")
        (0 until a.length()).map { WakeWord.fromJson(a.getJSONObject(it)) }
    } catch (_: Throwable) { emptyList() }

    // --- A minimal WAV writer ---------------------------------------------------

    /** PCM16 mono [pcm] wrapped in a WAV header. */
    fun wav(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE): ByteArray {
        val dataLen = pcm.size
        // The buffer is presized to the 44-byte header plus the data.
        val out = ByteArrayOutputStream(44 + dataLen)
        // Little-endian int and short header fields.
        fun li(n: Int) { out.write(n and 255); out.write((n shr 8) and 255); out.write((n shr 16) and 255); out.write((n shr 24) and 255) }
        fun si(n: Int) { out.write(n and 255); out.write((n shr 8) and 255) }
        // The RIFF size field counts everything after its first 8 bytes: 36 header bytes plus the
        // data. For example, one second at 16000 Hz gives 32000 data bytes and a size of 32036.
        out.write("RIFF".toByteArray(Charsets.UTF_8)); li(36 + dataLen); out.write("WAVE".toByteArray(Charsets.UTF_8))
        // The format chunk is 16 bytes long and holds format 1 (PCM), 1 channel, the sample rate,
        // a byte rate of twice the rate, a block align of 2 and 16 bits per sample.
        out.write("".toByteArray(Charsets.UTF_8)); li(16); si(1); si(1); li(sampleRate); li(sampleRate * 2); si(2); si(16)
        out.write("data".toByteArray(Charsets.UTF_8)); li(dataLen); out.write(pcm)
        return out.toByteArray()
    }
}
