/*
 * Validates an agent-written JSON schedule manifest into typed actions, works out when each action
 * is due, and builds the texts, digests and payloads that go with running it. parse checks the top
 * level and hands each action to parseAction, which uses parseWhen and parseDo, and then checks
 * ids and "after" chains across the whole list. The caller keeps, for each action, the last slot
 * it consumed and a running count, and passes them to nextSlot or due to get the next time or what
 * is owed now. The rest is standalone helpers: payload, sha256 and digest for results and change
 * detection, and describe and whenText for the preview line.
 */
package cc.sylatro.app.schedule

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure logic for the Schedule feature: parsing and validating manifests,
 * planning when actions are due, and describing them.
 *
 * The agent's manifest is treated as hostile input: every field is checked
 * against an allow-list and numbers are bounded.
 */
object ScheduleRules {

    const val MIN_POLL_MINUTES = 15
    const val DEFAULT_GRACE_MINUTES = 10
    const val MAX_ACTIONS = 100
    const val MAX_TIMES = 200
    const val MAX_ASSET_BYTES = 25L * 1024 * 1024
    const val MAX_AGENT_ASSETS = 100
    const val MAX_AGENT_ASSET_BYTES = 100L * 1024 * 1024
    /**
     * Measured on the manifest re-serialised by JSONObject.toString and encoded as UTF-8, not on
     * the bytes the agent sent.
     */
    const val MAX_MANIFEST_BYTES = 64 * 1024

