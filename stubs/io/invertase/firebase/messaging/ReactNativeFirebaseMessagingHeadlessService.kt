// Stand-in for react-native-firebase's messaging headless service: the intent's "message"
// RemoteMessage becomes the headless task's config, and there is none without it.
package io.invertase.firebase.messaging

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.google.firebase.messaging.RemoteMessage

open class ReactNativeFirebaseMessagingHeadlessService : HeadlessJsTaskService() {
  @Suppress("DEPRECATION")
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val message = intent?.getParcelableExtra<RemoteMessage>("message") ?: return null
    // The two-argument config means no timeout and no run while the app is in the foreground,
    // unlike the library's config, which sets a timeout and allows the foreground.
    return HeadlessJsTaskConfig(TASK_KEY, messageToMap(message))
  }

  companion object {
    const val TASK_KEY = "ReactNativeFirebaseMessagingHeadlessTask"
  }
}

internal fun messageToMap(message: RemoteMessage): WritableMap =
  Arguments.createMap().apply {
    putString("messageId", message.messageId)
    putString("from", message.from)
    putMap("data", Arguments.createMap().apply { message.data.forEach { (k, v) -> putString(k, v) } })
  }
