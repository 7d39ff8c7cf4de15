package cc.sylatro.app.watch

import cc.sylatro.app.judgment.Jev
import cc.sylatro.app.watch.WatchRules.Bad
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * A watch's tally: which question is counted, the state kept between checks (open episodes,
 * episode history, daily tallies, watched time, per-rule bookkeeping), the two readers over it
 * (the summary block and the episodes feed), and the deterministic rule evaluator.
 * Pure logic, no Android deps (org.json only).
 */
object WatchTally {

    /** Track one named question and tally its readings into episodes + daily counts. */
    class Spec(
        val track: String,
        val kind: String,                 // "choice" | "noul" (normalized from the question type)
        val labels: List<String>?,        // counted options as given; null = every option
        val minConfidence: Double,
        val minProbability: Double,
        val seen: WatchRules.Condition?,  // where the question is counted; null = always
        val gapS: Int,
        val minEpisodeReadings: Int,
        val keepDays: Int,
        val rules: List<Rule>,
    ) {
        /**
         * Only the threshold for this kind is written. parse rejects the other key, so this JSON
         * can be parsed back.
         */
        fun json(): JSONObject = JSONObject()
            .put("track", track)
            .put("kind", kind)
            .put("labels", labels?.let { JSONArray(it) } ?: JSONObject.NULL)
            .put( // only the threshold that applies
                if (kind == "choice") "min_confidence" else "min",
                if (kind == "choice") minConfidence else minProbability)
            .put("seen", seen?.json() ?: JSONObject.NULL)
            .put("gap_s", gapS)
            .put("min_episode_readings", minEpisodeReadings)
            .put("keep_days", keepDays)
            .put("rules", JSONArray(rules.map { it.json() }))
    }

    /** One trigger-action rule: a deterministic test on the episode/day state, and what it calls. */
    class Rule(
        val id: String,
        val `when`: When,
        val cooldownS: Int,
        val call: JSONObject?,
        val raw: JSONObject,              // as given
    ) {
        fun json(): JSONObject = JSONObject(raw.toString())
    }

    /** The three rule triggers. */
    sealed class When {
        abstract val label: String
        /** no [label] for [seconds]; with [whileSeen] only watched time counts. */
        data class NoneFor(override val label: String, val seconds: Int, val whileSeen: Boolean) : When()
        /** fewer than [n] episodes of [label] between local midnight and [by]. */
        data class FewerThanBy(override val label: String, val n: Int, val by: LocalTime) : When()
        /** [n] or more episodes of [label] starting inside [seconds]. */
        data class AtLeastWithin(override val label: String, val n: Int, val seconds: Int) : When()
    }

    /** A run of readings of one label: its first and last reading time and how many readings. */
    class Episode(val label: String, val start: Long, var last: Long, var readings: Int)

    /** The whole tally of a watch. */
    class State(var startedAt: Long) {
        var lastSeenAt = 0L
        val open = LinkedHashMap<String, Episode>()          // label -> unfinished episode
        val episodes = ArrayList<Episode>()                  // finished, oldest first, >= minEpisodeReadings only
        val spans = ArrayList<LongArray>()                   // [first, last] epoch ms of runs of seen checks
        val days = LinkedHashMap<String, LinkedHashMap<String, Int>>()   // local date -> {_seen,_checks} + labels
        val ruleFiredAt = LinkedHashMap<String, Long>()      // rule cooldowns
        val ruleDay = LinkedHashMap<String, String>()        // fewer_than rules: last settled date

        fun json(): JSONObject = JSONObject()
            .put("started_at", startedAt)
            .put("last_seen_at", lastSeenAt)
            .put("open", JSONArray(open.values.map { ep(it) }))
            .put("episodes", JSONArray(episodes.map { ep(it) }))
            .put("spans", JSONArray(spans.map { JSONArray().put(it[0]).put(it[1]) }))
            .put("days", JSONObject().also { d -> days.forEach { (date, m) -> d.put(date, JSONObject(m as Map<*, *>)) } })
            .put("rule_fired_at", JSONObject(ruleFiredAt as Map<*, *>))
            .put("rule_day", JSONObject(ruleDay as Map<*, *>))
        private fun ep(e: Episode) = JSONArray().put(e.label).put(e.start).put(e.last).put(e.readings)

