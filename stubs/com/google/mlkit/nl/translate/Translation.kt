// Stand-in for ML Kit's on-device translation (ML Kit is not served, and no served package holds
// a translation model). A fixed list of supported languages; translating needs both languages'
// models downloaded and gives the text marked with the target language.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import java.util.Locale

object TranslateLanguage {
  private val ALL = listOf(
    "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
    "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
    "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
    "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
  )

  @JvmStatic fun getAllLanguages(): List<String> = ALL

  /** The supported language of a BCP-47 tag, or null. */
  @JvmStatic
  fun fromLanguageTag(tag: String): String? =
    Locale.forLanguageTag(tag).language.takeIf { it in ALL }
}

class TranslateRemoteModel private constructor(val language: String) {
  class Builder(private val language: String) {
    fun build() = TranslateRemoteModel(language)
  }
}

class TranslatorOptions private constructor(val source: String, val target: String) {
  class Builder {
    private var source = ""
    private var target = ""

    fun setSourceLanguage(language: String) = apply { source = language }

    fun setTargetLanguage(language: String) = apply { target = language }

    fun build() = TranslatorOptions(source, target)
  }
}

class Translator internal constructor(private val options: TranslatorOptions) {
  fun translate(text: String): Task<String> {
    val downloaded = RemoteModelManager.getInstance().downloaded
    val missing = listOf(options.source, options.target).filterNot { it in downloaded }
    return if (missing.isEmpty()) Tasks.forResult("[${options.target}] $text")
    else Tasks.forException(IllegalStateException("Translation model not downloaded: ${missing.joinToString()}"))
  }

  fun close() {}
}

object Translation {
  @JvmStatic fun getClient(options: TranslatorOptions) = Translator(options)
}
