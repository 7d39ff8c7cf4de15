package cc.sylatro.app.ui.common

import cc.sylatro.app.log.LogEntry

/** Log entries as plain sentences for the owner: "Soly called GET /v1/health". */
object Sentences {

    /**
     * The entry as one sentence, led by the agent's name when it has one. [agentName] (the
     * current name) wins over the name stored with the entry.
     */
    fun of(e: LogEntry, agentName: String?): String {
        val who = agentName ?: e.agent
        val msg = e.message.trim()
        if (msg.isNotEmpty()) {
            // Request lines read "<stored name>: GET /v1/…"; turn them into a sentence.
            val stored = e.agent
            return when {
                stored != null && msg.startsWith("$stored: ") ->
                    "${who ?: stored} called ${msg.removePrefix("$stored: ")}"
                who != null && msg.startsWith("$who: ") -> "$who called ${msg.removePrefix("$who: ")}"
                else -> msg
            }
        }
        val endpoint = ActivityRows.endpoint(e)
        if (endpoint != null) {
            val call = listOfNotNull(e.method, endpoint).joinToString(" ")
            return "${who ?: "Unknown caller"} called $call" + if (e.isError) " (failed)" else ""
        }
        return e.kind.replaceFirstChar { it.uppercase() }
    }

    /** A second line: what went wrong, or null when there is nothing more to say. */
    fun detail(e: LogEntry): String? {
        if (!e.isError) return null
        return listOfNotNull(e.http?.toString(), e.result?.takeIf { it.isNotBlank() })
            .joinToString(" ").takeIf { it.isNotEmpty() }
    }
}
