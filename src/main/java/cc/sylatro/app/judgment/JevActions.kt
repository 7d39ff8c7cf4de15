package cc.sylatro.app.judgment

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.interact.InteractionRules
import cc.sylatro.app.log.LogFacts
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a finished board's actions into steps ([plan]) and runs them ([run]).
 * A step that can't run leaves an entry in the result; a bad step never stops
 * a good one.
 */
object JevActions {

    /** The only schema [plan] accepts. */
    const val SCHEMA = "sylatro-actions/1"

    /** The action table: each type's field → (cap, required). */
    val TYPES: Map<String, Map<String, Pair<Int, Boolean>>> = mapOf(
        "notice" to mapOf("title" to (80 to true), "text" to (2_000 to false)),
        "log" to mapOf("message" to (500 to true)),
        "speak" to mapOf("text" to (300 to true)),
    )

    /** One planned step; [refused] says why it won't run, or is null. */
    data class Step(
        val id: String,
        val type: String,
        val fields: Map<String, String>,
        val reason: String,
        val refused: String?,
    )

    /**
     * Turn a board's actions into steps, checking each against [SCHEMA] and
     * [TYPES]; a step that fails a check carries why in [Step.refused].
     */
    fun plan(schema: String, actions: JSONArray): List<Step> = (0 until actions.length()).map { i ->
        val a = actions.optJSONObject(i)
        // A missing or blank id becomes the action's position, such as "#3".
        val id = a?.optString("id").orEmpty().ifBlank { "#$i" }
        val type = a?.optString("type").orEmpty()
        val reason = a?.optString("reason").orEmpty()
        when {
            a == null -> step(id, type, reason, "not an object")
            // A wrong schema refuses every step, but each still gets its own entry.
            schema != SCHEMA ->
                step(id, type, reason, "unknown schema ${schema.ifBlank { "(none)" }}")
            type !in TYPES -> step(id, type, reason, "unknown action type ${type.ifBlank { "(none)" }}")
            else -> {
                // Fields are read by key, never by position.
                val allowed = TYPES.getValue(type)
                // The keys id, type and reason are accepted beside the table's fields.
                val unexpected = a.keys().asSequence().filter { it !in allowed && it !in setOf("id", "type", "reason") }.toList()
                val given = allowed.mapNotNull { (field, _) ->
                    val v = a.optString(field, "")
                    // A field that is present but null or empty counts as not given, so an empty
                    // required field is reported missing.
                    if (a.has(field) && !a.isNull(field) && v.isNotEmpty()) field to v else null
                }.toMap()
                val missing = allowed.filter { (f, req) -> req.second && f !in given }.keys
                // The cap counts UTF-16 characters, not bytes.
                val tooLong = given.filter { (f, v) -> v.length > allowed.getValue(f).first }.keys
                // Only the first failed check is reported, in this order.
                val whyNot = when {
                    unexpected.isNotEmpty() -> "unexpected field ${unexpected.first()}"
                    missing.isNotEmpty() -> "missing ${missing.first()}"
                    tooLong.isNotEmpty() -> "${tooLong.first()} too long"
                    // The check is case-insensitive and matches anywhere in the text, so plain
                    // prose containing "data:" is refused too.
                    given.values.any { LINK.containsMatchIn(it) } -> "holds a link or script"
                    else -> null
                }
                if (whyNot != null) step(id, type, reason, whyNot)
                else Step(id, type, given, reason, null)
            }
        }
    }

    private fun step(id: String, type: String, reason: String, refused: String) =
        Step(id, type, emptyMap(), reason, refused)

    /** A link or script; no field may hold one. */
    private val LINK = Regex("[a-z][a-z0-9+.-]*://|javascript:|data:", RegexOption.IGNORE_CASE)

    /**
     * Run a plan: a step that can run does, and a step refused at [plan] or
     * whose run throws becomes an entry with `ran` false and its error. Nothing
     * is retried.
     */
    fun run(app: BridgeApp, agentId: String, agentName: String, schema: String, actions: JSONArray): JSONArray {
        val out = JSONArray()
        for (st in plan(schema, actions)) {
            // Each action yields exactly one entry, in its original order.
            val r = JSONObject().put("id", st.id).put("type", st.type).put("reason", st.reason)
            if (st.refused != null) {
                app.log.system("diagnostic", "judgment", "Ignored Jev action ${st.id} for $agentName: ${st.refused}", "warn")
                out.put(r.put("ran", false).put("error", "ignored: ${st.refused}"))
                continue
            }
            try {
                runOne(app, agentId, agentName, st)
            } catch (e: Throwable) {
                app.log.system("diagnostic", "judgment", "Jev action ${st.id} for $agentName didn't run: ${e.message}", "warn")
                // When the exception has no message, its class name stands in.
                out.put(r.put("ran", false).put("error", e.message ?: e.javaClass.simpleName))
                continue
            }
            out.put(r.put("ran", true))
        }
        return out
    }

    /**
     * A capability turned off in the registry allows nobody; otherwise the
     * owner is allowed and an agent needs its own grant.
     */
    private fun allows(app: BridgeApp, agentId: String, capability: String): Boolean {
        // A capability the registry doesn't know is not treated as off.
        if ((app.registry.byId(capability)?.enabled) == false) return false
        // An unknown agent counts as having no grant.
        if (agentId != "owner" && app.agents[agentId]?.allows(capability) != true) return false
        return true
    }

    private fun runOne(app: BridgeApp, agentId: String, agentName: String, st: Step) {
        // Types outside TYPES never reach here, because plan refuses them.
        when (st.type) {
            "notice" -> {
                if (!allows(app, agentId, "interactions"))
                    // error throws, and run records the message as this step's error.
                    error("cards are off or not allowed for $agentName")
                val draft = InteractionRules.parse(
                    JSONObject().put("kind", "notice").put("title", st.fields.getValue("title"))
                        .apply { st.fields["text"]?.let { put("text", it) } },
                )
                // getValue can't fail here, because plan requires a title for a notice.
                val it = app.interactions.create(agentId, agentName, draft, null)
                app.log.system(
                    "audit", "interaction", LogFacts.jevNoticeMessage(agentName, st.fields.getValue("title")),
                    data = LogFacts.jevNotice(agentId, st.id, st.reason, it.id),
                )
            }
            "log" -> app.log.system(
                "audit", "judgment", "$agentName (Jev: ${st.reason}): ${st.fields.getValue("message")}",
            )
            "speak" -> {
                if (!allows(app, agentId, "speaker"))
                    error("the speaker is off or not allowed for $agentName")
                app.speaker.speakText(agentId, agentName, st.fields.getValue("text"), false)
            }
        }
    }
}
