package cc.sylatro.app.ui.common

import cc.sylatro.app.log.LogEntry
import org.json.JSONObject

/**
 * Collapses and explains request-log entries in one place.
 *
 * The grouping is deliberately narrow: a run of consecutive long-polls by the same agent against
 * the same resolved endpoint is one act of waiting, however many requests it took to fill the
 * window. Anything else stays a row.
 */
object ActivityRows {

    /** Per-agent interaction metadata. */
    data class InteractionInfo(val title: String?, val kind: String?, val status: String?) {
        /** Still pending or seen. */
        val open: Boolean get() = status == "pending" || status == "seen"
    }

    /** A single entry or a run of long-polls, newest first. */
    sealed class Item {
        abstract val newest: LogEntry
        data class Single(val entry: LogEntry) : Item() { override val newest get() = entry }
        data class Polls(val entries: List<LogEntry>) : Item() {
            override val newest get() = entries.first()
            val oldest get() = entries.last()
        }
    }

    /** What a row is about. */
    enum class Kind { WAIT, EVENTS, INTERACTION, CAMERA, SCREEN, MIC, IMAGE, GALLERY, HEALTH, GUIDE, LOG, PAIR, NOTE, SPEAKER, LIGHT, FEEDBACK, OTHER }

    private val TEMPLATE = Regex("\\{([A-Za-z_]+)\\}")

    /**
     * The endpoint with `{name}` placeholders filled in from the call's own params
     * (`/v1/interactions/{id}/wait` -> `/v1/interactions/85/wait`). Placeholders without a
     * usable value stay as they are.
     */
    fun endpoint(e: LogEntry): String? {
        val template = e.endpoint ?: return null
        val params = e.params ?: return template
        // JSONObject.NULL and blank values are skipped, so the placeholder stays in place rather
        // than reading as "null" or empty.
        return TEMPLATE.replace(template) { m ->
            params.opt(m.groupValues[1]).takeUnless { it === JSONObject.NULL }?.toString()
                ?.takeIf { it.isNotBlank() } ?: m.value
        }
    }

    /** The long-poll window in seconds, or null for anything that is not a long-poll. */
    fun waitSeconds(e: LogEntry): Int? {
        // Accepts a number or a numeric string. A non-integer text, zero or a negative value gives
        // null, so the entry is not a poll.
        val w = e.params?.opt("wait")?.toString()?.toIntOrNull()
        return w?.takeIf { it > 0 }
    }

    /** A long-poll: a request GET carrying a positive `wait` window that did not fail. */
    fun isPoll(e: LogEntry): Boolean =
        e.kind == "request" && e.method == "GET" && waitSeconds(e) != null && !e.isError

    /** The interaction a `/v1` or `/v2` interactions call addressed: `params.id`, else `data.interaction_id`. */
    fun interactionId(e: LogEntry): Long? {
        val path = e.endpoint ?: return null
        if (!path.startsWith("/v1/interactions") && !path.startsWith("/v2/interactions")) return null
        // params.id takes precedence over data.interaction_id when both parse.
        e.params?.opt("id")?.toString()?.toLongOrNull()?.let { return it }
        return e.data?.opt("interaction_id")?.toString()?.toLongOrNull()
    }

    fun kind(e: LogEntry): Kind {
        val endpoint = e.endpoint ?: ""
        return when {
            e.kind == "note" -> Kind.NOTE
            // This must come before the /events and /interactions checks, or interaction polls
            // would be classed as INTERACTION. The "/interactions/" test needs the slash, so only
            // polls on a specific interaction match here.
            endpoint.contains("/interactions/") && isPoll(e) -> Kind.WAIT
            endpoint.endsWith("/events") -> Kind.EVENTS
            endpoint.contains("/interactions") || endpoint.contains("/text/stream") -> Kind.INTERACTION
            endpoint.contains("/camera") -> Kind.CAMERA
            endpoint.contains("/screen") -> Kind.SCREEN
            endpoint.contains("/mic") || endpoint.contains("/listen") || endpoint.contains("/sounds") -> Kind.MIC
            endpoint.contains("/image") -> Kind.IMAGE
            endpoint.contains("/gallery") -> Kind.GALLERY
            endpoint.endsWith("/health") || endpoint.endsWith("/me") -> Kind.HEALTH
            endpoint.endsWith("/guide") || endpoint.endsWith("/capabilities") || endpoint.contains("/changes") -> Kind.GUIDE
            endpoint.startsWith("/v1/log") || endpoint.endsWith("/audit") -> Kind.LOG
            endpoint.endsWith("/pair") || e.kind == "pairing" -> Kind.PAIR
            endpoint.contains("/speaker") || endpoint.contains("/ring") -> Kind.SPEAKER
            endpoint.contains("/flashlight") || endpoint.contains("/torch") -> Kind.LIGHT
            endpoint.contains("/feedback") -> Kind.FEEDBACK
            // This catches long-polls on endpoints that no earlier branch claimed. Order matters:
            // a poll on /camera is still CAMERA.
            isPoll(e) -> Kind.WAIT
            else -> Kind.OTHER
        }
    }

