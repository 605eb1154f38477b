/*
 * Exercises MlkitTranslate through js(): downloading, listing and deleting language models,
 * translating once both models are present, and identifying a text's language. Failures come back
 * as a JsError, whose code or message the tests check.
 */
package com.elvinia.mlkittranslate

import com.elvinia.dragon.host
import com.elvinia.dragon.js
import expo.modules.JsError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MlkitTranslateTest {
  @Before
  fun startHost() {
    host.start()
    // The model record is the device's, and outlives a test: start with the built-in English only.
    (js("MlkitTranslate", "downloadedLanguages") as List<*>).forEach { js("MlkitTranslate", "deleteLanguage", it) }
  }

  /**
   * Runs the call, expects its promise to reject, and returns the JsError so its code and message
   * can be read.
   */
  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(JsError::class.java) { js("MlkitTranslate", function, *args) }

  @Test
  fun languagePacksDownloadListAndDelete() {
    assertTrue("de" in js("MlkitTranslate", "supportedLanguages") as List<*>)
    js("MlkitTranslate", "downloadLanguage", "de", true)
    // A region tag is reduced to its language: fr-FR is listed as fr.
    js("MlkitTranslate", "downloadLanguage", "fr-FR", false)
    assertEquals(setOf("en", "de", "fr"), (js("MlkitTranslate", "downloadedLanguages") as List<*>).toSet())

    js("MlkitTranslate", "deleteLanguage", "de")
    // English is not removed: after its delete, en is still listed, ahead of fr.
    js("MlkitTranslate", "deleteLanguage", "en")
    assertEquals(listOf("en", "fr"), js("MlkitTranslate", "downloadedLanguages"))
    assertEquals("ERR_MLKIT_UNSUPPORTED", rejection("downloadLanguage", "xx", false).code)
  }

  @Test
  fun translateNeedsBothModelsAndNamesAnUnsupportedTarget() {
    // Translating into de fails until the de model is downloaded.
    assertEquals("ERR_MLKIT_TRANSLATE", rejection("translate", "hello", "en", "de").code)
    js("MlkitTranslate", "downloadLanguage", "de", false)

    // Here the translation is the text prefixed with the target tag in brackets.
    assertEquals("[de] hello", js("MlkitTranslate", "translate", "hello", "en", "de"))
    assertTrue(rejection("translate", "hello", "en", "xx").message!!.endsWith("xx"))
  }

  @Test
  fun identifiesTheLanguageOfTheText() {
    assertEquals("zh", js("MlkitTranslate", "identifyLanguage", "你好，世界"))
    assertEquals("en", js("MlkitTranslate", "identifyLanguage", "Hello, world"))
    // Digits alone give und, the code for an undetermined language.
    assertEquals("und", js("MlkitTranslate", "identifyLanguage", "12345"))
  }
}
