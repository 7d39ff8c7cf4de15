package cc.sylatro.app.watch

import cc.sylatro.app.judgment.Jev
import cc.sylatro.app.vision.ChangeSettings
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logic for the agent watch: parsing the agent's spec, the conditions
 * that fire the callback, the readings summary the model reads, and the
 * throttling.
 *
 * A watch records phone readings (any mix of [ELEMENTS]) every interval_s
 * and sends the last window of them to the event-judgment model together
 * with the agent's questions. The answers are judged against the
 * conditions; when they hold, the agent's callback is due.
 *
 * [Spec.json] carries every parsed field plus the derived number of paid
 * calls an hour at most.
 */
object WatchRules {

    /**
     * What each readable element needs: the grant it depends on, or null
     * when it needs none.
     */
    val ELEMENTS: Map<String, String?> = linkedMapOf(
        "location" to "location",
        "motion" to "sensors",
        "steps" to "sensors",
        "light" to "sensors",
        "pressure" to "sensors",
        "proximity" to "sensors",
        "battery" to null,
        "device" to null,
        // "front" and "rear" use the on-device camera grant; a camera
        // starting "lan:" needs the lan_camera grant instead (see [grantsFor]).
        "camera" to "camera",
    )

    val DEFAULT_DATA = listOf("location", "motion")

    /**
     * Which model judges the window by default: clef when a photo is in
     * the data set, else jev.
     */
    fun defaultModel(data: List<String>): String =
        if ("camera" in data) "clef" else "jev"

    /**
     * "none" watches for picture change alone: the phone's change check is
     * the watch and no model is asked.
     */
    val MODELS = listOf("jev", "clef", "none")
    /** The subset that is a paid model call (everything but none). */
    val PAID_MODELS = listOf("jev", "clef")
    val CAMERAS = listOf("rear", "front")
    /** Cost of one check in US dollars, by model and input kind. */
    val COST_PER_CHECK_USD: Map<String, Double> = mapOf(
        "jev_text" to 8e-06,
        "jev_photo" to 6.5e-05,
        "clef_text" to 3e-05,
        "clef_photo" to 0.00013,
    )

    /**
     * Every model but clef, none included, maps to /v1/jev.
     */
    fun route(model: String): String = if (model == "clef") "/v1/clef" else "/v1/jev"

    /** Shortest interval, allowed only for a camera tally with the change check on. */
    const val MIN_INTERVAL_TALLY_S = 10
    /**
     * Also the ceiling for max_paid_per_hour.
     */
    const val MAX_CHECKS_PER_HOUR = 240
    const val MAX_PER_AGENT = 5
    /** Checks an hour when the trust level isn't attested. */
    const val MAX_CHECKS_PER_HOUR_UNVERIFIED = 50

    /**
     * A null trust level gets the unverified limit.
     */
    fun maxChecksPerHour(trust: String?): Int =
        if (trust == "attested") MAX_CHECKS_PER_HOUR else MAX_CHECKS_PER_HOUR_UNVERIFIED
    /** Readings per hour at an interval, rounded up. */
    fun checksPerHour(intervalS: Int): Int = (3600 + intervalS - 1) / intervalS

    /** Grants a set of elements needs. */
    fun grantsFor(data: List<String>, camera: String? = null): Set<String> =
        data.mapNotNull { element ->
            if (element == "camera" && camera != null && camera.startsWith("lan:")) "lan_camera"
            else ELEMENTS[element]
        }.toSet()

    // API limits, top to bottom.
    const val DEFAULT_INTERVAL_S = 60
    const val MIN_INTERVAL_S = 30
    const val MAX_INTERVAL_S = 3600
    const val DEFAULT_WINDOW = 5
    const val MAX_WINDOW = 20
    const val MAX_QUESTIONS = 10
    const val MAX_CONDITIONS = 5
    const val DEFAULT_EXPIRES_S = 2 * 3600
    /** A tally expires after 30 days unless told otherwise. */
    const val DEFAULT_EXPIRES_TALLY_S = 30 * 24 * 3600
    /**
     * Also the ceiling for cooldown_s.
     */
    const val MAX_EXPIRES_S = 24 * 3600
    const val MAX_EXPIRES_TALLY_S = 90 * 24 * 3600
    const val MIN_COOLDOWN_S = 60
    const val DEFAULT_COOLDOWN_S = 600
    /**
     * What "probability" means for a noul answer with no thresholds given:
     * the watch calls back when the model is at least this sure.
     */
    const val DEFAULT_MIN_PROBABILITY = 0.8
    /** Two noul answers this close count as the same answer (see [sameAnswer]). */
    const val SAME_NOUL = 0.15