    /**
     * Collapses poll entries by the same agent with the same method and resolved endpoint into
     * one [Item.Polls]. Any non-poll entry in between ends all open groups.
     */
    fun collapse(entries: List<LogEntry>): List<Item> {
        // Holds either a LogEntry or the MutableList of its poll group. Each group is added once,
        // at its newest entry's position, and later polls are appended to that same list. Because
        // input is newest first, each group stays newest first too.
        val out = ArrayList<Any>()
        val runKey = HashMap<String, MutableList<LogEntry>>()
        for (e in entries) {
            if (isPoll(e)) {
                // The key uses the resolved endpoint, so polls on /v1/interactions/85/wait and
                // /86/wait form separate groups. Interleaved polls with different keys keep
                // growing their own groups until a non-poll arrives.
                val key = "${e.agentId}|${e.method}|${endpoint(e)}"
                val group = runKey[key]
                if (group != null) {
                    group.add(e)
                } else {
                    val list = mutableListOf(e)
                    runKey[key] = list
                    out.add(list)
                }
            } else {
                // Any non-poll closes every open group, so a poll after it starts a fresh run
                // instead of merging across the break.
                runKey.clear()
                out.add(e)
            }
        }
        // This cast holds because `out` only ever receives LogEntry values or
        // MutableList<LogEntry> groups.
        return out.map { x -> if (x is LogEntry) Item.Single(x) else Item.Polls(@Suppress("UNCHECKED_CAST") (x as List<LogEntry>)) }
    }

    /** A styled chip: plain text plus a colour intent. */
    data class Chip(val text: String, val style: ChipStyle)
    enum class ChipStyle { GET, POST, DELETE, OTHER_METHOD, OK, ERROR, WAITING, PLAIN }

    /** The row's colour intent. */
    enum class Tone { NEUTRAL, PRIMARY, WAITING, SUCCESS, ERROR }

    /** Everything a row paints, ready to draw. */
    data class Row(
        val title: String,
        val subtitle: String?,
        val chips: List<Chip>,
        val kind: Kind,
        val tone: Tone,
        val ts: Long,
        val isError: Boolean,
        /** >1 when this row stands for a collapsed poll run. */
        val count: Int = 1
    )

    private fun noun(info: InteractionInfo?): String = when (info?.kind) {
        "notice" -> "notice"
        "html" -> "card"
        "text" -> "text panel"
        else -> "question"
    }

    private fun methodStyle(m: String?): ChipStyle = when (m) {
        "GET" -> ChipStyle.GET
        "POST" -> ChipStyle.POST
        "DELETE" -> ChipStyle.DELETE
        else -> ChipStyle.OTHER_METHOD
    }

    /** Trims the title, drops it when empty, caps it at 60 characters and wraps it in curly quotes. */
    private fun quoted(title: String?): String? =
        title?.trim()?.takeIf { it.isNotEmpty() }?.take(60)?.let { "\u201C$it\u201D" }

    fun row(
        item: Item,
        agentName: String?,
        lookup: (Long) -> InteractionInfo? = { null }
    ): Row = when (item) {
        is Item.Single -> single(item.entry, agentName, lookup)
        is Item.Polls -> polls(item, lookup)
    }

    private fun single(
        e: LogEntry,
        agentName: String?,
        lookup: (Long) -> InteractionInfo?
    ): Row {
        // A lone long-poll is drawn the same way as a collapsed run, with count 1.
        if (isPoll(e)) return polls(Item.Polls(listOf(e)), lookup)
        val agent = agentName ?: e.agent
        val sentence = Sentences.of(e, agent)
        // The trailing space keeps an agent name from matching the start of a longer word.
        val title = if (agent != null && sentence.startsWith("$agent ")) {
            sentence.removePrefix("$agent ").let { it.replaceFirstChar { c -> c.uppercase() } }
        } else sentence
        val chips = ArrayList<Chip>()
        endpoint(e)?.let { chips.add(Chip("${e.method.orEmpty()} $it".trim(), methodStyle(e.method))) }
        e.http?.let { http ->
            chips.add(
                if (http >= 400) Chip("$http ${e.result.orEmpty()}".trim(), ChipStyle.ERROR)
                else Chip(http.toString(), ChipStyle.OK)
            )
        }
        // Zero or negative byte counts get no chip.
        e.bytesOut?.takeIf { it > 0 }?.let { chips.add(Chip(Fmt.bytes(it), ChipStyle.PLAIN)) }
        e.durationMs?.let { chips.add(Chip(Fmt.duration(it), ChipStyle.PLAIN)) }

        val kind = kind(e)
        val tone = when {
            e.isError -> Tone.ERROR
            kind == Kind.INTERACTION && e.method == "POST" -> Tone.PRIMARY
            kind == Kind.CAMERA || kind == Kind.SCREEN || kind == Kind.MIC ||
                kind == Kind.SPEAKER || kind == Kind.LIGHT -> Tone.SUCCESS
            else -> Tone.NEUTRAL
        }
        return Row(title, Sentences.detail(e), chips, kind, tone, e.ts, e.isError)
    }

