// Stand-in for com.google.mlkit.nl.translate.TranslateRemoteModel of ML Kit's translation library
// (com.google.mlkit:translate), which no registry here serves: the downloadable model of one
// language, keyed by its language code, for the real RemoteModelManager of com.google.mlkit:common.
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.sdkinternal.ModelType

class TranslateRemoteModel private constructor(val language: String) :
    RemoteModel(language, null, ModelType.TRANSLATE) {

    /** Builds the model of one language code (as [TranslateLanguage.fromLanguageTag] gives it). */
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}