    /** The id of the one question the simple form builds. */
    const val SIMPLE_ID = "match"
    /** Length of the motion burst in seconds, as stated to the model. */
    const val MOTION_SECONDS = 2.0

    const val DEFAULT_MIN_CONFIDENCE = 0.8
    const val MAX_LABEL_CHARS = 80
    const val MAX_QUESTION_CHARS = 1000
    const val MAX_CONTEXT_CHARS = 2000
    const val MAX_FAILURES = 5
    const val RATE_LIMIT_PAUSE_MS = 10 * 60_000L
    const val RECENT_CHECKS = 10
    private val ID = Regex("^[A-Za-z0-9_-]{1,40}$")

    /** The interval line shared by every sentence. */
    val INTERVAL_DESCRIPTION: String
        get() = "Seconds between readings: $MIN_INTERVAL_S-$MAX_INTERVAL_S " +
            "(default $DEFAULT_INTERVAL_S); down to $MIN_INTERVAL_TALLY_S only for a camera " +
            "tally with local.change_check enabled. Set max_paid_per_hour to bound optional model calls."

    /**
     * One test of one answer. With [choice] it confirms the model's class
     * with at least [minConfidence]; without it, the noul value sits in
     * [min]..[max].
     */
    data class Condition(
        val answer: String,
        val choice: String?,
        val minConfidence: Double,
        val min: Double?,
        val max: Double?,
    ) {
        fun json(): JSONObject {
            val o = JSONObject().put("answer", answer)
            // min_confidence is written only with a choice, matching how conditions are parsed.
            if (choice != null) o.put("choice", choice).put("min_confidence", minConfidence)
            min?.let { o.put("min", it) }
            max?.let { o.put("max", it) }
            return o
        }
    }

    /**
     * A parsed watch spec. [questions] holds the questions by id; the
     * conditions refer to those ids.
     */
    data class Spec(
        val label: String,
        val question: String?,
        val questions: JSONObject,
        val conditions: List<Condition>,
        val data: List<String>,
        val intervalS: Int,
        val window: Int,
        val minReadings: Int,
        val expiresS: Int,
        val repeat: Boolean,
        val cooldownS: Int,
        val callbackUrl: String?,
        val context: String?,
        val model: String,
        /** Which camera a "camera" element reads: rear, front, or a lan: id. */
        val camera: String? = null,
        /** The phone's own photo change check settings. */
        val local: ChangeSettings = ChangeSettings(false),
        /** The most paid calls the agent allows in an hour; null means no cap. */
        val maxPaidPerHour: Int? = null,
        /** Counting rules over the model's answers; null when the watch keeps no tally. */
        val tally: WatchTally.Spec? = null,
    ) {
        /**
         * Rounded up: interval 45 gives 80, and interval 1000 gives 4 (3.6 up). paidPerHour then
         * takes the cap: interval 60 with max_paid_per_hour 20 gives 20, and without a cap it
         * gives 60.
         */
        val checksPerHour: Int get() = checksPerHour(intervalS)
        /** This spec asks a model (as opposed to watching for change alone). */
        val paid: Boolean get() = model in PAID_MODELS
        /** Paid calls an hour at most; free-only specs make none. */
        val paidPerHour: Int get() = if (!paid) 0 else minOf(checksPerHour, maxPaidPerHour ?: Int.MAX_VALUE)

        // Every parsed field (null where unset), plus the derived
        // paid_calls_per_hour_at_most.
        fun json(): JSONObject = JSONObject()
            .put("label", label)
            .put("question", question ?: JSONObject.NULL)
            .put("questions", questions)
            .put("callback_when", JSONArray(conditions.map { it.json() }))
            .put("data", JSONArray(data))
            .put("interval_s", intervalS)
            .put("window", window)
            .put("min_readings", minReadings)
            .put("expires_in_s", expiresS)
            .put("repeat", repeat)
            .put("cooldown_s", if (repeat) cooldownS else JSONObject.NULL)
            .put("callback_url", callbackUrl ?: JSONObject.NULL)
            .put("context", context ?: JSONObject.NULL)
            .put("model", model)
            .put("camera", camera ?: JSONObject.NULL)
            .put("local", if (camera != null) local.json() else JSONObject.NULL)
            .put("max_paid_per_hour", maxPaidPerHour ?: JSONObject.NULL)
            .put("paid_calls_per_hour_at_most", paidPerHour)
            .put("tally", tally?.json() ?: JSONObject.NULL)
    }

    /** Malformed spec — the message names the bad field and what fits. */
    class Bad(message: String) : Exception(message)

