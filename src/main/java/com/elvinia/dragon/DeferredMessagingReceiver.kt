/*
 * Lets the Firebase messaging receiver run as usual, then re-sends qualifying FCM intents to
 * DeferredMessagingHeadlessService. The handling check runs before super.onReceive. The checks
 * that follow keep only FCM messages that carry an id and arrive while the app is not in the
 * foreground.
 */
package com.elvinia.dragon

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactApplication
import com.google.firebase.messaging.RemoteMessage
import io.invertase.firebase.common.SharedUtils
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingReceiver

/**
 * 当库不会处理本条推送、且 App 不在前台时，
 * 把 FCM 消息补发到 [DeferredMessagingHeadlessService]。
 *
 * 是否由库处理：当前没有 React 上下文，或上下文的 React 实例处于激活状态；
 * 上下文存在但实例未激活（或取不到 ReactHost）时才触发补发。
 */
class DeferredMessagingReceiver : ReactNativeFirebaseMessagingReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Evaluated before calling super so the check sees the React state as it was when the
    // broadcast arrived.
    val libraryWillHandleIt = libraryWillHandleIt(context)
    super.onReceive(context, intent)
    if (libraryWillHandleIt) {
      return
    }
    if (intent.extras == null) {
      return
    }
    val messageType = intent.getStringExtra("message_type")
    // A missing message_type passes; any value other than "gcm" is ignored.
    if (messageType != null && "gcm" != messageType) {
      return
    }
    if (intent.getStringExtra("google.message_id") == null) {
      return
    }
    if (SharedUtils.isAppInForeground(context)) {
      return
    }

    try {
      val headlessService =
        Intent(context, DeferredMessagingHeadlessService::class.java).apply {
          putExtras(intent.extras!!)
          // The full extras bundle is copied, and is also wrapped as a RemoteMessage under
          // "message" for the headless service.
          putExtra("message", RemoteMessage(intent.extras!!))
        }

      // startService returns null when no matching service was found; in that case no wake lock is
      // taken.
      if (context.startService(headlessService) != null) {
        HeadlessJsTaskService.acquireWakeLockNow(context)
      }
    } catch (throwable: Throwable) {
      // startService 可能抛异常：记日志，本条推送丢弃。
      Log.e("DeferredMsgReceiver", "补发 headless 任务失败，本条推送按原行为丢弃", throwable)
    }
  }

  private fun libraryWillHandleIt(context: Context): Boolean {
    return try {
      val app = context.applicationContext
      val reactApp = app as? ReactApplication ?: return false
      val host = reactApp.reactHost ?: return false
      val current = host.currentReactContext ?: return true
      current.hasActiveReactInstance()
    } catch (_: Throwable) {
      false
    }
  }
}
