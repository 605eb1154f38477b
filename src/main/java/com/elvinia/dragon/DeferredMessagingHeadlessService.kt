/*
 * Starts the messaging headless JS task for a delivered intent, waiting for the React instance
 * when it is not active yet. onStartCommand resolves a task config and takes the wake lock. It
 * then does one of three things: start the task on the UI thread at once, register a one-shot
 * listener that starts it once a context initializes, or hand off to the parent class when no
 * React host can be reached.
 */
package com.elvinia.dragon

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingHeadlessService

/**
 * Headless service used for deferred FCM delivery. It reuses the
 * React Native Firebase messaging headless task and starts it once
 * the React instance is ready, starting the React host if needed.
 */
class DeferredMessagingHeadlessService : ReactNativeFirebaseMessagingHeadlessService() {
  @Suppress("DEPRECATION")
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val taskConfig = getTaskConfig(intent)
    // With no config there is nothing to run, so this start id is stopped and the service asks not
    // to be restarted.
    if (taskConfig == null) {
      stopSelf(startId)
      return START_NOT_STICKY
    }

    // The wake lock is taken before any waiting on React, so it covers the gap until the task
    // starts.
    HeadlessJsTaskService.acquireWakeLockNow(this)

    // Without a ReactApplication or a host, the parent's own start logic handles the intent.
    val application = application as? ReactApplication
      ?: return super.onStartCommand(intent, flags, startId)
    val reactHost = application.reactHost
    if (reactHost == null) {
      return super.onStartCommand(intent, flags, startId)
    }

    val reactContext = reactHost.currentReactContext
    // A context that exists but has no active instance falls through to the waiting path below.
    if (reactContext != null && reactContext.hasActiveReactInstance()) {
      UiThreadUtil.runOnUiThread { startTask(taskConfig) }
      return START_NOT_STICKY
    }

    reactHost.addReactInstanceEventListener(
      object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          // The listener removes itself first, so a later re-initialization does not start the
          // same task a second time.
          reactHost.removeReactInstanceEventListener(this)
          UiThreadUtil.runOnUiThread { startTask(taskConfig) }
        }
      }
    )
    // The listener is registered before start() so it is already in place when initialization is
    // reported.
    reactHost.start()
    return START_NOT_STICKY
  }
}