    /**
     * Parses the agent's request body into a validated [Spec]. Accepts the
     * simple form (question, with min_probability) for one yes/no question,
     * or a questions object with callback_when conditions. Model none takes
     * neither and calls back when the picture changes.
     */
    fun parse(b: JSONObject, checkCall: (JSONObject, String) -> Unit = { _, _ -> }): Spec {
        // Unknown fields are rejected by name.
        val fields = setOf(
            "label", "question", "questions", "callback_when", "min_probability", "data",
            "interval_s", "window", "min_readings", "expires_in_s", "repeat",
            "cooldown_s", "callback_url", "context", "model", "camera", "local",
            "max_paid_per_hour", "tally", "rules",
        )
        // Only the first unknown key found is named.
        b.keys().asSequence().firstOrNull { it !in fields }?.let { unknown ->
            throw Bad("$unknown isn't a watch field. Fields: ${fields.sorted().joinToString()}.")
        }

        // A missing key takes the default; any other non-list is rejected. distinct() drops
        // repeats, so ["motion", "motion"] reads motion once.
        val data = when (val raw = b.opt("data")) {
            null -> DEFAULT_DATA
            is JSONArray -> (0 until raw.length()).map {
                raw.opt(it) as? String ?: throw Bad("data must be a list of names.")
            }
            else -> throw Bad("data must be a list, for example [\"location\", \"motion\"].")
        }.distinct()
        // Checked after distinct, so [] is refused.
        if (data.isEmpty()) throw Bad("data must name at least one of ${ELEMENTS.keys.joinToString()}.")
        data.firstOrNull { it !in ELEMENTS }?.let { bad ->
            throw Bad("$bad isn't something a watch can read. Choose from ${ELEMENTS.keys.joinToString()}.")
        }
        val hasCamera = "camera" in data

        // An explicit model is trimmed and lowercased, so " Clef " becomes clef. The default
        // depends on data.
        val model = when (val raw = b.opt("model")) {
            null -> defaultModel(data)
            is String -> raw.trim().lowercase()
            else -> throw Bad("model must be one of ${MODELS.joinToString()}.")
        }
        if (model !in MODELS) throw Bad("model must be one of ${MODELS.joinToString()}.")

        val question = b.opt("question")
        val callbackWhen = b.opt("callback_when")
        val minProbability = b.opt("min_probability")
        val questions = b.opt("questions")
        val tallyRaw = b.opt("tally")
        // The presence of the tally key decides, not its value.
        if (b.has("tally") && model == "none") {
            throw Bad("tally counts the model's answers; model none gives none. Pick clef or jev.")
        }
        val countsAnswers = b.has("tally")
        // Model none asks no question: it watches for the picture to change
        // and calls back then. No questions, no conditions, nothing paid.
        var questionText: String? = null
        var questionsObj = JSONObject()
        val conditions: List<Condition> = if (model == "none") {
            if (!hasCamera) throw Bad(
                "model none (local only) needs camera in data: without a paid model only the free photo change check can call you back.",
            )
            // A question or condition would be dropped silently; say so instead.
            if (question != null || questions != null || b.has("callback_when") || b.has("min_probability"))
                // callback_when and min_probability are tested by presence, so sending them at all
                // is refused.
                throw Bad("model none asks no model, so it takes no question: you're called back when the picture changes. Pick clef or jev to ask a question.")
            emptyList()
        } else if ((question == null) == (questions == null)) {
            throw Bad("Send question (a yes/no question in words) or questions (typed questions with callback_when), not both.")
        } else if (question != null) {
            // The simple form builds one noul question under SIMPLE_ID.
            questionText = (question as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw Bad("question must be text, for example \"Is the phone on a bicycle?\".")
            if (questionText.length > MAX_QUESTION_CHARS) throw Bad("question is over $MAX_QUESTION_CHARS characters.")
            if (callbackWhen != null) throw Bad("callback_when goes with questions. With question, use min_probability (default $DEFAULT_MIN_PROBABILITY).")
            val minProb = prob(b, "min_probability", DEFAULT_MIN_PROBABILITY)
            questionsObj = simpleQuestions(questionText)
            // With a tally and no min_probability, the simple form only counts and never calls
            // back. Sending min_probability adds the callback condition.
            if (countsAnswers && !b.has("min_probability")) emptyList() else listOf(Condition(SIMPLE_ID, null, 0.0, minProb, null))
        } else {
            if (minProbability != null) throw Bad("min_probability goes with question. With questions, put min (or min_confidence) in callback_when.")
            val q = questions as? JSONObject
                ?: throw Bad("questions must be an object: {id: {type, instructions, criteria?}}.")
            if (q.length() == 0 || q.length() > MAX_QUESTIONS) throw Bad("questions must hold 1-$MAX_QUESTIONS questions.")
            q.keys().forEach { id ->
                if (!ID.matches(id)) throw Bad("Question id $id must be 1-40 letters, digits, - or _.")
                val qo = q.optJSONObject(id) ?: throw Bad("questions.$id must be an object {type, instructions, criteria?}.")
                // The type only has to be non-blank; its value isn't checked here.
                if (qo.optString("type").isBlank()) throw Bad("questions.$id needs a type (choice, noul, ...).")
                val instructions = qo.opt("instructions") as? String
                if (instructions.isNullOrBlank()) throw Bad("questions.$id needs instructions.")
                if (instructions.length > MAX_QUESTION_CHARS) throw Bad("questions.$id.instructions is over $MAX_QUESTION_CHARS characters.")
            }
            questionsObj = q
            // Each condition's answer must be one of these question ids.
            if (callbackWhen != null) conditions(callbackWhen, q)
            else if (countsAnswers) emptyList()
            else throw Bad("questions needs callback_when: the answer that should call you back (or a tally, to count answers on the phone).")
        }

        // A camera tally with the change check on may read down to
        // MIN_INTERVAL_TALLY_S; with it off, not under MIN_INTERVAL_S.
        val changeCheck = countsAnswers && hasCamera && (b.optJSONObject("local")?.opt("change_check") as? Boolean ?: true)
        // This names the change check before readInt's generic range message. With the check off,
        // readInt would reject anything under MIN_INTERVAL_S anyway. For example, a camera tally
        // with local.change_check false and interval_s 15 fails here. A change_check that is
        // missing or not a boolean counts as on here; local() rejects a non-boolean later.
        if (countsAnswers && hasCamera && !changeCheck) {
            (b.opt("interval_s") as? Number)?.let { raw ->
                if (raw.toInt() < MIN_INTERVAL_S) {
                    throw Bad("interval_s under $MIN_INTERVAL_S needs the free change check on (local.change_check true).")
                }
            }
        }
        // Must come before expires and cooldown, whose bounds depend on the interval.
        val interval = readInt(b, "interval_s", DEFAULT_INTERVAL_S,
            if (changeCheck) MIN_INTERVAL_TALLY_S else MIN_INTERVAL_S, MAX_INTERVAL_S)
        // A camera-only watch defaults to judging each reading alone; the
        // others look at a short trend. Explicit values always win.
        val single = data == listOf("camera")
        val window = readInt(b, "window", if (single) 1 else DEFAULT_WINDOW, 1, MAX_WINDOW)
        // The default is 3 capped by window, so window 2 gives 2. min_readings can never exceed
        // window.
        val minReadings = readInt(b, "min_readings", if (single) 1 else minOf(3, window), 1, window)
        // A tally runs longer by default and may run longer at most.
        val defaultExpires = if (countsAnswers) DEFAULT_EXPIRES_TALLY_S else DEFAULT_EXPIRES_S
        val maxExpires = if (countsAnswers) MAX_EXPIRES_TALLY_S else MAX_EXPIRES_S
        // The interval is the lower bound, so a watch lives for at least one reading interval.
        val expires = readInt(b, "expires_in_s", defaultExpires, interval, maxExpires)
        val repeat = when (val r = b.opt("repeat")) {
            null -> countsAnswers // a tally runs until it expires
            is Boolean -> r
            else -> throw Bad("repeat must be true or false.")
        }
        // A tally with callback conditions keeps counting, so it can't end
        // on its first match.
        if (countsAnswers && !repeat && conditions.isNotEmpty()) {
            throw Bad("A tally watch keeps counting, so it can't end on its first match: leave repeat out (or true).")
        }
        // cooldown spaces repeats; a one-shot fires once and is done, so
        // there is nothing to space.
        if (!repeat && b.has("cooldown_s")) {
            throw Bad("cooldown_s goes with repeat: true.")
        }
        // Cooldown never drops below the interval. Interval 900 gives a default and minimum of 900
        // s, and interval 60 gives a default of 600 and a minimum of 60. The ceiling is
        // MAX_EXPIRES_S, one day. It is read even for a one-shot, whose json shows cooldown_s as
        // null.
        val cooldown = readInt(b, "cooldown_s", maxOf(DEFAULT_COOLDOWN_S, interval), maxOf(MIN_COOLDOWN_S, interval), MAX_EXPIRES_S)
        val callbackUrl = when (val r = b.opt("callback_url")) {
            null -> null
            is String -> r.trim().takeIf { it.isNotEmpty() }
            else -> throw Bad("callback_url must be a URL.")
        }
        val context = when (val r = b.opt("context")) {
            null -> null
            is String -> r.trim().takeIf { it.isNotEmpty() }
            else -> throw Bad("context must be text.")
        }
        // Length is counted after trimming; text that is empty after trimming has already become
        // null.
        if ((context?.length ?: 0) > MAX_CONTEXT_CHARS) throw Bad("context is over $MAX_CONTEXT_CHARS characters.")

        // Which camera — only meaningful when the camera is in the data.
        val camera = when (val raw = b.opt("camera")) {
            // Defaults to rear only when camera is in data; otherwise there is no camera.
            null -> if (hasCamera) "rear" else null
            is String -> {
                // rear and front match in any case and are stored lowercase. A lan: id keeps its
                // case and must match the whole pattern, e.g. "lan:door-1".
                val s = raw.trim().let { if (it.lowercase() in CAMERAS) it.lowercase() else it }
                if (s !in CAMERAS && !Regex("lan:[a-zA-Z0-9-]{1,60}").matches(s)) throw Bad(
                    "camera must be rear or front, or a configured lan:<id>.",
                )
                s
            }
            else -> throw Bad("camera must be rear or front.")
        }
        if (camera != null && !hasCamera) throw Bad("camera picks which camera; add camera to data to take a photo each reading.")

        // The phone's own photo change check settings.
        val local = local(b.opt("local"), hasCamera, model)

        // The agent's spend ceiling. Model none makes no paid calls at all,
        // so accepting one would silently ignore the agent's number.
        val maxPaidPerHour = if (!b.has("max_paid_per_hour")) null else {
            if (model == "none") throw Bad("max_paid_per_hour caps paid calls; model none makes none.")
            // The presence check above makes the default 0 unused. 0 itself is out of range. The
            // ceiling is MAX_CHECKS_PER_HOUR whatever the trust level.
            readInt(b, "max_paid_per_hour", 0, 1, MAX_CHECKS_PER_HOUR)
        }

        // Label last: the default comes from the question. Long labels are
        // cut to MAX_LABEL_CHARS characters ending in an ellipsis.
        val label = (when (val raw = b.opt("label")) {
            // Only reached when label is absent. On the questions path questionsObj holds 1-10
            // questions, so keys().next() always has a key. Text is cut to 79 characters, trimmed,
            // and given "…", so it is at most 80. A label blank after trimming becomes "Watch".
            null -> when {
                model == "none" -> "Picture changes"
                questionText != null -> questionText
                else -> questionsObj.optJSONObject(questionsObj.keys().next())?.optString("instructions") ?: ""
            }
            is String -> raw.trim()
            else -> throw Bad("label must be text.")
        }).let { if (it.length > MAX_LABEL_CHARS) it.take(MAX_LABEL_CHARS - 1).trimEnd() + "…" else it }
            .ifBlank { "Watch" }

        // Tally and rules are parsed against the final questions.
        val tally = WatchTally.parse(tallyRaw, b.opt("rules"), questionsObj, interval, checkCall)

        return Spec(
            label, questionText, questionsObj, conditions, data,
            interval, window, minReadings, expires, repeat, cooldown, callbackUrl, context, model,
            camera, local, maxPaidPerHour, tally,
        )
    }

    private fun local(raw: Any?, hasCamera: Boolean, model: String): ChangeSettings {
        // Without local, the change check is on exactly when camera is in data.
        if (raw == null) return ChangeSettings(hasCamera)
        val o = raw as? JSONObject
            ?: throw Bad("local must be an object, e.g. {\"change_check\": true, \"sensitivity\": \"normal\"}.")
        // Checked after the shape, so a non-object local is reported as such even without a
        // camera.
        if (!hasCamera) throw Bad("local options are about photos: add camera to data, or leave local out.")
        val fields = setOf("change_check", "sensitivity", "learn_noise", "max_reuse_s")
        o.keys().asSequence().firstOrNull { it !in fields }?.let { unknown ->
            throw Bad("local.$unknown isn't a local option (${fields.joinToString()}).")
        }
        val changeCheck = localBool(o, "change_check", true)
        // Model none IS the change check: turning it off leaves a watch that
        // can never call.
        if (!changeCheck && model == "none") {
            throw Bad("model none is the change check alone, so local.change_check can't be false.")
        }
        // max_reuse_s is read in seconds (30-3600, with the default from ChangeSettings) and
        // stored in milliseconds.
        return ChangeSettings(
            enabled = changeCheck,
            sensitivity = when (val s = o.opt("sensitivity")) {
                null -> "normal"
                is String -> s.trim().lowercase().takeIf { it in ChangeSettings.PRESETS }
                    ?: throw Bad("local.sensitivity must be ${ChangeSettings.PRESETS.keys.joinToString(", ")}.")
                else -> throw Bad("local.sensitivity must be ${ChangeSettings.PRESETS.keys.joinToString(", ")}.")
            },
            maxReuseMs = readInt(o, "max_reuse_s", (ChangeSettings().maxReuseMs / 1000).toInt(), ChangeSettings.MIN_REUSE_S, ChangeSettings.MAX_REUSE_S, "local.") * 1000L,
            learnNoise = localBool(o, "learn_noise", true),
        )
    }

    private fun localBool(o: JSONObject, key: String, default: Boolean) = when (val b = o.opt(key)) {
        null -> default
        is Boolean -> b
        else -> throw Bad("local.$key must be true or false.")
    }

    /**
     * Whether two answers agree: the same question ids, the same chosen
     * class, noul values within [SAME_NOUL], and any other answer equal
     * as text.
     */
    fun sameAnswer(a: Jev.Answer, b: Jev.Answer): Boolean {
        val ids = a.answers.keys().asSequence().toSet()
        // Different question sets never agree, even when the shared answers match.
        if (ids != b.answers.keys().asSequence().toSet()) return false
        return ids.all { q ->
            val ca = a.choice(q)
            val cb = b.choice(q)
            val na = a.noul(q)
            val nb = b.noul(q)
            // When either side has a choice, only the chosen classes compare. Confidence is
            // ignored, and a choice against no choice differs.
            when {
                ca == null && cb == null -> {
                    // Noul values within SAME_NOUL agree, inclusive: 0.70 and 0.84 agree, while
                    // 0.70 and 0.86 don't.
                    if (na != null && nb != null) abs(na - nb) <= SAME_NOUL
                    else (a.answers.opt(q)?.toString() == b.answers.opt(q)?.toString())
                }
                else -> ca?.first == cb?.first
            }
        }
    }

    /** The simple form's built question: Jev answers `id` as a probability. */
    fun simpleQuestions(question: String): JSONObject = JSONObject().put(
        SIMPLE_ID,
        JSONObject().put("type", "noul").put(
            "instructions",
            "$question Judge from the phone readings in the state (oldest first, newest last) " +
                "and the photo, if there is one: how likely is it that this is true now?",
        ),
    )

    /**
     * callback_when: one condition object or a list of 1-5 (all must hold).
     * [field] names the conditions in error messages; any field other than
     * callback_when takes exactly one condition object.
     */
    internal fun conditions(raw: Any, questions: JSONObject, field: String = "callback_when"): List<Condition> {
        val objects: List<JSONObject> = when (raw) {
            is JSONObject -> listOf(raw)
            is JSONArray -> {
                // Outside callback_when only a single condition object is accepted.
                if (field != "callback_when") throw Bad("$field must be one condition object.")
                (0 until raw.length()).map {
                    raw.optJSONObject(it) ?: throw Bad("$field[$it] must be an object.")
                }
            }
            else -> throw Bad(
                if (field == "callback_when") "callback_when must be a condition or a list of 1-$MAX_CONDITIONS (all must hold)."
                else "$field must be a condition {answer, min?, max?} or {answer, choice, min_confidence?}.",
            )
        }
        // A single object always passes here; this catches an empty list or more than
        // MAX_CONDITIONS.
        if (objects.isEmpty() || objects.size > MAX_CONDITIONS)
            throw Bad("$field must be 1-$MAX_CONDITIONS conditions (all must hold).")
        // Inside callback_when, even a lone object is named callback_when[0] in messages.
        return objects.mapIndexed { i, c ->
            val at = if (field == "callback_when") "$field[$i]" else field
            val fields = setOf("answer", "choice", "min_confidence", "min", "max")
            c.keys().asSequence().firstOrNull { it !in fields }?.let { bad ->
                throw Bad("$at.$bad isn't a condition field (answer, choice, min_confidence, min, max).")
            }
            val answer = c.opt("answer") as? String
                ?: throw Bad("$at.answer must name one of your questions.")
            val q = questions.optJSONObject(answer)
                ?: throw Bad("$at.answer must name one of your questions.")
            if (c.has("choice")) {
                val choice = c.opt("choice") as? String
                if (choice.isNullOrEmpty()) throw Bad("$at.choice must be text.")
                if (c.has("min") || c.has("max")) throw Bad("$at: use min_confidence with choice; min and max are for probability (noul) answers.")
                val criteria = q.optJSONObject("criteria")
                // A choice is checked against the criteria keys only when the question has a
                // criteria object. Without one, any non-empty text is accepted.
                if (criteria != null && !criteria.has(choice)) throw Bad(
                    "$at.choice $choice isn't one of $answer's options (${criteria.keys().asSequence().joinToString()}).",
                )
                // min_confidence defaults to DEFAULT_MIN_CONFIDENCE.
                Condition(answer, choice, prob(c, "min_confidence", DEFAULT_MIN_CONFIDENCE, at), null, null)
            } else {
                if (c.has("min_confidence")) throw Bad("$at.min_confidence needs a choice.")
                if (!c.has("min") && !c.has("max")) throw Bad("$at needs choice (with min_confidence) or min / max for a probability.")
                // These defaults are never used, since the key's presence was checked first.
                val min = if (c.has("min")) prob(c, "min", 0.0, at) else null
                val max = if (c.has("max")) prob(c, "max", 1.0, at) else null
                // min equal to max is allowed and matches only that value.
                if (min != null && max != null && min > max) throw Bad("$at: min is above max.")
                Condition(answer, null, 0.0, min, max)
            }
        }
    }

    private fun prob(o: JSONObject, key: String, default: Double, at: String? = null): Double {
        if (!o.has(key)) return default
        val v = (o.opt(key) as? Number)?.toDouble()
        // NaN fails none of the range comparisons, so it is checked on its own. 0 and 1 are
        // accepted. Text such as "0.5" is not a Number and is rejected.
        if (v == null || v.isNaN() || v < 0.0 || v > 1.0) {
            throw Bad("${if (at == null) "" else "$at."}$key must be a number from 0 to 1.")
        }
        return v
    }

    private fun readInt(o: JSONObject, key: String, default: Int, min: Int, max: Int, at: String = ""): Int {
        if (!o.has(key)) return default
        val v = (o.opt(key) as? Number)?.toDouble()
        // Accepts 60 or 60.0 and rejects 60.5. NaN fails the floor test and infinities fail the
        // range, so toInt only sees values within min..max.
        if (v == null || v != floor(v) || v < min || v > max) {
            throw Bad("$at$key must be a whole number from $min to $max.")
        }
        return v.toInt()
    }

    /** Whether the answer meets every condition; an empty list never matches. */
    fun matches(conditions: List<Condition>, answer: Jev.Answer): Boolean =
        conditions.isNotEmpty() && conditions.all { c ->
            if (c.choice != null) {
                val (chosen, confidence) = answer.choice(c.answer) ?: return@all false
                // The class must match exactly, and the confidence bound is inclusive.
                chosen == c.choice && confidence >= c.minConfidence
            } else {
                // A missing answer fails its condition and so the whole match. Both bounds are
                // inclusive.
                val v = answer.noul(c.answer) ?: return@all false
                (c.min == null || v >= c.min) && (c.max == null || v <= c.max)
            }
        }

    /**
     * Whether to send this window: enough readings, no active pause, and —
     * unless the watch keeps a tally — past the cooldown since the last match.
     */
    fun shouldAsk(spec: Spec, readings: Int, lastMatchAt: Long, now: Long, pausedUntil: Long = 0): Boolean =
        readings >= spec.minReadings && now >= pausedUntil &&
            (spec.tally != null || lastMatchAt <= 0 || now - lastMatchAt >= spec.cooldownS * 1000L)

    /**
     * May a match call back now? Only a tally's callbacks wait out the
     * cooldown; its windows are still asked and counted.
     */
    fun callbackDue(spec: Spec, lastMatchAt: Long, now: Long): Boolean =
        spec.tally == null || lastMatchAt <= 0 || now - lastMatchAt >= spec.cooldownS * 1000L

    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        // Haversine over a sphere of mean Earth radius, in metres. Clamping at 1 keeps asin from
        // returning NaN when rounding pushes sqrt(a) just past 1. For example, 0.001° of latitude
        // comes to about 111 m.
        return 2 * r * asin(min(1.0, sqrt(a)))
    }

