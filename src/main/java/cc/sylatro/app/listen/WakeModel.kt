package cc.sylatro.app.listen

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.outbound.Outbound
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.vosk.Model

/**
 * The offline speech model the wake listener recognises with (Vosk small English, US): downloaded
 * once on the owner's request, checked against its published size and sha256, unpacked under the
 * app's files, and deleted on request.
 */
class WakeModel(private val app: BridgeApp) {

    sealed class State {
        object Absent : State()
        data class Downloading(val percent: Int) : State()
        data class Failed(val message: String) : State()
        object Ready : State()
    }

    /** The unpacked model; it counts as installed once [MARKER] is written after a full unpack. */
    private val dir = File(app.filesDir, NAME)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val downloading = Mutex()

    private val _state = MutableStateFlow<State>(if (File(dir, MARKER).exists()) State.Ready else State.Absent)
    val state: StateFlow<State> get() = _state
    val ready: Boolean get() = _state.value is State.Ready

    /** Called when the model becomes ready or goes away, so the listener can follow. */
    @Volatile var onChange: () -> Unit = {}

    @Volatile private var vocabulary: Set<String>? = null
    @Volatile private var loaded: Model? = null

    /**
     * Whether the model's dictionary has [word]. Read from the model's word list; a model without
     * one can't be checked, so every word passes.
     */
    fun knows(word: String): Boolean {
        val words = vocabulary ?: File(dir, "graph/words.txt").takeIf { it.exists() }
            ?.useLines { lines -> lines.map { it.substringBefore(' ') }.toHashSet() }
            ?.also { vocabulary = it }
            ?: return true
        return word.lowercase() in words
    }

    fun bytesOnDisk(): Long = if (!dir.exists()) 0L else dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** The loaded model for a recogniser, opened once; null when it isn't installed or won't load. */
    @Synchronized
    fun open(): Model? {
        if (!ready) return null
        loaded?.let { return it }
        return runCatching { Model(dir.path) }.getOrNull()?.also { loaded = it }
    }

    /** Removes the model. Refused (false) while it is downloading. */
    @Synchronized
    fun delete(): Boolean {
        if (_state.value is State.Downloading) return false
        loaded?.let { runCatching { it.close() } }
        loaded = null
        vocabulary = null
        dir.deleteRecursively()
        File(app.cacheDir, "$NAME.zip").delete()
        _state.value = State.Absent
        onChange()
        return true
    }

    /** Starts [download] in the background (the wake-words screen's button). */
    fun startDownload() {
        if (_state.value is State.Downloading) return
        scope.launch { download() }
    }

    /**
     * Downloads, verifies and unpacks the model; progress and the outcome go to [state]. Returns
     * when done, whether it worked or not (check [ready]).
     */
    suspend fun download() {
        if (!downloading.tryLock()) return
        try {
            withContext(Dispatchers.IO) { fetch() }
        } finally {
            downloading.unlock()
        }
    }

    private fun fetch() {
        if (ready) return
        _state.value = State.Downloading(0)
        val zip = File(app.cacheDir, "$NAME.zip")
        val started = System.currentTimeMillis()
        val hint = Outbound.Hint("Alpha Cephei", "Download the wake-word speech model", listOf("no_payload"))
        var status = 0
        var received = 0L
        try {
            Outbound.check(URL_MODEL, "GET", "https")
            val conn = URL(URL_MODEL).openConnection() as HttpURLConnection
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            try {
                status = conn.responseCode
                if (status != 200) throw IllegalStateException("HTTP $status")
                val digest = MessageDigest.getInstance("SHA-256")
                conn.inputStream.use { input ->
                    zip.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var lastPercent = 0
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            received += n
                            if (received > SIZE) throw IllegalStateException("Download is larger than expected")
                            digest.update(buf, 0, n); out.write(buf, 0, n)
                            val percent = (received * 100 / SIZE).toInt().coerceIn(0, 99)
                            if (percent != lastPercent) { lastPercent = percent; _state.value = State.Downloading(percent) }
                        }
                    }
                }
                if (received != SIZE) throw IllegalStateException("Download was cut short")
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                if (sha != SHA256) throw IllegalStateException("Download is corrupt")
            } finally {
                conn.disconnect()
            }
            unpack(zip)
            Outbound.record(URL_MODEL, "GET", "https", status = status, receivedBytes = received,
                receivedType = "application/zip", startedAt = started, hint = hint)
            _state.value = State.Ready
            app.log.system("audit", "setting", "Downloaded the wake-word speech model")
            onChange()
        } catch (e: Throwable) {
            Outbound.record(URL_MODEL, "GET", "https", status = status, receivedBytes = received,
                error = "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}", startedAt = started, hint = hint)
            dir.deleteRecursively()
            _state.value = State.Failed(e.message ?: "download failed")
        } finally {
            zip.delete()
        }
    }

    /** Unpacks the archive's top folder (the model's name) into [dir], then writes the marker. */
    private fun unpack(zip: File) {
        dir.deleteRecursively()
        val root = dir.canonicalFile
        ZipInputStream(zip.inputStream().buffered()).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                val rel = e.name.substringAfter('/', "")
                if (rel.isEmpty()) continue
                val target = File(dir, rel).canonicalFile
                if (!target.path.startsWith(root.path + File.separator)) throw IllegalStateException("Bad archive entry")
                if (e.isDirectory) target.mkdirs()
                else { target.parentFile?.mkdirs(); target.outputStream().use { z.copyTo(it) } }
            }
        }
        File(dir, MARKER).writeText(SHA256)
    }

    companion object {
        const val NAME = "vosk-model-small-en-us-0.15"
        const val SIZE = 41_205_931L
        const val SHA256 = "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498"
        const val URL_MODEL = "https://alphacephei.com/vosk/models/$NAME.zip"
        private const val MARKER = ".installed"
    }
}
