package cc.sylatro.app.dog

import java.util.TimeZone
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * The dog's history: episodes (max `MAX_EPISODES`) + latest
 * readings (max `MAX_READINGS`). Pure state, no I/O; persistence via
 * toJson()/load().
 */
class DogTracker(
    /** ms a frame represents (inference interval). */
    val frameMs: Long = 10_000,
    /** Merge window per kind: same activity within
     *  this gap = same episode. */
    private val gapMs: Map<String, Long> = mapOf(
        "resting" to 120_000, "eating" to 60_000, "drinking" to 60_000
    ),
) {
    private val episodes = ArrayList<Episode>()
    private val readings = ArrayDeque<Reading>()
    // Observed time: presence sessions.
    private val spans = ArrayList<Span>()
    // Daily view counter for what the estimator sees.
    private var viewsDay = 0L
    private val views = HashMap<String, Int>()
    private var freeToday = 0

    @Synchronized fun episodes(): List<Episode> = episodes.toList()

    /** Today's episodes (since local midnight), clipped to start at midnight. */
    @Synchronized fun episodesToday(now: Long, tz: TimeZone = TimeZone.getDefault()): List<Episode> {
        val midnight = midnight(now, tz)
        // Episodes that run over midnight are kept if they were seen today.
        return episodes.filter { it.lastSeen >= midnight }
            .map { it.copy(start = maxOf(it.start, midnight)) }
    }

    @Synchronized fun recent(): List<Reading> = readings.toList()

    /** Atomic snapshot for the API: readings AND day aggregate from the same
     *  instant. */
    @Synchronized fun apiSnapshot(now: Long): Pair<List<Reading>, DogDay> = readings.toList() to day(now)

    @Synchronized fun latest(): Reading? = readings.lastOrNull()

    /** Last episode of [kind] if its idle gap isn't exceeded at [now], null otherwise. */
    @Synchronized fun open(kind: String, now: Long): Episode? =
        episodes.lastOrNull { it.kind == DogJev.activity(kind) }?.takeIf {
            now - it.lastSeen <= gap(DogJev.activity(kind)!!)
        }

    private fun gap(kind: String) = gapMs[kind] ?: 60_000L

    @Synchronized fun add(r: Reading, tz: TimeZone = TimeZone.getDefault()) {
        // Readings older than the newest one are dropped, so spans and episodes are only ever
        // appended in time order; covered() relies on spans being sorted by start.
        if (readings.isNotEmpty() && r.at < readings.last().at) return
        // Normalize the label to its canonical activity.
        val reading = r.copy(activity = DogJev.activity(r.activity))
        readings.addLast(reading)
        while (readings.size > MAX_READINGS) readings.removeFirst()
        // Observed time: extend the session when the gap is small.
        val s = spans.lastOrNull()
        // A reading extends the session only if it comes no more than SPAN_BREAK_MS after its end.
        // Example: span ends at 50_000; a reading at 100_000 extends it, but one at 120_000 starts
        // a new span.
        if (s != null && r.at >= s.end && r.at - s.end <= SPAN_BREAK_MS) {
            spans[spans.size - 1] = s.copy(end = r.at)
        } else {
            spans.add(Span(r.at, r.at))
            while (spans.size > MAX_SPANS) spans.removeAt(0)
        }
        val m = midnight(r.at, tz)
        // The counter rolls over on the reading's own day, not on the current time. day() shows it
        // only when that day is today.
        if (m != viewsDay) { viewsDay = m; views.clear(); freeToday = 0 }
        if (r.reused) freeToday++
        val view = if (!r.dog) "no_dog" else if (r.activity == null) "unsure" else DogJev.activity(r.activity)!!
        views[view] = (views[view] ?: 0) + 1
        // Only canonical KINDS form episodes. Other labels still count in the view panel above.
        val kind = DogJev.activity(r.activity)?.takeIf { it in KINDS } ?: return
        val last = episodes.lastOrNull { it.kind == kind }
        // Merges into the last episode of this kind only if the gap is within that kind's window.
        // Example: resting seen at 0, then at 100_000, stays one episode (limit 120_000).
        if (last != null && r.at >= last.lastSeen && r.at - last.lastSeen <= gap(kind)) {
            // Episodes are replaced with a copy, never changed in place.
            episodes[episodes.lastIndexOf(last)] =
                last.copy(lastSeen = r.at, frames = last.frames + 1)
        } else {
            episodes.add(Episode(kind, r.at, r.at, 1))
            while (episodes.size > MAX_EPISODES) episodes.removeAt(0)
        }
    }

    /** Local midnight of [t] in [tz]. */
    private fun midnight(t: Long, tz: TimeZone): Long {
        val c = java.util.Calendar.getInstance(tz).apply {
            timeInMillis = t
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        return c.timeInMillis
    }

    /** Median time between consecutive [kind] episode starts
     *  over the last `MEDIAN_DAYS` days before [now]; gaps not covered
     *  by an observation span are ignored. Null without any such gap. */
    @Synchronized fun medianGap(kind: String, now: Long): Gaps? {
        val starts = episodes.filter { it.kind == kind && it.start >= now - MEDIAN_DAYS * 86_400_000L }
            .map { it.start }
        // A gap counts only if both starts lie in one observed span, so time with no presence
        // never inflates the median. Equal starts are skipped.
        val gaps = starts.sorted().zipWithNext { a, b -> if (b > a && covered(a, b)) b - a else null }
            .filterNotNull()
        return median(gaps)?.let { Gaps(it, gaps.size) }
    }

    /** Does the last span starting at or before [a] reach [b]? (binary search over sorted spans) */
    private fun covered(a: Long, b: Long): Boolean {
        var lo = 0
        var hi = spans.size - 1
        var found = -1
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            if (spans[mid].start <= a) {
                found = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        // found is the last span starting at or before a, or -1 if none does.
        return found >= 0 && spans[found].end >= b
    }

    /** Aggregate for "today": since local midnight. */
    @Synchronized fun day(now: Long, tz: TimeZone = TimeZone.getDefault()): DogDay {
        val midnight = midnight(now, tz)
        val today = episodes.filter { it.lastSeen >= midnight }
        val rest = today.filter { it.kind == "resting" }
        val eat = today.filter { it.kind == "eating" }
        val drink = today.filter { it.kind == "drinking" }
        // Daily view panel: only if the counter belongs to today.
        val v = if (viewsDay == midnight) views.toMap() else emptyMap()
        // Observed time per activity = sightings × cadence (an estimate).
        fun observed(kind: String): Long = (v[kind] ?: 0) * frameMs
        val observedTotal = spans.sumOf { s ->
            if (s.end < midnight) 0L else (s.end + frameMs - maxOf(s.start, midnight)).coerceAtLeast(0)
        }
        // Resting counts as ongoing only while its idle gap has not passed at now.
        val openRest = open("resting", now)
        return DogDay(
            observed("resting"),
            rest.size,
            openRest?.start,
            eat.size,
            eat.lastOrNull()?.start,
            drink.size,
            drink.lastOrNull()?.start,
            v,
            v.values.sum(),
            // Netto-beobachtet: Zeit MIT Präsenz, nicht Frames-Summe.
            observedTotal,
            medianGap("drinking", now),
            medianGap("eating", now),
            openRest?.durationMs(frameMs) ?: 0L,
            // Freeloader count of TODAY only.
            if (viewsDay == midnight) freeToday else 0,
            observed("eating"),
            observed("drinking"),
        )
    }

    @Synchronized fun clear() {
        episodes.clear(); readings.clear()
        spans.clear(); views.clear(); viewsDay = 0; freeToday = 0
    }

    @Synchronized fun toJson() = JSONObject()
        .put("episodes", JSONArray(episodes.map { it.json() }))
        .put("readings", JSONArray(readings.map { it.json() }))
        .put("spans", JSONArray(spans.map { JSONArray().put(it.start).put(it.end) }))
        .put("views_day", viewsDay).put("views", JSONObject(views)).put("free", freeToday)

    @Synchronized fun load(o: JSONObject) {
        // Restoring starts from empty. Each entry that fails to parse is skipped on its own.
        clear()
        o.optJSONArray("spans")?.let { a ->
            repeat(a.length()) { i -> runCatching { a.getJSONArray(i).let { Span(it.getLong(0), it.getLong(1)) } }.onSuccess { spans.add(it) } }
        }
        viewsDay = o.optLong("views_day", 0)
        freeToday = o.optInt("free", 0)
        o.optJSONObject("views")?.let { v ->
            for (k in v.keys()) {
                // Keys are normalized again, so labels that map to the same activity are summed.
                val a = DogJev.activity(k)!!
                views[a] = (views[a] ?: 0) + v.optInt(k)
            }
        }
        o.optJSONArray("episodes")?.let { a ->
            repeat(a.length()) { i -> runCatching { episodes.add(Episode.from(a.getJSONObject(i))) } }
        }
        o.optJSONArray("readings")?.let { a ->
            repeat(a.length()) { i -> runCatching { readings.addLast(Reading.from(a.getJSONObject(i))) } }
        }
    }

    companion object {
        const val MAX_EPISODES = 2_000
        const val MAX_READINGS = 60
        // Spans: max gap inside a presence session; more starts a new span.
        const val SPAN_BREAK_MS = 60_000L
        const val MAX_SPANS = 1_000
        // Window for the median gap, in days.
        const val MEDIAN_DAYS = 7
        val KINDS = listOf("resting", "eating", "drinking")

        /** Median of a list (even count: mean of both middle values); null if empty. */
        fun median(xs: List<Long>): Long? {
            if (xs.isEmpty()) return null
            val s = xs.sorted()
            val m = s.size / 2
            // Integer division: [10, 20, 30, 40] gives 25, and [1, 2] gives 1.
            return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
        }
    }
}
