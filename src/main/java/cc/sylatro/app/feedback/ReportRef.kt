package cc.sylatro.app.feedback

/**
 * A report's public reference: a letter for where it came from plus the
 * server's own number, padded to at least four digits.
 */
object ReportRef {
    fun letter(captureSource: String): String = when (captureSource) {
        "agent" -> "A"
        "agent_api" -> "A"
        "form" -> "M"
        else -> "C"  // anything else
    }

    /**
     * Pads to four digits but never cuts: "form" with 42 gives "M0042", 12345 gives "M12345".
     */
    fun of(captureSource: String, teamId: Long): String =
        letter(captureSource) + teamId.toString().padStart(4, '0')
}
