package cc.sylatro.app.ui.feedback

/** The most recently captured screenshot, held in a single slot until it is taken. */
object ReportCaptureHolder {
    private var jpeg: ByteArray? = null

    /**
     * Replaces any untaken capture; null clears the slot.
     */
    @Synchronized fun put(bytes: ByteArray?) { jpeg = bytes }

    /** Clears on read, so the same capture is handed out only once. */
    @Synchronized fun take(): ByteArray? = jpeg.also { jpeg = null }
}