        companion object {
            fun from(o: JSONObject): State {
                // Entries that aren't arrays are skipped, but a malformed array throws.
                fun episodesOf(a: JSONArray?): List<Episode> = (0 until (a?.length() ?: 0)).mapNotNull {
                    val e = a?.optJSONArray(it) ?: return@mapNotNull null
                    Episode(e.getString(0), e.getLong(1), e.getLong(2), e.getInt(3))
                }
                return State(o.optLong("started_at")).also { st ->
                    st.lastSeenAt = o.optLong("last_seen_at")
                    // Open episodes are keyed by label. A later entry with the same label replaces
                    // an earlier one.
                    episodesOf(o.optJSONArray("open")).forEach { st.open[it.label] = it }
                    st.episodes += episodesOf(o.optJSONArray("episodes"))
                    (o.optJSONArray("spans")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONArray(it)?.let { s -> longArrayOf(s.getLong(0), s.getLong(1)) } } })
                        ?.let { st.spans += it }
                    o.optJSONObject("days")?.let { d -> for (date in d.keys()) {
                        val counts = LinkedHashMap<String, Int>()
                        d.getJSONObject(date).let { m -> for (k in m.keys()) counts[k] = m.getInt(k) }
                        st.days[date] = counts
                    } }
                    o.optJSONObject("rule_fired_at")?.let { r -> for (id in r.keys()) st.ruleFiredAt[id] = r.getLong(id) }
                    o.optJSONObject("rule_day")?.let { r -> for (id in r.keys()) st.ruleDay[id] = r.getString(id) }
                }
            }
        }
    }

    /** One rule that fired, with its message. */
    class Fired(val rule: Rule, val message: String)

    // ── parsing ─────────────────────────────────────────────────────────────

    const val DEFAULT_KEEP_DAYS = 30
    const val DEFAULT_MIN_CONFIDENCE = 0.5
    const val DEFAULT_MIN_PROBABILITY = 0.5
    const val MAX_EPISODES_KEPT = 20000
    const val MAX_EPISODES_OUT = 500
    const val MAX_GAP_S = 21600
    const val MAX_KEEP_DAYS = 30
    const val MAX_RULES = 5
    const val SUMMARY_DAYS = 7

    private val RULE_ID = Regex("^[A-Za-z0-9_-]{1,40}\$")
    private val HHMM = Regex("^([01]?\\d|2[0-3]):([0-5]\\d)\$")
    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /**
     * Validate a watch's tally block + rules against the chosen questions; null when nothing is
     * counted. [questions] maps question id -> question JSON; [intervalS] is the watch's repeat
     * interval (the default gap follows from it); [checkCall] validates a rule's endpoint call.
     */
    fun parse(
        rawTally: Any?,
        rawRules: Any?,
        questions: JSONObject,
        intervalS: Int,
        checkCall: (JSONObject, String) -> Unit,
    ): Spec? {
        if (rawTally == null) {
            // Rules without a tally have nothing to count; reject rather than silently ignore.
            if (rawRules != null) throw Bad(
                "rules work on a tally: add tally {track: <question id>} so the phone has something to count.")
            return null
        }
        val t = rawTally as? JSONObject
            ?: throw Bad("tally must be an object, e.g. {\"track\": \"activity\"}.")
        val knownFields = setOf("track", "labels", "min_confidence", "min", "seen",
            "gap_s", "min_episode_readings", "keep_days")
        t.keys().asSequence().firstOrNull { it !in knownFields }?.let {
            throw Bad("tally.$it isn't a tally field (${knownFields.joinToString()}).")
        }

        // Without a usable track, the only question is used. singleOrNull gives null for zero or
        // several questions, which leads to the error.
        val track = (t.opt("track") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: questions.keys().asSequence().singleOrNull()
            ?: throw Bad("tally.track must name the question to count (one of ${questions.keys().asSequence().joinToString()}).")
        val q = questions.optJSONObject(track)
            ?: throw Bad("tally.track $track isn't one of your questions (${questions.keys().asSequence().joinToString()}).")
        val kind = when (val type = q.optString("type")) {
            "choice", "noul" -> type
            else -> throw Bad("tally.track must be a choice or noul question; $track is $type.")
        }
        val criteriaOptions = q.optJSONObject("criteria")?.keys()?.asSequence()?.toList()

        val labels = t.opt("labels")?.let { raw ->
            val a = raw as? JSONArray ?: throw Bad("tally.labels must be a list of option names.")
            if (kind == "noul") throw Bad(
                "tally.labels picks options of a choice question; a noul question counts one thing, $track.")
            // Blank or non-string entries are rejected before duplicates are removed.
            val seen = (0 until a.length()).map { (a.opt(it) as? String)?.takeIf { s -> s.isNotEmpty() }
                ?: throw Bad("tally.labels must be a list of option names.") }.distinct()
            if (seen.isEmpty()) throw Bad("tally.labels is empty; leave it out to count every option.")
            // Options are only checked when the question has a criteria object.
            criteriaOptions?.let { opts ->
                seen.firstOrNull { it !in opts }?.let { throw Bad(
                    "tally.labels: $it isn't one of $track's options (${opts.joinToString()}).") }
            }
            seen
        }
        // noul: counts imply "yes" — name the thing after the question.
        val counted = when {
            kind == "noul" -> listOf(track)
            labels != null -> labels
            else -> criteriaOptions
        }

        val minConfidence = probOf(t, "min_confidence", DEFAULT_MIN_CONFIDENCE)
        val minProbability = probOf(t, "min", DEFAULT_MIN_PROBABILITY)
        // These checks run after probOf, so an out-of-range value under the wrong key reports the
        // range error first.
        if (kind == "choice" && t.has("min")) throw Bad(
            "tally.min is for a noul question; with a choice use tally.min_confidence.")
        if (kind == "noul" && t.has("min_confidence")) throw Bad(
            "tally.min_confidence is for a choice question; with a noul use tally.min.")

        // single() throws unless exactly one condition comes back.
        val seen = t.opt("seen")?.let { WatchRules.conditions(it, questions, "tally.seen").single() }
        // The default gap is three repeat intervals but at least 60 s. An interval of 30 s gives
        // 90, and one of 10 s gives 60. A given value must lie between the interval and MAX_GAP_S.
        val gapS = intOf(t, "gap_s", maxOf(intervalS * 3, 60), intervalS,
            MAX_GAP_S, "tally.")
        val minEpisodeReadings = intOf(t, "min_episode_readings", 1, 1, 20, "tally.")
        val keepDays = intOf(t, "keep_days", DEFAULT_KEEP_DAYS, 1, MAX_KEEP_DAYS, "tally.")
        val rules = rules(rawRules, counted, checkCall)
        return Spec(track, kind, labels, minConfidence, minProbability, seen, gapS,
            minEpisodeReadings, keepDays, rules)
    }

    private fun rules(raw: Any?, counted: List<String>?, checkCall: (JSONObject, String) -> Unit): List<Rule> {
        if (raw == null) return emptyList()
        val a = raw as? JSONArray ?: throw Bad("rules must be a list of 1-5 rules.")
        val objs = (0 until a.length()).map { a.optJSONObject(it) ?: throw Bad("rules[$it] must be an object.") }
        if (objs.size > MAX_RULES) throw Bad("rules: at most $MAX_RULES.")
        val ids = HashSet<String>()
        return objs.mapIndexed { i, r ->
            val at = "rules[$i]"
            val knownFields = setOf("id", "when", "do", "cooldown_s")
            r.keys().asSequence().firstOrNull { it !in knownFields }?.let {
                throw Bad("$at.$it isn't a rule field (id, when, do, cooldown_s).")
            }
            // A default id such as rule2 can clash with an explicit id and then fails as used
            // twice.
            val id = (r.opt("id") as? String)?.trim() ?: "rule${i + 1}"
            if (!RULE_ID.matches(id)) throw Bad("$at.id must be 1-40 letters, digits, - or _.")
            if (!ids.add(id)) throw Bad("$at.id $id is used twice.")

            val wb = r.optJSONObject("when")
                ?: throw Bad("$at.when is required: {none_for_s, of} or {fewer_than, of, by} or {at_least, of, within_s}.")
            val of = (wb.opt("of") as? String)?.takeIf { it.isNotEmpty() }
                ?: throw Bad("$at.when.of must name a counted label${counted?.let { " (${it.joinToString()})" } ?: ""}.")
            counted?.let { if (of !in it) throw Bad("$at.when.of $of isn't counted; counted: ${it.joinToString()}.") }
            val triggers = listOf("none_for_s", "fewer_than", "at_least").filter { wb.has(it) }
            if (triggers.size != 1) throw Bad("$at.when needs exactly one of none_for_s, fewer_than, at_least.")
            val allowedFields = when (triggers[0]) {
                "none_for_s" -> setOf("none_for_s", "of", "while_seen")
                "fewer_than" -> setOf("fewer_than", "of", "by")
                else -> setOf("at_least", "of", "within_s")
            }
            wb.keys().asSequence().firstOrNull { it !in allowedFields }?.let {
                throw Bad("$at.when.$it doesn't go with ${triggers[0]} (${allowedFields.joinToString()}).")
            }
            val trigger = when (triggers[0]) {
                "none_for_s" -> When.NoneFor(of,
                    intOf(wb, "none_for_s", 0, 60, 604800, "$at.when."),
                    wb.opt("while_seen")?.let { (it as? Boolean)
                        ?: throw Bad("$at.when.while_seen must be true or false.") } ?: true)
                "fewer_than" -> {
                    val by = (wb.opt("by") as? String)?.trim()?.let { HHMM.matchEntire(it) }
                        ?: throw Bad("$at.when.by must be a local time like \"10:00\".")
                    When.FewerThanBy(of,
                        intOf(wb, "fewer_than", 0, 1, 1000, "$at.when."),
                        LocalTime.of(by.groupValues[1].toInt(), by.groupValues[2].toInt()))
                }
                else -> When.AtLeastWithin(of,
                    intOf(wb, "at_least", 0, 1, 1000, "$at.when."),
                    intOf(wb, "within_s", 0, 60, 86400, "$at.when."))
            }
            // The default cooldown equals the trigger's window.
            val defaultCooldown = when (trigger) {
                is When.NoneFor -> trigger.seconds
                is When.AtLeastWithin -> trigger.seconds
                is When.FewerThanBy -> 86400
            }
            val cooldownS = if (trigger is When.FewerThanBy) {
                if (r.has("cooldown_s")) throw Bad(
                    "$at.cooldown_s: a fewer_than rule fires at most once a day already.")
                86400
            } else intOf(r, "cooldown_s", defaultCooldown, 60,
                604800, "$at.")
            val call = r.opt("do")?.let {
                val c = it as? JSONObject
                    ?: throw Bad("$at.do must be an endpoint call {method, path, body?}, e.g. {\"method\":\"POST\",\"path\":\"/v1/phone/ring\"}.")
                checkCall(c, "$at.do")
                c
            }
            Rule(id, trigger, cooldownS, call, r)
        }
    }

    // ── computation ─────────────────────────────────────────────────────────

    /** The counted label of a reading, or null when it's under the threshold or not a counted option. */
    fun labelOf(spec: Spec, answer: Jev.Answer): String? = when (spec.kind) {
        "choice" -> answer.choice(spec.track)
            ?.let { (label, conf) ->
                label.takeIf { conf >= spec.minConfidence && (spec.labels == null || label in spec.labels) } }
        else -> answer.noul(spec.track)
            ?.takeIf { it >= spec.minProbability }?.let { spec.track }
    }

    /** Was the question in frame at this reading (the seen gate)? */
    fun seenOf(spec: Spec, answer: Jev.Answer): Boolean =
        spec.seen?.let { WatchRules.matches(listOf(it), answer) } ?: true

    fun day(at: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toString()

    /**
     * Fold one check into [st]: the day's tally, watched time, the open episode (closing episodes
     * if the gap rule says so — the closed, kept ones are returned), and pruning.
     */
    fun record(spec: Spec, st: State, at: Long, answer: Jev.Answer?, zone: ZoneId): List<Episode> {
        val date = day(at, zone)
        val d = st.days.getOrPut(date) { LinkedHashMap() }
        // Every check counts toward _checks, even with a null answer, and only seen checks count
        // toward _seen. The underscore keeps these apart from labels.
        d["_checks"] = (d["_checks"] ?: 0) + 1
        val seen = answer != null && seenOf(spec, answer)
        // A reading is labelled only when the question was seen.
        val label = if (answer != null && seen) labelOf(spec, answer) else null
        if (seen) {
            d["_seen"] = (d["_seen"] ?: 0) + 1
            val s = st.spans.lastOrNull()
            // A seen check within gapS of the last span's end extends that span; otherwise a new
            // span starts. With gapS 180, a check 120 s after the span's end extends it, and one
            // 200 s after starts a new span.
            if (s != null && at - s[1] <= spec.gapS * 1000L) s[1] = at else st.spans.add(longArrayOf(at, at))
            st.lastSeenAt = at
        }
        val closed = ArrayList<Episode>()
        // Close episodes the gap rule has finished.
        for (e in st.open.values.toList()) {
            // Closing runs on every check, including unseen ones and those with a null answer, and
            // it runs before the new reading is added. A reading that comes more than gapS after
            // its label's last reading therefore starts a fresh episode and never extends the old
            // one.
            if (at - e.last > spec.gapS * 1000L) {
                st.open.remove(e.label)
                // Episodes with fewer than minEpisodeReadings readings are dropped here. They are
                // not kept and not returned.
                if (keep(spec, e)) { st.episodes += e; closed += e }
            }
        }
        if (label != null) {
            d[label] = (d[label] ?: 0) + 1
            st.open[label]?.let { it.last = at; it.readings += 1 } ?: (Episode(label, at, at, 1).also { st.open[label] = it })
        }
        prune(spec, st, at, zone)
        return closed
    }

    private fun keep(spec: Spec, e: Episode) = e.readings >= spec.minEpisodeReadings

    private fun prune(spec: Spec, st: State, now: Long, zone: ZoneId) {
        // The Long factor keeps this from overflowing Int: 30 days is 2,592,000,000 ms. Episodes
        // and spans that ended before this cutoff are dropped.
        val oldest = now - spec.keepDays * 86_400_000L
        st.episodes.removeAll { it.last < oldest }
        // Beyond the cap, the oldest finished episodes are removed first.
        while (st.episodes.size > MAX_EPISODES_KEPT) st.episodes.removeAt(0)
        st.spans.removeAll { it[1] < oldest }
        val oldestDate = day(oldest, zone)
        // Date keys are yyyy-MM-dd strings, so comparing them as strings orders them by date.
        for (k in st.days.keys.filter { it < oldestDate }) st.days.remove(k)
    }

    /** Finished episodes plus open ones that already count, oldest first. */
    fun episodesOf(spec: Spec, st: State, label: String? = null): List<Episode> =
        (st.episodes + st.open.values.filter { keep(spec, it) })
            .filter { label == null || it.label == label }.sortedBy { it.start }

    /** An episode's length: first to last reading plus one repeat interval. */
    fun lengthMs(e: Episode, intervalS: Int): Long = e.last - e.start + intervalS * 1000L

    /** Watched time inside [from, to): the counted checks' spans, each as long as the repeat interval. */
    fun seenMs(st: State, from: Long, to: Long, intervalS: Int): Long =
        st.spans.sumOf { s ->
            (minOf(s[1] + intervalS * 1000L, to) - maxOf(s[0], from)).coerceAtLeast(0)
        }

    // ── rules ───────────────────────────────────────────────────────────────

    /**
     * The rules due at [now], de-duplicated against cooldowns. Mutates [st] (per-rule fire times,
     * fewer_than day bookkeeping) — callers persist. Each [Fired] carries the rule's message text.
     */
    fun due(spec: Spec, st: State, now: Long, zone: ZoneId, intervalS: Int): List<Fired> {
        val out = ArrayList<Fired>()
        val today = day(now, zone)
        for (rule in spec.rules) {
            val lastFired = st.ruleFiredAt[rule.id]
            val ready = lastFired == null || now - lastFired >= rule.cooldownS * 1000L
            val msg: String? = when (val w = rule.`when`) {
                is When.NoneFor -> {
                    // The rule never fires while an episode of its label is open and already has
                    // enough readings to be kept.
                    val open = st.open[w.label]?.takeIf { keep(spec, it) }
                    if (open != null) null else {
                        val last = episodesOf(spec, st, w.label).lastOrNull()
                        val endedAt = last?.last
                        // Silence is measured from the latest of three times: the last episode's
                        // end, the watch start, and this rule's last fire. After a fire, a full
                        // new silence is needed before the rule fires again.
                        val since = maxOf(endedAt ?: 0L, st.startedAt, lastFired ?: 0L)
                        val silentMs = if (w.whileSeen) seenMs(st, since, now, intervalS) else now - since
                        if (silentMs < w.seconds * 1000L) null
                        else "No ${w.label} for ${words(silentMs)}${if (w.whileSeen) " of watched time" else ""}" +
                            (endedAt?.let { " (last one ended ${words(now - it)} ago)." } ?: " since the watch started.")
                    }
                }
                is When.FewerThanBy -> {
                    val dueAt = LocalDate.parse(today).atTime(w.by).atZone(zone).toInstant().toEpochMilli()
                    // Only days this watch actually ran (at least one check): a day with no checks
                    // is a gap and must not read as "0 coffees".
                    val ranToday = now >= dueAt && st.startedAt <= dueAt && (st.days[today]?.get("_checks") ?: 0) != 0
                    // Once the hour has passed, the day is marked settled even if the watch didn't
                    // run. A later check the same day then can't fire it. Before the hour nothing
                    // is recorded.
                    if (!ranToday || st.ruleDay[rule.id] == today) {
                        if (now >= dueAt) st.ruleDay[rule.id] = today  // past the hour: today is settled
                        null
                    } else {
                        st.ruleDay[rule.id] = today
                        // Open episodes that would be kept are counted too, by the day of their
                        // first reading.
                        val n = episodesOf(spec, st, w.label).count { day(it.start, zone) == today }
                        if (n >= w.n) null else "Only $n ${w.label} by ${w.by} today (wanted at least ${w.n})."
                    }
                }
                is When.AtLeastWithin -> {
                    // Episodes counted toward an earlier fire don't count again. The window starts
                    // at the later of now minus the window and the last fire.
                    val since = maxOf(now - w.seconds * 1000L, lastFired ?: 0L)
                    val n = episodesOf(spec, st, w.label).count { it.start >= since }
                    if (n < w.n) null else "$n ${w.label} in the last ${words(w.seconds * 1000L)}."
                }
            }
            // fewer_than is settled once a day already, so its cooldown doesn't apply.
            if (msg != null && (ready || rule.`when` is When.FewerThanBy)) {
                st.ruleFiredAt[rule.id] = now
                out += Fired(rule, msg)
            }
        }
        return out
    }

    /** A copy of a rule's call with {message} and {label} replaced in every string value. */
    fun fill(call: JSONObject, message: String, label: String): JSONObject {
        fun walk(v: Any?): Any? = when (v) {
            is String -> v.replace("{message}", message).replace("{label}", label)
            is JSONObject -> JSONObject().also { o -> v.keys().forEach { o.put(it, walk(v.get(it))) } }
            is JSONArray -> JSONArray().also { a -> for (i in 0 until v.length()) a.put(walk(v.get(i))) }
            else -> v
        }
        // {message} is replaced before {label}, so a "{label}" inside the message text is replaced
        // as well.
        return walk(JSONObject(call.toString())) as JSONObject
    }

    /** "15 min" / "1 h 20 min" / "40 s" — the words the rules speak. */
    fun words(ms: Long): String {
        // Minutes are truncated. 45,000 ms gives "45 s", 4,800,000 ms gives "1 h 20 min", and
        // 7,200,000 ms gives "2 h".
        val min = ms / 60_000
        return when {
            min < 1 -> "${ms / 1000} s"
            min < 60 -> "$min min"
            min % 60 == 0L -> "${min / 60} h"
            else -> "${min / 60} h ${min % 60} min"
        }
    }

    // ── summary + episode feed ─────────────────────────────────────────────

    /** ISO-8601 with offset in [zone]. */
    private fun iso(at: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(at).atZone(zone).format(ISO)

    /** Median gap (minutes, last 7 days) between starts of a label — how often. Null with fewer than 3 starts. */
    fun typicalGapMin(spec: Spec, st: State, label: String, now: Long): Double? {
        val starts = episodesOf(spec, st, label).map { it.start }
            .filter { it >= now - 7 * 86_400_000L }
        if (starts.size < 3) return null
        // Gaps are in minutes. Starts at 0, 10 and 30 min give gaps 10 and 20, and a median of
        // 15.0.
        val gaps = starts.zipWithNext { a, b -> (b - a).toDouble() / 60_000L }.sorted()
        val median = if (gaps.size % 2 == 1) gaps[gaps.size / 2]
            else (gaps[gaps.size / 2 - 1] + gaps[gaps.size / 2]) / 2
        // The result is rounded to one decimal.
        return Math.round(median * 10) / 10.0
    }

    /**
     * Configured labels come first, then labels from episodes, then labels from day counts without
     * the underscore keys.
     */
    private fun labelsSeen(spec: Spec, st: State): List<String> =
        ((if (spec.kind == "noul") listOf(spec.track) else spec.labels ?: emptyList()) +
            episodesOf(spec, st).map { it.label } +
            st.days.values.flatMap { it.keys }.filter { !it.startsWith("_") })
            .distinct()

    private fun dayJson(spec: Spec, st: State, date: String, zone: ZoneId, intervalS: Int,
        labels: List<String>): JSONObject {
        // Day bounds come from the zone's start of day, so days that change clocks are 23 or 25
        // hours long.
        val dayStart = LocalDate.parse(date).atStartOfDay(zone).toInstant().toEpochMilli()
        val dayEnd = LocalDate.parse(date).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val counts = st.days[date]
        val per = JSONObject()
        for (label in labels) {
            val episodes = episodesOf(spec, st, label)
                .filter { it.start in dayStart until dayEnd }
            per.put(label, JSONObject()
                .put("episodes", episodes.size)
                .put("minutes", Math.round(episodes.sumOf { lengthMs(it, intervalS) } / 6000.0) / 10.0)
                .put("readings", counts?.get(label) ?: 0))
        }
        return JSONObject().put("date", date)
            .put("checks", counts?.get("_checks") ?: 0)
            .put("watched_minutes", Math.round(seenMs(st, dayStart, dayEnd, intervalS) / 6000.0) / 10.0)
            .put("labels", per)
    }

    /**
     * The tally block of a watch's context: today, the last [SUMMARY_DAYS] days the watch ran,
     * ongoing episodes, last episode END per label, typical gap, and each rule's last fire.
     */
    fun summary(spec: Spec, st: State, now: Long, zone: ZoneId, intervalS: Int): JSONObject {
        val labels = labelsSeen(spec, st)
        val today = day(now, zone)
        val days = JSONArray()
        val date = LocalDate.parse(today)
        for (i in 0 until SUMMARY_DAYS) {
            // Don't report days this watch never ran (a gap reads as "didn't happen", not as zeros).
            val d = date.minusDays(i.toLong())
            // Days are visited newest first. Once a day ends at or before startedAt, every older
            // day does too.
            if (d.atStartOfDay(zone).plusDays(1).toInstant().toEpochMilli() <= st.startedAt) break
            days.put(dayJson(spec, st, d.toString(), zone, intervalS, labels))
        }
        val last = JSONObject()
        val ongoing = JSONObject()
        val typical = JSONObject()
        for (label in labels) {
            // This is the end of the newest kept episode, and that episode may still be open.
            episodesOf(spec, st, label).lastOrNull()?.let { last.put(label, iso(it.last, zone)) }
            st.open[label]?.takeIf { keep(spec, it) }?.let {
                ongoing.put(label, JSONObject()
                    .put("since", iso(it.start, zone))
                    .put("minutes", Math.round(lengthMs(it, intervalS) / 6000.0) / 10.0))
            }
            typicalGapMin(spec, st, label, now)?.let { typical.put(label, it) }
        }
        return JSONObject()
            .put("track", spec.track)
            .put("labels", JSONArray(labels))
            .put("watching_since", iso(st.startedAt, zone))
            .put("last_seen_at", if (st.lastSeenAt > 0) iso(st.lastSeenAt, zone) else JSONObject.NULL)
            .put("today", days.optJSONObject(0) ?: dayJson(spec, st, today, zone, intervalS, labels))
            .put("days", days)
            .put("ongoing", ongoing)
            .put("last", last)
            .put("typical_gap_minutes", typical)
            .put("rules", JSONArray(spec.rules.map { rule -> JSONObject()
                .put("id", rule.id)
                .put("last_fired_at", st.ruleFiredAt[rule.id]?.let { iso(it, zone) } ?: JSONObject.NULL) }))
    }

    /**
     * Today's episodes per label with minute totals, e.g.
     * "coffee 3 times (41 min), tea once (<1 min) today.", or a
     * neutral line before anything's counted.
     */
    fun todayLine(spec: Spec, st: State, now: Long, zone: ZoneId, intervalS: Int): String {
        val summary = summary(spec, st, now, zone, intervalS)
        val today = summary.getJSONObject("today").getJSONObject("labels")
        val labels = summary.getJSONArray("labels")
        val parts = (0 until labels.length()).map { labels.getString(it) }.asSequence()
            .filter { today.has(it) }.mapNotNull { name ->
                val o = today.getJSONObject(name)
                val n = o.getInt("episodes")
                if (n == 0) null
                else "$name ${if (n == 1) "once" else "$n times"} " +
                    "(${o.getDouble("minutes").let { if (it >= 1) "${it.toInt()} min" else "<1 min" }})"
            }.toList()
        return if (parts.isEmpty()) "Nothing counted yet today."
        else parts.joinToString(", ") + " today."
    }

    /** Finished + ongoing episodes of the last [days] days, at most [MAX_EPISODES_OUT], with iso times. */
    fun episodesJson(spec: Spec, st: State, now: Long, zone: ZoneId, intervalS: Int,
        days: Int, label: String?): JSONArray {
        val oldest = now - days * 86_400_000L
        // The list is sorted by start, so the newest MAX_EPISODES_OUT episodes are kept.
        val list = episodesOf(spec, st, label).filter { it.last >= oldest }.takeLast(MAX_EPISODES_OUT)
        return JSONArray(list.map { e -> JSONObject()
            .put("label", e.label)
            .put("start", iso(e.start, zone))
            .put("end", iso(e.last, zone))
            .put("minutes", Math.round(lengthMs(e, intervalS) / 6000.0) / 10.0)
            .put("readings", e.readings)
            .put("ongoing", st.open[e.label] === e) })
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private fun probOf(o: JSONObject, key: String, default: Double): Double {
        if (!o.has(key)) return default
        return ((o.opt(key) as? Number)?.toDouble()).let {
            // NaN is named because every comparison with NaN is false and would let it through.
            if (it == null || it.isNaN() || it < 0.0 || it > 1.0)
                throw Bad("tally.$key must be a number from 0 to 1.")
            it
        }
    }

    private fun intOf(o: JSONObject, key: String, default: Int, min: Int, max: Int, at: String): Int {
        // A default is returned without range checking.
        if (!o.has(key)) return default
        val num = (o.opt(key) as? Number)?.toDouble()
        // 3.0 is accepted as 3. NaN fails the floor test, and infinities fail the range test.
        if (num == null || num != floor(num) || num !in min.toDouble()..max.toDouble())
            throw Bad("$at$key must be a whole number from $min to $max.")
        return num.toInt()
    }

}
