package cc.sylatro.app.dog

/** One observed presence session, from its first reading to its last. */
data class Span(val start: Long, val end: Long)
