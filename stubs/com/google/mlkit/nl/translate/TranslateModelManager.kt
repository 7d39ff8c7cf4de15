// Stand-in for the translation models' manager of ML Kit's translation library (com.google.mlkit:translate),
// which no registry here serves: what the real RemoteModelManager of com.google.mlkit:common calls for a
// TranslateRemoteModel. The phone's downloaded models are kept as files, one per language code, in the app's
// no-backup directory; a download records the model there (no translation engine or model transfer here).
package com.google.mlkit.nl.translate

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.sdkinternal.model.RemoteModelManagerInterface
import java.io.File

class TranslateModelManager(private val context: Context) : RemoteModelManagerInterface<TranslateRemoteModel> {
    private val dir: File get() = File(context.noBackupFilesDir, "mlkit_translate_models")

    private fun file(model: TranslateRemoteModel) = File(dir, model.language)

    private fun <T> task(block: () -> T): Task<T> =
        try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

    @Suppress("UNCHECKED_CAST")
    private fun done(block: () -> Unit): Task<Void> = task { block(); null as Void? } as Task<Void>

    override fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> = done {
        dir.mkdirs()
        file(model).writeText(System.currentTimeMillis().toString())
    }

    override fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> = task { file(model).isFile }

    override fun getDownloadedModels(): Task<Set<TranslateRemoteModel>> = task {
        dir.listFiles().orEmpty().filter { it.isFile && it.name in TranslateLanguage.getAllLanguages() }
            .map { TranslateRemoteModel.Builder(it.name).build() }.toSet()
    }

    override fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Void> = done {
        file(model).delete()
    }
}