    private fun round(v: Double, places: Int): Double {
        val p = 10.0.pow(places)
        // Half-up on the scaled value: round(3.14159, 2) is 3.14, and round(2.25, 1) is 2.3.
        return Math.round(v * p) / p
    }

    /**
     * Adds between-fix movement to location readings (deep-copied): metres
     * from the previous fix and a speed — the phone's own when it reports
     * one, else measured between fixes.
     */
    fun withMovement(readings: List<JSONObject>): List<JSONObject> {
        var prev: Triple<Double, Double, Long>? = null
        // Each reading is copied through its JSON text, so the caller's objects are left
        // unchanged.
        return readings.map { reading ->
            val copy = JSONObject(reading.toString())
            val loc = copy.optJSONObject("location")
            if (loc != null && loc.has("latitude") && loc.has("longitude")) {
                val lat = loc.getDouble("latitude")
                val lon = loc.getDouble("longitude")
                // When the fix was taken: the reading's time minus the fix's age.
                val at = copy.optLong("at_ms", 0) - loc.optLong("fix_age_s", 0) * 1000
                // prev carries over readings without a fix, so moved_m is measured from the last
                // reading that had one. The first fix gets no moved_m.
                val last = prev
                val moved = last?.let { distanceM(it.first, it.second, lat, lon) }
                moved?.let { loc.put("moved_m", it.roundToInt()) }
                val reported = (loc.opt("speed_mps") as? Number)?.toDouble()
                // The reported speed is in m/s: 5 m/s becomes 18 km/h.
                val speedKph = reported?.let { it * 3.6 }
                    ?: if (last != null && moved != null && at - last.third >= 1000)
                        moved / ((at - last.third) / 1000.0) * 3.6 else null
                // Speed to one decimal.
                speedKph?.let {
                    loc.put("speed_kmh", round(it, 1))
                        .put("speed_source", if (reported != null) "gps" else "between_fixes")
                }
                // prev is updated even when the phone reported a speed, so the next between-fix
                // figure measures from this fix.
                prev = Triple(lat, lon, at)
            }
            copy
        }
    }

