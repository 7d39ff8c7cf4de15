// Stand-in for com.google.mlkit.nl.translate.TranslateLanguage of ML Kit's translation library
// (com.google.mlkit:translate), which no registry here serves: the language codes that on-device
// translation offers, and the lookup of a BCP-47 tag among them.
package com.google.mlkit.nl.translate

import java.util.Locale

object TranslateLanguage {
    private val ALL = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
        "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
        "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
        "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    @JvmStatic
    fun getAllLanguages(): List<String> = ALL

    /** The language code of [tag] ("de-AT" gives "de"), or null when it is not offered. */
    @JvmStatic
    fun fromLanguageTag(tag: String): String? =
        Locale.forLanguageTag(tag).language.takeIf { it in ALL }
}
