package cc.sylatro.app.ui.more

/** Runs [block], swallowing any failure. */
internal inline fun runSafely(block: () -> Unit) {
    // Also catches CancellationException and Errors; the result is discarded.
    runCatching { block() }
}
