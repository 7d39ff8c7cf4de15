/*
 * Runs agent-requested download, delete and check jobs for installable resources and tracks each
 * job as a JSON row in shared preferences, keyed by job id. These resources are the English wake
 * model, ML Kit translation models, on-device Android speech data and app updates. start validates
 * the request, enforces per-agent and per-resource limits, and saves a queued row. It then
 * launches a coroutine that moves the row through running to completed or failed, while a guard
 * child cancels it once the agent loses access. Live coroutines sit in running so that cancel,
 * stopAgent and stopRevoked can stop them, and verified update files wait in readyUpdates for
 * verifiedUpdate. Every read-modify-write of a row holds this instance's monitor.
 */
package cc.sylatro.app.ownerapi

import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.api.ErrorCatalog
import cc.sylatro.app.capability.appVersion
import cc.sylatro.app.listen.WakeModel
import cc.sylatro.app.outbound.Outbound
import kotlinx.coroutines.tasks.await
import cc.sylatro.app.update.UpdateInstaller

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel

import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class ResourceDownloads(private val app: BridgeApp) {
    /**
     * SupervisorJob keeps one failing job from cancelling the scope or its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each key is a job id and each value is that job's JSON row, so every method scans all keys
     * as jobs.
     */
    private val prefs = app.getSharedPreferences("resource_jobs", Context.MODE_PRIVATE)
    /**
     * Holds only coroutines launched in this process; the completion handler removes each one.
     */
    private val running = ConcurrentHashMap<String, Job>()
    /**
     * Memory only, so after a restart a completed update row remains but verifiedUpdate reports
     * not_found.
     */
    private val readyUpdates = ConcurrentHashMap<String, UpdateInstaller.Download.Ready>()
    /**
     * These statuses count as unfinished for the per-agent cap and the per-resource conflict
     * check.
     */
    private val active = setOf("queued", "running", "cancelling")

    /**
     * At construction no earlier coroutine can still exist, so any unfinished row becomes
     * interrupted with error process_restarted; rows that fail to parse are skipped.
     */
    init { prefs.all.keys.forEach { key -> runCatching {
        val row = JSONObject(prefs.getString(key, "{}")!!)
        if (row.optString("status") in setOf("queued", "running", "cancelling")) save(row.put("status", "interrupted").put("error", "process_restarted"))
    } } }

    /**
     * Returns the same row so callers can chain it; apply updates the in-memory preferences at
     * once, so later reads see the change.
     */
    private fun save(row: JSONObject) = row.also { prefs.edit().putString(it.getString("id"), it.toString()).apply() }

    /**
     * Returns at most the agent's 100 newest rows by created_at, newest first, and silently drops
     * unparseable rows.
     */
    @Synchronized fun jobs(agent: String) = JSONObject().put("jobs", JSONArray(prefs.all.keys.mapNotNull { key ->
        runCatching { JSONObject(prefs.getString(key, "{}")!!) }.getOrNull()?.takeIf { it.optString("agent_id") == agent }
    }.sortedByDescending { it.optLong("created_at") }.take(100)))

    /**
     * An unknown id and another agent's id both raise the same not_found error.
     */
    fun job(agent: String, id: String) = (prefs.getString(id, null)?.let(::JSONObject)
        ?.takeIf { it.optString("agent_id") == agent } ?: throw ErrorCatalog.error("not_found", "No resource job for you."))

    /**
     * Only queued or running rows move to cancelling, and the completion handler later turns
     * cancelling into cancelled; finished rows come back unchanged.
     */
    @Synchronized fun cancel(agent: String, id: String): JSONObject {
        val row = job(agent, id)
        if (row.optString("status") in setOf("queued", "running")) {
            save(row.put("status", "cancelling")); running[id]?.cancel()
        }
        // Re-reads the row so the caller sees the saved status.
        return job(agent, id)
    }

    /**
     * Writes only while the row is still running, so a late progress report cannot overwrite
     * cancelling or a final status; for example, 130 is clamped to 100.
     */
    private fun progress(agent: String, id: String, percent: Int) = synchronized(this) {
        job(agent, id).takeIf { it.optString("status") == "running" }?.let { save(it.put("percent", percent.coerceIn(0, 100))) }
    }

    @Synchronized fun start(agent: String, resource: String, operation: String, language: String? = null): JSONObject {
        validate(resource, operation)
        // Counts unfinished jobs among the agent's 100 newest rows, so a fourth concurrent job is
        // refused.
        if (jobs(agent).getJSONArray("jobs").let { a -> (0 until a.length()).count { a.getJSONObject(it).optString("status") in active } } >= 3)
            throw ErrorCatalog.error("rate_limited", "At most three resource jobs per agent.")
        // The check spans all agents, so a resource can have only one unfinished job at a time.
        if (prefs.all.keys.any { key -> runCatching { JSONObject(prefs.getString(key, "{}")!!) }.getOrDefault(JSONObject()).run { optString("resource") == resource && optString("status") in active } })
            throw ErrorCatalog.error("conflict", "This resource already has a job.")
        // Prunes finished rows beyond the 100 newest across all agents; unfinished rows are never
        // removed here.
        prefs.all.keys.mapNotNull { key -> runCatching { JSONObject(prefs.getString(key, "{}")!!) }.getOrNull() }
            .filterNot { it.optString("status") in active }.sortedByDescending { it.optLong("created_at") }.drop(100)
            .forEach { prefs.edit().remove(it.getString("id")).apply() }
        // Job ids are "r" followed by 32 hex digits.
        val id = UUID.randomUUID().toString().replace("-", "").let { "r$it" }
        val row = save(JSONObject().put("id", id).put("agent_id", agent).put("resource", resource)
            .put("operation", operation).put("status", "queued").put("percent", 0).put("created_at", System.currentTimeMillis()))
        // LAZY start lets the job be registered in running and get its completion handler before
        // its body runs. Otherwise a fast job could finish before running[id] is set and then stay
        // there forever.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Captured so the guard child can cancel the whole job.
            val parent = coroutineContext[Job]!!
            // Cancels the job as soon as the agent loses access to the resource
            val guard = launch { while (isActive) {
                // Polls every 250 ms, and any throw from checkAccess cancels the parent, whose
                // completion handler then records cancelled.
                if (runCatching { checkAccess(agent, resource) }.isFailure) { parent.cancel(); return@launch }
                delay(250)
            } }
            try {
                // Re-reads the row under the same monitor as cancel and progress, so no status
                // change is lost between the read and the save.
                synchronized(this@ResourceDownloads) { save(this@ResourceDownloads.job(agent, id).put("status", "running")) }
                val result = perform(agent, id, resource, operation, language)
                synchronized(this@ResourceDownloads) {
                    save(this@ResourceDownloads.job(agent, id).put("status", "completed").put("percent", 100)
                        .put("result", result).put("finished_at", System.currentTimeMillis()))
                }
                app.interactions.event(agent, "resource.finished", JSONObject().put("job_id", id).put("status", "completed"))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                synchronized(this@ResourceDownloads) {
                    save(this@ResourceDownloads.job(agent, id).put("status", "failed")
                        .put("error", failure.message ?: failure.javaClass.simpleName).put("finished_at", System.currentTimeMillis()))
                }
                app.interactions.event(agent, "resource.finished", JSONObject().put("job_id", id).put("status", "failed"))
            } finally { guard.cancel() }
        }
        running[id] = job
        // Runs on every completion but updates only rows that are still unfinished. Normal success
        // and failure already wrote their final status, so this covers a CancellationException
        // (cancelled) and any other early end (interrupted).
        job.invokeOnCompletion { cause -> synchronized(this) {
            runCatching { this@ResourceDownloads.job(agent, id) }.getOrNull()?.takeIf { it.optString("status") in setOf("queued", "running", "cancelling") }?.let {
                save(it.put("status", if (cause is CancellationException) "cancelled" else "interrupted").put("finished_at", System.currentTimeMillis()))
                // The event carries the status just written to the row.
                app.interactions.event(agent, "resource.finished", JSONObject().put("job_id", id).put("status", it.optString("status")))
            }
            running.remove(id)
        } }
        job.start()
        // Returns a detached copy of the row as created, with status queued.
        return JSONObject(row.toString())
    }

    /**
     * Throws on the first failed check and returns normally only when all of them pass; the
     * translation permission is checked only for translation resources.
     */
    private fun checkAccess(agent: String, resource: String) {
        app.platform.authorize(agent, "owner.configuration")
        val profile = app.agents[agent] ?: throw ErrorCatalog.error("unauthorized", "Agent removed.")
        if (profile.paused || !profile.allows("owner_features")) throw ErrorCatalog.error("forbidden", "Owner feature access revoked.")
        if (resource == "wake-english" && !profile.allows("wakewords")) throw ErrorCatalog.error("agent_not_allowed", "Wake word access is required.")
        if (resource.startsWith("translation:")) app.platform.authorize(agent, "translation")
    }

    /**
     * job throws for rows of other agents, and runCatching turns that into a skip, so only this
     * agent's running jobs are cancelled.
     */
    fun stopAgent(agent: String) = running.keys.forEach { id -> if (runCatching { job(agent, id) }.isSuccess) running[id]?.cancel() }
    /**
     * Rechecks every running job and cancels each one that fails at once, rather than at its
     * guard's next poll.
     */
    fun stopRevoked() = running.keys.forEach { id -> prefs.getString(id, null)?.let(::JSONObject)?.let {
        if (runCatching { checkAccess(it.getString("agent_id"), it.getString("resource")) }.isFailure) running[id]?.cancel()
    } }

    /**
     * The returned JSON becomes the job's result, and any throw marks the job failed.
     */
    private suspend fun perform(agent: String, id: String, resource: String, operation: String, language: String?): JSONObject {
        if (resource == "wake-english") {
            if (operation == "delete") {
                // Delete is refused during a download, and refused again if delete returns false
                // after wake words have already been switched off.
                if (app.wake.model.state.value is WakeModel.State.Downloading) throw ErrorCatalog.error("conflict", "Cancel the current speech-model download first.")
                app.settings.setOn("wakewords", false)
                if (!app.wake.model.delete()) throw ErrorCatalog.error("conflict", "Cancel the current speech-model download first.")
            } else {
                if (app.wake.model.state.value is WakeModel.State.Downloading) throw ErrorCatalog.error("conflict", "The speech model is already downloading.")
                // Copies the model's download percent into the row every 300 ms. This loop is
                // launched in scope rather than as a child of the job, so finally must cancel it;
                // runCatching keeps a failed write from ending the loop.
                val reporter = scope.launch { while (isActive) { runCatching {
                    (app.wake.model.state.value as? WakeModel.State.Downloading)?.let { progress(agent, id, it.percent) }
                }; delay(300) } }
                try { app.wake.model.download() } finally { reporter.cancel() }
                // A download that returns without the model becoming ready is reported as a
                // failure.
                if (!app.wake.model.ready) throw ErrorCatalog.error("upstream_failed", "Speech model was not installed; retry after checking the connection and storage.")
            }
            return JSONObject().put("installed", app.wake.model.ready)
        }
        if (resource.startsWith("translation:")) {
            val lang = translation(resource)
            val manager = RemoteModelManager.getInstance()
            val model = TranslateRemoteModel.Builder(lang).build()
            // ML Kit Tasks are awaited, so the coroutine suspends until the delete or download
            // finishes.
            if (operation == "delete") manager.deleteDownloadedModel(model).await() else {
                val target = "https://dl.google.com/mlkit/translate"
                val hint = Outbound.Hint("Google ML Kit", "Download translation model ($lang)", listOf("no_payload"))
                // The transfer is checked through Outbound before it starts and recorded after it
                // either succeeds or fails.
                Outbound.check(target, "GET", "https")
                val meter = Outbound.Meter(); val started = System.currentTimeMillis()
                fun record(error: String?) = Outbound.record(target, "GET", "https", meter.headers, meter.sent, meter.sent?.size?.toLong() ?: meter.sentBytes, meter.sentType, meter.status, meter.receivedBytes, meter.received, meter.receivedType, error, started, hint = hint)
                try {
                    // The download waits for Wi-Fi, as required by its DownloadConditions.
                    manager.download(model, DownloadConditions.Builder().requireWifi().build()).await()
                    meter.status = -1
                } catch (refused: Throwable) { record("${refused.javaClass.simpleName}${refused.message?.let { ": $it" } ?: ""}"); throw refused }
                record(null)
            }
            // installed comes from a fresh check after the operation; translation jobs report no
            // progress, so percent stays 0 until completion sets it to 100.
            return JSONObject().put("installed", manager.isModelDownloaded(model).await()).put("progress_available", false)
        }
        // Uses the device locale tag when no language is given, and forwards progress into the
        // row.
        if (resource == "android-speech") return SystemModels.requestSpeechDownload(app, language ?: Locale.getDefault().toLanguageTag()) { progress(agent, id, it) }
        if (resource != "app-update") throw ErrorCatalog.error("not_supported", "This resource is managed by Android. Use owner.configure action android.setup to open its owner setup screen; installation is not silently performed.")
        val check = UpdateInstaller.check(app)
        // The three non-refused outcomes all carry a manifest, while Refused throws with its
        // problem name lowercased.
        val manifest = when (check) {
            is UpdateInstaller.Check.Newer -> check.manifest
            is UpdateInstaller.Check.UpToDate -> check.manifest
            is UpdateInstaller.Check.LocalAhead -> check.manifest
            is UpdateInstaller.Check.Refused -> throw ErrorCatalog.error("upstream_failed", "Update check refused: ${check.problem.name.lowercase()}")
        }
        if (operation == "download") {
            // A check only reports versions; download needs a strictly newer version.
            if (check !is UpdateInstaller.Check.Newer) throw ErrorCatalog.error("conflict", "No newer update to download.")
            // A verified file is kept in readyUpdates under this job id for verifiedUpdate.
            when (val download = UpdateInstaller.download(app, manifest) { progress(agent, id, it) }) {
                is UpdateInstaller.Download.Ready -> readyUpdates[id] = download
                is UpdateInstaller.Download.Refused -> throw ErrorCatalog.error("upstream_failed", "Update download refused: ${download.problem.name.lowercase()}")
            }
        }
        // verified is true only for download, because check never fetches the file.
        return JSONObject().put("available_version", manifest.versionName).put("version_code", manifest.versionCode)
            .put("size_bytes", manifest.sizeBytes).put("newer", check is UpdateInstaller.Check.Newer)
            .put("verified", operation == "download").put("install_requires_owner", true)
    }

    /**
     * Requires a completed app-update job owned by this agent whose cached file still exists;
     * otherwise it throws conflict or not_found.
     */
    fun verifiedUpdate(agent: String, jobId: String): UpdateInstaller.Download.Ready {
        val job = job(agent, jobId)
        if (job.optString("resource") != "app-update" || job.optString("status") != "completed") throw ErrorCatalog.error("conflict", "No completed update job.")
        return readyUpdates[jobId]?.takeIf { it.file.exists() } ?: throw ErrorCatalog.error("not_found", "Verified APK is no longer cached; download it again.")
    }

    /**
     * language only affects the Android speech and TTS readiness entries; the rest reflects
     * current install state, whatever jobs exist.
     */
    suspend fun inventory(language: String = Locale.getDefault().toLanguageTag()): JSONObject {
        // Collects the language codes of translation models already downloaded.
        val models = RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java).await().map { it.language }.toSet()
        val state = app.wake.model.state.value
        return JSONObject().put("resources", JSONArray().apply {
            put(JSONObject().put("id", "wake-english").put("kind", "voice_model").put("name", "vosk-model-small-en-us-0.15")
                .put("installed", app.wake.model.ready).put("state", when (state) {
                    WakeModel.State.Ready -> "ready"; WakeModel.State.Absent -> "not_downloaded"; is WakeModel.State.Downloading -> "downloading"; is WakeModel.State.Failed -> "failed"
                }).put("download_bytes", 41_205_931L).put("disk_bytes", app.wake.model.bytesOnDisk())
                .put("sha256", "30f26242c4eb449f948e42cb302dd7a686cb29a3423a8367f99ff41780942498")
                .put("percent", (state as? WakeModel.State.Downloading)?.percent ?: JSONObject.NULL)
                .put("error", if (state is WakeModel.State.Failed) "download_failed" else JSONObject.NULL)
                .put("operations", JSONArray(listOf("download", "delete"))))
            // Sorted for a stable order. English counts as installed and bundled and offers no
            // operations, which matches validate refusing translation:en.
            TranslateLanguage.getAllLanguages().sorted().forEach { code ->
                put(JSONObject().put("id", "translation:$code").put("kind", "translation_model").put("language", code)
                    .put("installed", code == "en" || code in models).put("bundled", code == "en").put("wifi_required", true)
                    .put("progress_available", false).put("cancel_stops_provider_transfer", false)
                    .put("operations", JSONArray(if (code == "en") listOf() else listOf("download", "delete"))))
            }
            // The API level test short-circuits, so isOnDeviceRecognitionAvailable is called only
            // on Android S or later.
            put(JSONObject().put("id", "android-speech").put("kind", "system_voice_model")
            .put("engine_available", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(app))
            .put("language_readiness", SystemModels.speech(app, language)).put("manager", "android")
            .put("setup_target", "speech").put("operations", JSONArray(listOf("download", "owner_setup"))))
            put(JSONObject().put("id", "android-tts").put("kind", "system_voice_data").put("manager", "android")
            .put("language_readiness", SystemModels.tts(app, language)).put("setup_target", "tts")
            .put("operations", JSONArray(listOf("owner_setup"))))
            // OCR and barcode are listed as bundled and installed, with no operations.
            listOf("ocr", "barcode").forEach { id -> put(JSONObject().put("id", "bundled-$id").put("kind", "recognition")
            .put("bundled", true).put("installed", true).put("operations", JSONArray())) }
            put(JSONObject().put("id", "app-update").put("kind", "apk").put("installed_version", app.appVersion())
            .put("operations", JSONArray(listOf("check", "download", "owner_install"))).put("source", "official_updater_only"))
        }).put("jobs_url", "/v1/resource-jobs")
            .put("note", "Selected Downloads (/v1/downloads) are owner-shared files; scheduled downloads use /v1/schedule and /v1/schedule/assets. Neither installs models.")
    }

    companion object {
        /**
         * For example, translation:de yields "de", while a tag that fromLanguageTag does not
         * recognise yields null and then invalid_parameter.
         */
        fun translation(resource: String) = TranslateLanguage.fromLanguageTag(resource.removePrefix("translation:"))
            ?: throw ErrorCatalog.error("invalid_parameter", "Unknown translation language.")

        /**
         * Only four resource kinds are accepted, and each has its own allowed operations.
         */
        fun validate(resource: String, operation: String) {
            when {
                resource == "wake-english" -> requireOperation(operation, setOf("download", "delete"))
                resource.startsWith("translation:") -> {
                    // English is rejected before the operation is checked, so any operation on
                    // translation:en gets forbidden.
                    if (translation(resource) == "en") throw ErrorCatalog.error("forbidden", "English is bundled and cannot be deleted or downloaded.")
                    requireOperation(operation, setOf("download", "delete"))
                }
                resource == "android-speech" -> requireOperation(operation, setOf("download"))
                resource == "app-update" -> requireOperation(operation, setOf("check", "download"))
                else -> throw ErrorCatalog.error("invalid_parameter", "Unknown downloadable resource. Read GET /v1/resources.")
            }
        }

        /**
         * Throws invalid_parameter when value is not in allowed.
         */
        private fun requireOperation(value: String, allowed: Set<String>) {
            if (value !in allowed) throw ErrorCatalog.error("invalid_parameter", "Unsupported resource operation.")
        }
    }
}
