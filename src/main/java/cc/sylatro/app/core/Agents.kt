package cc.sylatro.app.core

/**
 * Length and control-character checks for a self-reported model; malformed values are ignored.
 */
fun validModel(m: String): Boolean = m.length in 1..60 && m.none { it.isISOControl() }

/**
 * Lengths count UTF-16 chars; control characters are rejected.
 */
fun validHarness(h: String): Boolean = h.length in 1..40 && h.none { it.isISOControl() }