    /**
     * A first character that is a letter or digit plus up to 39 more, so 1 to 40 in all; shared by
     * ids, save_as, after targets and asset names.
     */
    private val ID = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,39}")
    /**
     * Checks only the shape of a header name; BLOCKED_HEADERS is checked separately and
     * case-insensitively.
     */
    private val HEADER = Regex("[A-Za-z0-9-]{1,64}")

    /** Headers that send_to may not set. */
    private val BLOCKED_HEADERS = setOf("host", "content-length", "transfer-encoding", "connection", "content-type")

    // ── Model ──────────────────────────────────────────────────────────────

    data class Manifest(val zone: ZoneId, val actions: List<Action>, val digest: String)

    /**
     * One validated entry of the manifest, holding the typed forms alongside the raw object they
     * came from.
     */
    data class Action(
        val id: String,
        val name: String?,
        val whenSpec: When,
        val action: Do,
        val saveAs: String?,
        val sendTo: SendTo?,
        /** The validated action as the agent wrote it. */
        val json: JSONObject,
    ) {
        // Recomputed on every read by canonicalising json, so two actions with the same fields in
        // a different key order give the same digest.
        val digest: String get() = ScheduleRules.digest(json)
    }

    /**
     * Every form carries grace, in milliseconds, which due uses to decide whether a slot that has
     * already passed may still run.
     */
    sealed class When {
        /** Wall-clock instants (ISO-8601 in the JSON, epoch millis here). */
        data class At(val at: Long, override val grace: Long) : When()
        data class Times(val times: List<Long>, override val grace: Long) : When()

        /**
         * start and until are epoch millis and everyMs is the period. count caps how many slots
         * exist, counted from start.
         */
        data class Every(
            val start: Long,
            val everyMs: Long,
            val count: Int?,
            val until: Long?,
            override val grace: Long,
        ) : When()

        /** Wall-clock times on chosen weekdays. */
        data class Daily(
            val times: List<java.time.LocalTime>,
            val days: Set<DayOfWeek>,
            val start: Long,
            val until: Long?,
            val count: Int?,
            val zone: ZoneId,
            override val grace: Long,
        ) : When()

        data class After(val action: String, override val grace: Long) : When()

        /**
         * Stored as milliseconds, converted from grace_minutes in parseWhen.
         */
        abstract val grace: Long
    }

    /**
     * Exactly one verb per action, chosen in parseDo.
     */
    sealed class Do {
        data class Call(
            val method: String,
            val path: String,
            val query: Map<String, String>,
            val body: JSONObject,
        ) : Do()

        /**
         * maxBytes is already in bytes, for example max_mb 5 gives 5 × 1024 × 1024 = 5,242,880.
         */
        data class Download(val url: String, val sha256: String?, val mime: String?, val maxBytes: Long) : Do()
        data class Send(val asset: String) : Do()
        data class Show(val asset: String, val title: String, val text: String?) : Do()
        data class Play(val asset: String, val caption: String?) : Do()
        data class Delete(val asset: String) : Do()
    }

    /**
     * headers keeps insertion order because it is filled into a linkedMapOf.
     */
    data class SendTo(val url: String, val headers: Map<String, String>)

    /**
     * Parse and validate a manifest. Throws [Invalid] with a message that
     * names the offending field.
     */
    fun parse(raw: JSONObject, phoneZone: ZoneId, now: Long, urlAllowed: (String) -> Boolean, routeExists: (String, String) -> String?): Manifest {
        /**
         * Checked before any other validation, so an oversized manifest is rejected without being
         * examined.
         */
        if (raw.toString().toByteArray(Charsets.UTF_8).size > MAX_MANIFEST_BYTES) {
            throw Invalid("The manifest is limited to 64 KB.")
        }
        only(raw, "timezone", "actions", "version")
        /**
         * version is optional, but when present it must be the number 1; a text "1" does not equal
         * the Int 1 and is rejected.
         */
        if (raw.has("version") && raw.opt("version") != 1) throw Invalid("version must be 1.")

        /**
         * A missing or empty timezone falls back to phoneZone. A non-empty name that ZoneId.of
         * cannot read throws rather than falling back.
         */
        val zone = raw.optString("timezone", "").takeIf { it.isNotEmpty() }
            ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: if (raw.optString("timezone", "").isNotEmpty()) {
                throw Invalid("timezone must be an IANA name such as Europe/Warsaw.")
            } else phoneZone

        val rawActions = raw.optJSONArray("actions")
            ?: throw Invalid("actions is required: a list of {id, when, do}.")
        /**
         * An empty list and a list longer than MAX_ACTIONS are both rejected.
         */
        if (rawActions.length() !in 1..MAX_ACTIONS) throw Invalid("Use 1 to $MAX_ACTIONS actions.")

        /**
         * Each error from parseAction is re-thrown with its index and id in front, for example
         * "actions[2] (pump): when is required.".
         */
        val actions = (0 until rawActions.length()).map { i ->
            val obj = rawActions.optJSONObject(i) ?: throw Invalid("actions[$i] must be an object.")
            try { parseAction(obj, zone, now, urlAllowed, routeExists) }
            catch (e: Invalid) { throw Invalid("actions[$i] (${obj.optString("id", "?")}): ${e.message}") }
        }
        val ids = actions.map { it.id }
        /**
         * Only the first duplicated id is reported.
         */
        ids.groupBy { it }.filter { it.value.size > 1 }.keys.firstOrNull()?.let {
            throw Invalid("Two actions are called \"$it\"; ids must be unique.")
        }
        // after-chains must point at real actions, and must not loop.
        actions.forEach { a ->
            (a.whenSpec as? When.After)?.let {
                // Target existence is checked before loop detection, so the actions.first lookup
                // in the next loop always finds a match.
                if (it.action !in ids) throw Invalid("${a.id} runs after \"${it.action}\", which isn't in the manifest.")
            }
        }
        /**
         * Follows each action's after-chain, keeping a set that starts with its own id. With a
         * after b and b after a, the walk from a adds b, then tries to add a again and throws.
         * Each step either adds a new id or throws, so the walk always ends.
         */
        actions.forEach { a ->
            val seen = mutableSetOf(a.id)
            var cur = a.whenSpec
            while (cur is When.After) {
                if (!seen.add(cur.action)) throw Invalid("${a.id} is part of an \"after\" loop.")
                val target = cur.action
                cur = actions.first { it.id == target }.whenSpec
            }
        }
        /**
         * The digest covers the whole raw manifest, including the timezone, in canonical form.
         */
        return Manifest(zone, actions, digest(raw))
    }

    private fun parseAction(o: JSONObject, zone: ZoneId, now: Long, urlAllowed: (String) -> Boolean, routeExists: (String, String) -> String?): Action {
        // Every unknown key is rejected before any value is read.
        only(o, "id", "name", "when", "do", "save_as", "send_to")
        val id = o.optString("id", "")
        if (!ID.matches(id)) throw Invalid("id must be 1-40 letters, digits, - or _.")
        // Surrounding whitespace is trimmed, and a blank name becomes null rather than an empty
        // string.
        val name = o.optString("name", "").trim().ifEmpty { null }?.also {
            if (it.length > 120) throw Invalid("name is limited to 120 characters.")
        }

        // when is parsed before do, so a manifest with faults in both reports the when fault.
        val whenSpec = parseWhen((o.optJSONObject("when") ?: throw Invalid("when is required.")), zone, now)
        val action = parseDo((o.optJSONObject("do") ?: throw Invalid("do is required.")), urlAllowed, routeExists)

        // An explicit empty save_as is treated like a missing one, so a download still falls back
        // to its id.
        val saveAs = o.optString("save_as", "").ifEmpty {
            // Downloads are kept under their id unless told otherwise.
            if (action is Do.Download) id else null
        }
        if (saveAs != null && !ID.matches(saveAs)) throw Invalid("save_as must be 1-40 letters, digits, - or _.")
        // Because of the default above, only call and download can ever reach here with a non-null
        // saveAs.
        if (saveAs != null && action !is Do.Call && action !is Do.Download) {
            throw Invalid("save_as only applies to call and download.")
        }

        val sendTo = o.optJSONObject("send_to")?.let {
            only(it, "url", "headers")
            val url = it.optString("url", "")
            if (!urlAllowed(url)) throw Invalid("send_to.url must be a public https:// address.")
            val headers = linkedMapOf<String, String>()
            it.optJSONObject("headers")?.let { h ->
                if (h.length() > 10) throw Invalid("send_to.headers: at most 10.")
                h.keys().forEach { k ->
                    if (!HEADER.matches(k) || k.lowercase() in BLOCKED_HEADERS) {
                        throw Invalid("send_to.headers: \"$k\" isn't allowed.")
                    }
                    val v = h.opt(k) as? String ?: throw Invalid("send_to.headers.$k must be text.")
                    // Values with CR or LF are refused so that each value stays a single header
                    // line.
                    if (v.length > 2048 || v.any { c -> c == '\r' || c == '\n' }) {
                        throw Invalid("send_to.headers.$k is too long or has a line break.")
                    }
                    headers[k] = v
                }
            }
            SendTo(url, headers)
        }
        // send always needs a destination, while delete never has one.
        if (action is Do.Send && sendTo == null) throw Invalid("send needs send_to.")
        if (action is Do.Delete && sendTo != null) throw Invalid("delete can't send_to.")

        return Action(id, name, whenSpec, action, saveAs, sendTo, o)
    }

    private fun parseWhen(w: JSONObject, zone: ZoneId, now: Long): When {
        only(w, "at", "times", "start", "every_minutes", "count", "until", "daily", "days", "after", "grace_minutes")
        // optInt would coerce a value such as 5.5 or "5", so the explicit Int check rejects those.
        // The default of 10 minutes becomes 600,000 ms.
        val graceMs = (w.optInt("grace_minutes", DEFAULT_GRACE_MINUTES)
            .also { if (it !in 0..1440 || (w.has("grace_minutes") && w.opt("grace_minutes") !is Int)) throw Invalid("grace_minutes must be 0 to 1440.") }) * 60_000L

        // Only one scheduling form is allowed per when; two forms, or none, throw.
        val kinds = listOf("at", "times", "every_minutes", "daily", "after").filter { w.has(it) }
        if (kinds.size != 1) throw Invalid("when needs exactly one of at, times, every_minutes, daily or after.")

        // A field that belongs to another form is rejected, not ignored.
        val belonging = listOf("start", "count", "until", "days")
        // at, times and after reject all four extra fields. every_minutes rejects only days, and
        // daily accepts all four.
        val stray = belonging.filter { w.has(it) }
        return when (kinds.single()) {
            "at" -> {
                if (stray.isNotEmpty()) throw Invalid("at takes no ${stray.first()}.")
                When.At(time(w.opt("at"), zone, "at"), graceMs)
            }
            "times" -> {
                if (stray.isNotEmpty()) throw Invalid("times takes no ${stray.first()}.")
                val arr = w.optJSONArray("times") ?: throw Invalid("times must be a list.")
                if (arr.length() !in 1..MAX_TIMES) throw Invalid("times: 1 to $MAX_TIMES entries.")
                // Duplicates are removed and the list is sorted ascending, because nextSlot takes
                // the first entry later than the last run.
                When.Times((0 until arr.length()).map { time(arr.opt(it), zone, "times[$it]") }.distinct().sorted(), graceMs)
            }
            "daily" -> {
                val arr = w.optJSONArray("daily") ?: throw Invalid("daily must be a list of \"HH:MM\".")
                if (arr.length() !in 1..48) throw Invalid("daily: 1 to 48 times.")
                val times = (0 until arr.length()).map { i ->
                    val s = arr.opt(i) as? String ?: throw Invalid("daily[$i] must be \"HH:MM\".")
                    // The pattern needs two-digit hours and minutes in 24-hour form, so "7:30"
                    // fails and "07:30" passes.
                    runCatching { java.time.LocalTime.parse(s, java.time.format.DateTimeFormatter.ofPattern("HH:mm")) }
                        .getOrElse { throw Invalid("daily[$i] must be \"HH:MM\" (24-hour).") }
                }.distinct().sorted()
                // A missing days field means all seven days. An empty list gives an empty set,
                // which the next check rejects.
                val days = w.optJSONArray("days")?.let { a ->
                    (0 until a.length()).map { i ->
                        (a.opt(i) as? String)?.lowercase()?.let { DAYS[it] }
                            ?: throw Invalid("days use mon, tue, wed, thu, fri, sat, sun.")
                    }.toSet()
                } ?: DayOfWeek.values().toSet()
                if (days.isEmpty()) throw Invalid("days can't be empty.")
                // Unlike every_minutes, daily does not check that until is after start.
                When.Daily(times, days, startOf(w, now, zone), untilOf(w, zone), countOf(w), zone, graceMs)
            }
            "every_minutes" -> {
                if (w.has("days")) throw Invalid("every_minutes takes no days.")
                val minutes = w.opt("every_minutes") as? Int
                    ?: throw Invalid("every_minutes must be a whole number from 1 to 10080.")
                // 7 × 24 × 60, so the longest period is one week.
                if (minutes !in 1..(7 * 24 * 60)) {
                    throw Invalid("every_minutes must be a whole number from 1 to 10080.")
                }
                val start = startOf(w, now, zone)
                val count = countOf(w)
                val until = untilOf(w, zone)
                // The until check runs after construction, comparing against start, which is
                // itself now when start is absent.
                When.Every(start, minutes * 60_000L, count, until, graceMs)
                    .also { if (until != null && until < start) throw Invalid("until is before start.") }
            }
            else -> { // "after"
                if (stray.isNotEmpty()) throw Invalid("after takes no ${stray.first()}.")
                val target = w.optString("after")
                // Only the shape is checked here; parse later confirms that the id exists and does
                // not loop.
                if (!ID.matches(target)) throw Invalid("after must name another action's id.")
                When.After(target, graceMs)
            }
        }
    }

    /**
     * A count that is not an Int, or is outside 1 to 100,000, fails with the same message.
     */
    private fun countOf(w: JSONObject): Int? =
        if (!w.has("count")) null else (w.opt("count") as? Int ?: throw Invalid("count must be 1 to 100000."))
            .also { if (it !in 1..100_000) throw Invalid("count must be 1 to 100000.") }

    private fun untilOf(w: JSONObject, zone: ZoneId): Long? =
        if (!w.has("until")) null else time(w.opt("until"), zone, "until")

    /**
     * A missing start makes the series begin at the parse-time now.
     */
    private fun startOf(w: JSONObject, now: Long, zone: ZoneId): Long =
        if (w.has("start")) time(w.opt("start"), zone, "start") else now

    private val DAYS = mapOf(
        "mon" to DayOfWeek.MONDAY, "tue" to DayOfWeek.TUESDAY, "wed" to DayOfWeek.WEDNESDAY,
        "thu" to DayOfWeek.THURSDAY, "fri" to DayOfWeek.FRIDAY, "sat" to DayOfWeek.SATURDAY,
        "sun" to DayOfWeek.SUNDAY,
    )

    private fun parseDo(d: JSONObject, urlAllowed: (String) -> Boolean, routeExists: (String, String) -> String?): Do {
        // Every verb key present is counted, so a do with both call and play is rejected.
        val kinds = (listOf("call") + LOCAL_VERBS).filter { d.has(it) }
        if (kinds.size != 1) throw Invalid("do needs exactly one of call, ${LOCAL_VERBS.joinToString()}.")
        return when (kinds.single()) {
            "call" -> {
                only(d, "call", "query", "body")
                // matchEntire needs the whole text to be one method, a single space, and a path
                // under /v1/.
                val m = CALL.matchEntire(d.optString("call")) ?: throw Invalid("call must look like \"POST /v1/camera/snapshot\".")
                val (method, path) = m.destructured
                // Routes are checked at parse time.
                routeExists(method, path)?.let { throw Invalid(it) }
                val q = linkedMapOf<String, String>()
                // Query values of any JSON type are turned into text with toString.
                d.optJSONObject("query")?.let { o -> o.keys().forEach { k -> q[k] = o.get(k).toString() } }
                Do.Call(method, path, q, d.optJSONObject("body") ?: JSONObject())
            }
            "download" -> {
                only(d, "download", "sha256", "mime", "max_mb")
                val url = d.optString("download")
                if (!urlAllowed(url)) throw Invalid("download must be a public https:// address.")
                // The hash is lower-cased first, so upper-case hex digits are accepted and stored
                // in lower case.
                val sha = d.optString("sha256", "").lowercase().ifEmpty { null }
                    ?.also { if (!Regex("[0-9a-f]{64}").matches(it)) throw Invalid("sha256 must be 64 hex digits.") }
                val mime = d.optString("mime", "").ifEmpty { null }
                    ?.also { if (!Regex("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+").matches(it)) throw Invalid("mime must be a MIME type.") }
                // A missing max_mb means 25. A present value that is not an Int from 1 to 25
                // throws.
                val maxMb = if (d.has("max_mb")) (d.opt("max_mb") as? Int)?.takeIf { it in 1..25 }
                    ?: throw Invalid("max_mb must be 1 to 25.") else 25
                Do.Download(url, sha, mime, maxMb * 1024L * 1024L)
            }
            "send" -> { only(d, "send"); Do.Send(asset(d, "send")) }
            "show" -> {
                only(d, "show", "title", "text")
                val title = d.optString("title", "").trim()
                if (title.isEmpty()) throw Invalid("show needs a title.")
                if (title.length > 120) throw Invalid("title is limited to 120 characters.")
                // text longer than 4,000 characters is cut short, not rejected; the same holds for
                // caption at 500 characters.
                Do.Show(asset(d, "show"), title, d.optString("text", "").take(4_000).ifEmpty { null })
            }
            "play" -> { only(d, "play", "caption"); Do.Play(asset(d, "play"), d.optString("caption", "").take(500).ifEmpty { null }) }
            else -> { only(d, "delete"); Do.Delete(asset(d, "delete")) }
        }
    }

    /**
     * A missing or non-text value and a malformed name all give the same error.
     */
    private fun asset(o: JSONObject, key: String): String =
        (o.opt(key) as? String)?.takeIf { ID.matches(it) }
            ?: throw Invalid("$key must name a saved asset (1-40 letters, digits, - or _).")

    /**
     * Group 1 is the method and group 2 the path; braces are allowed in the path characters.
     */
    private val CALL = Regex("(GET|POST|PUT|PATCH|DELETE) (/v1/[A-Za-z0-9/_{}.-]+)")

    /** The verbs a `do` can use besides `call`. */
    val LOCAL_VERBS = listOf("download", "play", "show", "send", "delete")

    /** ISO-8601 with an offset, Instant, or a zoneless local time (read in [zone]). */
    fun time(v: Any?, zone: ZoneId, field: String): Long {
        // Three readings are tried in order: with an offset, as a UTC Instant ending in Z, and as
        // a local time read in zone. The first to succeed wins.
        val s = v as? String ?: throw Invalid("$field must be an ISO-8601 time such as 2026-11-02T16:34:00+01:00.")
        return runCatching { java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli() }
            .recoverCatching { java.time.Instant.parse(s).toEpochMilli() }
            .recoverCatching { java.time.LocalDateTime.parse(s).atZone(zone).toInstant().toEpochMilli() }
            .getOrElse { throw Invalid("$field must be an ISO-8601 time such as 2026-11-02T16:34:00+01:00.") }
    }

    /** Reject unknown fields. */
    private fun only(o: JSONObject, vararg allowed: String) {
        // Only the first unknown key is reported, together with the full allowed list.
        o.keys().asSequence().firstOrNull { it !in allowed }?.let {
            throw Invalid("Unknown field \"$it\". Allowed here: ${allowed.joinToString()}.")
        }
    }

    // ── Planning ───────────────────────────────────────────────────────────

    /**
     * The single next occurrence after [last] for a given count, or none.
     * Pure function of schedule and calendar.
     */
    fun nextSlot(w: When, last: Long?, consumed: Int): Long? = when (w) {
        is When.At -> if (last == null && consumed == 0) w.at else null
        is When.Times -> w.times.firstOrNull { last == null || it > last }
        is When.Every -> {
            // k is the index of the first slot after last. With start 0, a period of 900,000 and
            // last 1,000,000, floorDiv gives 1 and k = 2, so t = 1,800,000.
            val k = if (last == null) 0L else Math.floorDiv(last - w.start, w.everyMs) + 1
            // If last is before start, k is negative and is raised to 0, so the series begins at
            // start.
            val t = w.start + max(0L, k) * w.everyMs
            val n = (t - w.start) / w.everyMs
            // n is the slot's index from start, so count 2 allows indexes 0 and 1 only. In the
            // example above, t at index 2 gives null.
            if ((w.count == null || n < w.count) && (w.until == null || t <= w.until)) t else null
        }
        is When.After -> null // sequenced by the caller, not by the clock
        is When.Daily -> {
            // Only Daily uses consumed to enforce count; Every works its count out from the slot
            // index.
            if (w.count != null && consumed >= w.count) null
            else {
                // Search from the last run (or the start), not from now.
                val floor = max(w.start - 1, last ?: Long.MIN_VALUE)
                val from = Instant.ofEpochMilli(floor).atZone(w.zone).toLocalDate()
                var date = from
                var found: Long? = null
                // Nine days cover a full week from any start date. Once a time is found, date
                // stops advancing, so found keeps that value through the remaining turns.
                repeat(9) { // a new week always contains a configured day
                    if (date.dayOfWeek in w.days) {
                        // Each configured time on a matching day is converted in the schedule's
                        // zone, so daylight-saving shifts are applied per date.
                        found = w.times.map { date.atTime(it).atZone(w.zone).toInstant().toEpochMilli() }
                            .firstOrNull { it > floor }
                        if (found != null) return@repeat
                    }
                    date = date.plusDays(1)
                }
                // A slot past until ends the series with null.
                found?.takeIf { w.until == null || it <= w.until }
            }
        }
    }

    /**
     * What is owed at a given time: the slot to run, how many were skipped,
     * and where the series stands afterwards. For Every the backlog is
     * collapsed into one arithmetic jump instead of being walked slot by slot.
     */
    data class Due(
        /** The slot to run now, or null when nothing is owed. */
        val run: Long?,
        /** Missed occurrences dropped in the same jump. */
        val skipped: Int,
        val lastConsumed: Long?,
        val consumedAfter: Int,
        val next: Long?,
    )

    /**
     * The caller stores lastConsumed and consumedAfter and passes them back as last and consumed
     * on the next call.
     */
    fun due(w: When, last: Long?, consumed: Int, now: Long): Due {
        val first = nextSlot(w, last, consumed)
        /**
         * Nothing is owed when the series has ended or its next slot is still in the future; last
         * and consumed come back unchanged.
         */
        if (first == null || first > now) return Due(null, 0, last, consumed, first)
        if (w is When.Every) {
            // Jump straight to the newest slot due by now.
            var k = Math.floorDiv(now - w.start, w.everyMs)
            // Index count − 1 is the last slot the series has.
            w.count?.let { k = min(k, it - 1L) }
            // Caps k at the last slot index that is not after until.
            w.until?.let { k = min(k, Math.floorDiv(it - w.start, w.everyMs)) }
            val firstK = (first - w.start) / w.everyMs
            val slot = w.start + k * w.everyMs
            // Counts every slot from the first owed one through slot, the one being judged.
            val missed = (k - firstK + 1).toInt()
            val after = consumed + missed
            // A slot older than grace is consumed but not run, so every missed slot is counted as
            // skipped.
            val run = slot.takeIf { now - it <= w.grace }
            return Due(run, if (run != null) missed - 1 else missed, slot, after, nextSlot(w, slot, after))
        }
        // Other schedules: walk slot by slot, at most 20 000 steps.
        var slot: Long? = first
        /**
         * The first owed slot is counted as consumed before the walk begins.
         */
        var after = consumed + 1
        var missed = 1
        var spins = 0
        /**
         * Steps forward while the following slot is also due, stopping after 20,000 steps even if
         * more are owed.
         */
        while (slot != null && slot <= now && spins < 20_000) {
            spins++; val next = nextSlot(w, slot, after)
            if (next == null || next > now) break
            slot = next; after++; missed++
        }
        /**
         * Only the newest due slot may run, and only within grace; the older ones count as
         * skipped.
         */
        val run = slot?.takeIf { now - it <= w.grace }
        return Due(run, if (run != null) missed - 1 else missed, slot, after, nextSlot(w, slot, after))
    }

    // ── Execution helpers ──────────────────────────────────────────────────

    /**
     * Resolve a response body to bytes and a type to store under. A JSON body
     * carrying `data_base64` is decoded, typed by its `mime` or `format`;
     * anything else is kept raw under its declared type.
     */
    fun payload(contentType: String, body: ByteArray, decode: (String) -> ByteArray): Payload {
        // Parameters such as charset are dropped, and an empty type becomes
        // application/octet-stream.
        val declared = contentType.substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        if (declared == "application/json") {
            // Any failure to read the body as JSON is swallowed inside runCatching, and the body
            // is then kept raw.
            runCatching {
                val o = JSONObject(String(body))
                val b64 = o.optString("data_base64", "")
                if (b64.isNotEmpty()) {
                    val mime = o.optString("mime", "").ifEmpty {
                        // An explicit mime field wins over format. An unknown or missing format
                        // gives application/octet-stream.
                        when (o.optString("format").lowercase()) {
                            "ogg" -> "audio/ogg"; "mp3" -> "audio/mpeg"
                            "m4a", "aac" -> "audio/mp4"; "wav" -> "audio/wav"
                            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"
                            "webp" -> "image/webp"; "mp4" -> "video/mp4"
                            else -> "application/octet-stream"
                        }
                    }
                    // This returns from payload itself, not from the runCatching lambda.
                    return Payload(decode(b64), mime)
                }
            }
        }
        // Also reached for JSON bodies that have no data_base64 field.
        return Payload(body, declared)
    }

    data class Payload(val bytes: ByteArray, val mime: String)

    /**
     * Lower-case hex, two characters per byte, so 64 characters in all.
     */
    fun sha256(bytes: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** SHA-256 of the canonical JSON form. */
    fun digest(o: JSONObject): String = sha256(canonical(o).toByteArray())

    /**
     * Object keys are sorted and no whitespace is added, so equal content always gives the same
     * text and the same digest.
     */
    fun canonical(v: Any?): String = when (v) {
        is JSONObject -> v.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonical(v.get(it))}" }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonical(v.get(it)) }
        // Both a Kotlin null and JSONObject.NULL give the literal null.
        null, JSONObject.NULL -> "null"
        is String -> JSONObject.quote(v)
        else -> v.toString()
    }

    // ── Human-readable description (the preview line) ──────────────────────

    fun describe(a: Action, zone: ZoneId): String {
        // The query is shown as key=value pairs in the order they were stored.
        val doText = when (val d = a.action) {
            is Do.Call -> "call ${d.method} ${d.path}${if (d.query.isEmpty()) "" else " (${d.query.entries.joinToString { "${it.key}=${it.value}" }})"}"
            is Do.Download -> "download ${host(d.url)}"
            is Do.Send -> "send ${d.asset}"
            is Do.Show -> "show ${d.asset} on screen"
            is Do.Play -> "play ${d.asset}"
            is Do.Delete -> "delete ${d.asset}"
        }
        // A download's saveAs is not mentioned, even when it came from the default.
        val saved = if (a.saveAs != null && a.action is Do.Call) ", keep the result as ${a.saveAs}" else ""
        val sent = a.sendTo?.let { ", then send it to ${host(it.url)}" } ?: ""
        return "${whenText(a.whenSpec, zone)}: $doText$saved$sent"
    }

    fun whenText(w: When, zone: ZoneId): String {
        // Every time is shown in the zone passed in, which may differ from the one a Daily
        // schedule was parsed with.
        fun f(ms: Long) = java.time.Instant.ofEpochMilli(ms).atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM HH:mm"))
        return when (w) {
            is When.At -> "At ${f(w.at)}"
            is When.Times -> if (w.times.size == 1) "At ${f(w.times[0])}" else "At ${w.times.size} set times from ${f(w.times.first())} to ${f(w.times.last())}"
            is When.Every -> buildString {
                append("Every ${minutes(w.everyMs / 60_000)} from ${f(w.start)}")
                w.count?.let { append(", $it time${if (it != 1) "s" else ""}") }
                w.until?.let { append(", until ${f(it)}") }
            }
            is When.Daily -> buildString {
                // Days are sorted from Monday on and shortened to forms such as "Mon" and "Tue".
                append(if (w.days.size == 7) "Every day" else
                    "Every ${w.days.sorted().joinToString(", ") { it.name.take(3).lowercase().replaceFirstChar { c -> c.uppercase() } }}")
                append(" at ${w.times.joinToString { it.toString() }}")
                w.count?.let { append(", $it time${if (it != 1) "s" else ""}") }
                w.until?.let { append(", until ${f(it)}") }
            }
            is When.After -> "After ${w.action} succeeds"
        }
    }

    /**
     * For example, 1 gives "minute", 90 gives "90 minutes", 120 gives "2 hours" and 2880 gives "2
     * days".
     */
    private fun minutes(m: Long) = when {
        m == 1L -> "minute"; m % 1440 == 0L -> if (m == 1440L) "day" else "${m / 1440} days"
        m % 60 == 0L -> if (m == 60L) "hour" else "${m / 60} hours"; else -> "$m minutes"
    }

    /**
     * A URL that cannot be parsed, or has no host, is shown as "a web address".
     */
    fun host(url: String) = runCatching { java.net.URI(url).host }.getOrNull() ?: "a web address"

    /**
     * The output includes the zone's offset at that instant.
     */
    fun iso(ms: Long, zone: ZoneId): String =
        java.time.Instant.ofEpochMilli(ms).atZone(zone).toOffsetDateTime().toString()

    /**
     * Every validation failure in this object is raised as this type, with a message meant to be
     * shown to the agent.
     */
    class Invalid(message: String) : Exception(message)
}
