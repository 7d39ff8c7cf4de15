package cc.sylatro.app.dog

/** Snapshot of the watcher's state. */
data class DogStatus(
    val running: Boolean = false,
    val startedAt: Long = 0,
    val frontCamera: Boolean = false,
    val models: List<String> = listOf("clef"),
    val verdicts: List<Reading> = emptyList(),
    val photos: Int = 0,
    val asked: Int = 0,
    val frame: ByteArray? = null,
    val frameAt: Long = 0,
    val frameCamera: String? = null,
    val unchanged: Int = 0,
    val missed: Int = 0,
    val error: String? = null,
    val version: Int = 0,
    val errorCode: String? = null,
    val day: DogDay? = null,
    val cameraMode: String = "auto",
    val microphones: List<String> = emptyList(),
    val microphoneStatus: String = "Microphones off",
    val audioReadings: List<DogAudioReading> = emptyList(),
    val cameras: List<String> = listOf("rear"),
    val choice: DogCamera.Choice? = null,
    val scanning: Boolean = false,
    val panSearchEnabled: Boolean = false,
    val searching: Boolean = false,
    val searchStatus: String = "Pan search off",
    val nextScanAt: Long = 0,
) {
    // First model in the list, or "clef" when the list is empty.
    val model: String get() = models.firstOrNull() ?: "clef"
}
