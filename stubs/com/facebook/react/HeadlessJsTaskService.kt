// Stand-in for React Native's HeadlessJsTaskService: runs a started task by handing its key and
// data to the headless task that the JS side registered, stops itself when the task is done,
// and holds a partial wake lock while tasks run.
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import expo.modules.ExpoReactHost

abstract class HeadlessJsTaskService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val taskConfig = getTaskConfig(intent) ?: return START_NOT_STICKY
    acquireWakeLockNow(this)
    val host = (application as ReactApplication).reactHost!!
    host.start()
    startTask(taskConfig)
    return START_REDELIVER_INTENT
  }

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  fun startTask(taskConfig: HeadlessJsTaskConfig) {
    val host = (application as ReactApplication).reactHost as ExpoReactHost
    host.runHeadlessTask(taskConfig.taskKey, taskConfig.data)
    stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    super.onDestroy()
    wakeLock?.takeIf { it.isHeld }?.release()
  }

  companion object {
    private var wakeLock: PowerManager.WakeLock? = null

    @JvmStatic
    fun acquireWakeLockNow(context: Context) {
      if (wakeLock?.isHeld == true) return
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HeadlessJsTaskService")
        .apply {
          setReferenceCounted(false)
          acquire()
        }
    }
  }
}
