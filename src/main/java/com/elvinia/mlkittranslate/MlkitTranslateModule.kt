/*
 * Exposes ML Kit on-device translation, language identification and translation-model management
 * to JavaScript as an Expo module named "MlkitTranslate". Each async function maps language tags
 * to ML Kit constants, starts an ML Kit Task and settles the promise from that task's success or
 * failure listener, with its own error code. The three model functions share one lazily fetched
 * RemoteModelManager. Translation needs the model to be present already, so callers are expected
 * to call downloadLanguage before translate.
 */
package com.elvinia.mlkittranslate

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo Modules API 原生层:封装 ML Kit 端上翻译、语种识别与语言包管理。
 *
 * 语言包由 ML Kit 按需下载,可用 [deleteLanguage] 删除以释放设备存储。
 */
class MlkitTranslateModule : Module() {

    /**
     * Created on first use, then reused by downloadedLanguages, downloadLanguage and
     * deleteLanguage.
     */
    private val modelManager: RemoteModelManager by lazy { RemoteModelManager.getInstance() }

    override fun definition() = ModuleDefinition {
        Name("MlkitTranslate")

        // Resolves with the language tags of all downloaded translation models, or an empty list
        // when none are present.
        AsyncFunction("downloadedLanguages") { promise: Promise ->
            modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
                .addOnSuccessListener { models ->
                    promise.resolve(models.map { it.language })
                }
                .addOnFailureListener { e ->
                    promise.reject("ERR_MLKIT_LIST", e.message ?: "取已下载语言包失败", e)
                }
        }

        AsyncFunction("downloadLanguage") { languageTag: String, wifiOnly: Boolean, promise: Promise ->
            val language = TranslateLanguage.fromLanguageTag(languageTag)
            if (language == null) {
                promise.reject("ERR_MLKIT_UNSUPPORTED", "ML Kit 不支持该语种: $languageTag", null)
                // Returning here keeps the promise from being settled a second time and stops a
                // model from being built with a null language.
                return@AsyncFunction
            }
            // With wifiOnly true, the download waits for a Wi-Fi connection; with false, the
            // conditions carry no network constraint.
            val conditions = DownloadConditions.Builder()
                .apply { if (wifiOnly) requireWifi() }
                .build()
            modelManager.download(TranslateRemoteModel.Builder(language).build(), conditions)
                .addOnSuccessListener { promise.resolve(null) }
                .addOnFailureListener { e ->
                    promise.reject("ERR_MLKIT_DOWNLOAD", e.message ?: "语言包下载失败", e)
                }
        }

        AsyncFunction("deleteLanguage") { languageTag: String, promise: Promise ->
            val language = TranslateLanguage.fromLanguageTag(languageTag)
            if (language == null) {
                promise.reject("ERR_MLKIT_UNSUPPORTED", "ML Kit 不支持该语种: $languageTag", null)
                return@AsyncFunction
            }
            // Resolves with null once ML Kit reports the model for this tag as deleted.
            modelManager.deleteDownloadedModel(TranslateRemoteModel.Builder(language).build())
                .addOnSuccessListener { promise.resolve(null) }
                .addOnFailureListener { e ->
                    promise.reject("ERR_MLKIT_DELETE", e.message ?: "删除语言包失败", e)
                }
        }

        AsyncFunction("translate") { text: String, sourceTag: String, targetTag: String, promise: Promise ->
            val source = TranslateLanguage.fromLanguageTag(sourceTag)
            val target = TranslateLanguage.fromLanguageTag(targetTag)
            // When both tags are unsupported, the message names only the source tag: with
            // sourceTag "xx" and targetTag "yy", it reports "xx".
            if (source == null || target == null) {
                promise.reject(
                    "ERR_MLKIT_UNSUPPORTED",
                    "ML Kit 不支持该语种: ${if (source == null) sourceTag else targetTag}",
                    null,
                )
                return@AsyncFunction
            }
            // A new translator is built for each call and closed in the complete listener, which
            // runs after either success or failure.
            val translator = Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(target)
                    .build(),
            )
            // 注意:此处不隐式下载语言包,语言包须先经 downloadLanguage 下载。
            translator.translate(text)
                .addOnSuccessListener { translated -> promise.resolve(translated) }
                .addOnFailureListener { e ->
                    promise.reject("ERR_MLKIT_TRANSLATE", e.message ?: "端上翻译失败(可能缺语言包)", e)
                }
                .addOnCompleteListener { translator.close() }
        }

        // As with translate, a fresh identifier client is used per call and closed once the task
        // finishes either way.
        AsyncFunction("identifyLanguage") { text: String, promise: Promise ->
            val identifier = LanguageIdentification.getClient()
            identifier.identifyLanguage(text)
                .addOnSuccessListener { language -> promise.resolve(language) }
                .addOnFailureListener { e ->
                    promise.reject("ERR_MLKIT_IDENTIFY", e.message ?: "语种识别失败", e)
                }
                .addOnCompleteListener { identifier.close() }
        }

        // Resolves at once without a Task, so this path never rejects.
        AsyncFunction("supportedLanguages") { promise: Promise ->
            // ML Kit SDK 支持的全部语种。
            promise.resolve(TranslateLanguage.getAllLanguages())
        }
    }
}
