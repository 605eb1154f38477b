// Stand-in for react-native-firebase's messaging receiver. With no React context it starts the
// library's headless service with the message; with an active React instance it hands the
// message to JS; with a context whose instance is inactive it does nothing.
package io.invertase.firebase.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactApplication
import com.google.firebase.messaging.RemoteMessage
import expo.modules.ExpoReactHost

open class ReactNativeFirebaseMessagingReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val extras = intent.extras ?: return
    val message = RemoteMessage(extras)
    val host = (context.applicationContext as? ReactApplication)?.reactHost as? ExpoReactHost ?: return
    val reactContext = host.currentReactContext
    when {
      reactContext == null ->
        context.startService(
          Intent(context, ReactNativeFirebaseMessagingHeadlessService::class.java)
            .putExtra("message", message),
        )
      reactContext.hasActiveReactInstance() ->
        host.emit("RCTDeviceEventEmitter", "messaging_message_received", messageToMap(message))
    }
  }
}
