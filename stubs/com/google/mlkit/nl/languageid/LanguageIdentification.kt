// Stand-in for ML Kit's language identification (ML Kit is not served): the language goes by the
// Unicode script of most of the text's letters, kana making Han text Japanese; "und" when no
// letter's script names one.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.Character.UnicodeScript

class LanguageIdentifier internal constructor() {
  fun identifyLanguage(text: String): Task<String> {
    val scripts = text.codePoints().toArray().map(UnicodeScript::of)
    val counts = scripts.mapNotNull(SCRIPTS::get).groupingBy { it }.eachCount()
    val language = counts.maxByOrNull { it.value }?.key ?: "und"
    val kana = UnicodeScript.HIRAGANA in scripts || UnicodeScript.KATAKANA in scripts
    return Tasks.forResult(if (language == "zh" && kana) "ja" else language)
  }

  fun close() {}

  private companion object {
    val SCRIPTS = mapOf(
      UnicodeScript.HAN to "zh",
      UnicodeScript.HIRAGANA to "ja",
      UnicodeScript.KATAKANA to "ja",
      UnicodeScript.HANGUL to "ko",
      UnicodeScript.CYRILLIC to "ru",
      UnicodeScript.ARABIC to "ar",
      UnicodeScript.LATIN to "en",
    )
  }
}

object LanguageIdentification {
  @JvmStatic fun getClient() = LanguageIdentifier()
}