    /**
     * Summarizes a burst of acceleration magnitudes: mean, standard
     * deviation, maximum, sample count and duration; null without samples.
     */
    fun motionStats(magnitudes: List<Double>, seconds: Double): JSONObject? {
        if (magnitudes.isEmpty()) return null
        val mean = magnitudes.average()
        // Population standard deviation, dividing by n: [9, 11] gives a mean of 10 and an sd of 1.
        val sd = sqrt(magnitudes.sumOf { (it - mean).pow(2) } / magnitudes.size)
        // Two decimals for acceleration, one for the duration.
        return JSONObject()
            .put("accel_mean", round(mean, 2))
            .put("accel_sd", round(sd, 2))
            .put("accel_max", round(magnitudes.max(), 2))
            .put("samples", magnitudes.size)
            .put("seconds", round(seconds, 1))
    }

    /**
     * What the event-judgment model reads: the readings (with movement
     * added) and their age, the local time and weekday, and the agent's
     * context. Oldest first, newest last; only the newest reading carries
     * the photo.
     */
    fun state(spec: Spec, readings: List<JSONObject>, now: Long, zone: ZoneId, photo: String? = null): JSONObject {
        val iso = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val localNow = Instant.ofEpochMilli(now).atZone(zone)
        val arr = JSONArray()
        val enriched = withMovement(readings)
        enriched.forEachIndexed { i, reading ->
            val at = reading.optLong("at_ms", now)
            // seconds_ago truncates and is never negative: 1999 ms gives 1, and a reading stamped
            // after now gives 0. A reading without at_ms is dated now.
            val entry = JSONObject()
                .put("at", iso.format(Instant.ofEpochMilli(at).atZone(zone)))
                .put("seconds_ago", ((now - at) / 1000).coerceAtLeast(0))
            // at_ms is replaced by the ISO at above; every other key is carried over as it is.
            reading.keys().forEach { k -> if (k != "at_ms") entry.put(k, reading.get(k)) }
            val camera = entry.optJSONObject("camera")
            if (camera?.optBoolean("taken") == true) {
                // Only the last reading gets the photo, and only when one is passed. Older
                // readings whose photo was taken get the not-sent text instead.
                camera.put("photo", if (i == enriched.lastIndex && photo != null) photo else "not sent (only the newest photo is)")
            }
            arr.put(entry)
        }
        // Locale.ROOT and Locale.ENGLISH keep the burst length and the weekday the same whatever
        // the device locale.
        return JSONObject()
            .put(
                "about",
                "Readings from the owner's Android phone, taken about every ${spec.intervalS} s. " +
                    "Oldest first; the last one is the newest. " +
                    "Speeds are km/h; acceleration is m/s² with gravity removed, over a " +
                    "${"%.0f".format(Locale.ROOT, MOTION_SECONDS)} s burst." +
                    if (photo != null) " The newest reading's camera.photo is the selected camera's photo." else "",
            )
            .also { if (spec.context != null) it.put("context", spec.context) }
            .put("now", iso.format(localNow))
            .put("weekday", localNow.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH))
            .put("interval_s", spec.intervalS)
            .put("data", JSONArray(spec.data))
            .put("readings", arr)
    }
}
