// Stand-in for ML Kit's model manager (ML Kit is not served). Downloading (its conditions taken
// as given) and deleting change a record of the downloaded translation models. English's model
// ships with the library: it is always downloaded, and deleting it leaves it.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.Collections

class DownloadConditions private constructor(val wifiRequired: Boolean) {
  class Builder {
    private var wifi = false

    fun requireWifi() = apply { wifi = true }

    fun build() = DownloadConditions(wifi)
  }
}

class RemoteModelManager private constructor() {
  /** Languages whose translation model is on the device; English's is built in. */
  internal val downloaded: MutableSet<String> = Collections.synchronizedSet(linkedSetOf("en"))

  @Suppress("UNCHECKED_CAST")
  fun <T> getDownloadedModels(type: Class<T>): Task<Set<T>> =
    Tasks.forResult(downloaded.toList().map { TranslateRemoteModel.Builder(it).build() as T }.toSet())

  fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void?> {
    downloaded += model.language
    return Tasks.forResult(null)
  }

  fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Void?> {
    if (model.language != "en") downloaded -= model.language
    return Tasks.forResult(null)
  }

  companion object {
    private val instance = RemoteModelManager()

    @JvmStatic fun getInstance() = instance
  }
}