    private fun polls(g: Item.Polls, lookup: (Long) -> InteractionInfo?): Row {
        val newest = g.newest
        val count = g.entries.size
        // Groups built by collapse or single always hold polls, so the 0 fallback does not apply
        // to them.
        val wait = waitSeconds(newest) ?: 0
        val id = interactionId(newest)
        val info = id?.let(lookup)
        val span = if (count == 1) "1 check" else "$count checks"
        // A run reports when it started, from its oldest entry. A single check reports its own
        // time.
        val since = if (count > 1) " since ${Fmt.time(g.oldest.ts)}" else " at ${Fmt.time(newest.ts)}"

        val chips = ArrayList<Chip>()
        endpoint(newest)?.let { chips.add(Chip("GET $it", ChipStyle.GET)) }

        val title: String
        val tone: Tone
        val kind: Kind
        val suffix: String
        if (id != null) {
            val waiting = "${noun(info)} $id"
            // Without interaction info, a poll that used (almost) its whole window is still waiting.
            val stillWaiting = if (info?.kind == "notice") info?.status == "pending"
                else info?.open ?: (((newest.durationMs ?: 0L) >= wait * 1000L - 1500))
            if (stillWaiting) {
                title = (if (info?.kind == "notice") "Waiting for you to see " else "Waiting for your answer to ") + waiting
                kind = Kind.WAIT
                suffix = listOfNotNull(quoted(info?.title), "$span$since").joinToString(" \u00B7 ")
                chips.add(Chip("waiting", ChipStyle.WAITING))
                tone = Tone.WAITING
            } else {
                title = (if (info?.kind == "notice") "Waited for you to see " else "Waited for your answer to ") + waiting
                kind = Kind.WAIT
                suffix = listOfNotNull(quoted(info?.title), "$span$since").joinToString(" \u00B7 ")
                // A notice that was seen counts as a success, just like an answered question.
                val answered = info?.status == "answered" || (info?.kind == "notice" && info?.status == "seen")
                info?.status?.let { chips.add(Chip(it, if (answered) ChipStyle.OK else ChipStyle.PLAIN)) }
                tone = if (answered) Tone.SUCCESS else Tone.NEUTRAL
            }
        } else if ((newest.endpoint ?: "").endsWith("/events")) {
            title = "Listened for your answers and other events"
            kind = Kind.EVENTS
            suffix = "$span$since"
            tone = Tone.NEUTRAL
        } else {
            title = "Waited on ${endpoint(newest)}"
            kind = Kind.WAIT
            suffix = "$span$since"
            tone = Tone.NEUTRAL
        }

        chips.add(Chip("waits up to $wait s", ChipStyle.PLAIN))
        // Polls exclude failed requests, so a poll row never has isError set.
        return Row(title, suffix, chips, kind, tone, newest.ts, false, count)
    }

    /**
     * One plain line describing an entry. Polls on an interaction read as waiting while it is
     * open and as its status once it is not.
     */
    fun homeLine(e: LogEntry, lookup: (Long) -> InteractionInfo? = { null }): String? {
        if (isPoll(e)) {
            val id = interactionId(e)
            if (id != null) {
                val info = lookup(id)
                return when {
                    info?.kind == "notice" && info.status == "pending" ->
                        "waiting for you to see notice $id"
                    // With no info, a poll is assumed to be waiting for an answer, matching the
                    // row's "question" noun.
                    info == null || (info.open && info.kind != "notice") ->
                        "waiting for your answer \u00B7 ${noun(info)} $id"
                    else -> "${noun(info)} $id ${info.status ?: "closed"}"
                }
            }
            if ((e.endpoint ?: "").endsWith("/events")) return "listening for events"
        }
        // Only the /v1/ prefix is stripped. Other paths are returned unchanged.
        return endpoint(e)?.removePrefix("/v1/")
    }
}
