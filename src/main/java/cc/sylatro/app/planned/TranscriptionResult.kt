package cc.sylatro.app.planned

/** Outcome of a keep-the-audio transcription: the text on success, an error code on failure. */
data class TranscriptionResult(val text: String?, val error: String? = null)
