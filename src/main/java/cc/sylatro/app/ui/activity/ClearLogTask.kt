package cc.sylatro.app.ui.activity

import cc.sylatro.app.log.LogStore

// Clear the log and flush it
internal class ClearLogTask(private val log: LogStore) {
    fun run() {
        log.clear("You")
        // Flush runs after the clear, so it writes out the emptied log.
        log.flush()
    }
}
