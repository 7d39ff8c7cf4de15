// Stand-in for the component registrar of ML Kit's translation library (com.google.mlkit:translate), which no
// registry here serves: ML Kit's component discovery finds it through the meta-data of this folder's
// AndroidManifest.xml (merged into the app's as a library's would be) and so gives the real RemoteModelManager
// of com.google.mlkit:common its manager for TranslateRemoteModel.
package com.google.mlkit.nl.translate

import android.content.Context
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.mlkit.common.model.RemoteModelManager

class NaturalLanguageTranslateRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(TranslateModelManager::class.java).add(Dependency.required(Context::class.java))
            .factory { TranslateModelManager(it.get(Context::class.java)) }.build(),
        Component.intoSetBuilder(RemoteModelManager.RemoteModelManagerRegistration::class.java)
            .add(Dependency.requiredProvider(TranslateModelManager::class.java))
            .factory { RemoteModelManager.RemoteModelManagerRegistration(TranslateRemoteModel::class.java, it.getProvider(TranslateModelManager::class.java)) }
            .build(),
    )
}
