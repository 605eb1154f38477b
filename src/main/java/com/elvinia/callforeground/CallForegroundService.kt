/*
 * Keeps the app running as a foreground service during a call by showing one ongoing notification.
 * The companion start method packs the title, text, camera flag and ringing flag into intent
 * extras, and onStartCommand reads them to create the notification and choose the foreground
 * service type. Each call to start reuses the same notification id, so a repeated start replaces
 * the notification instead of adding a second one. If the task is swiped away, the service
 * forwards the event through CallTaskRemoval and then stops itself after a grace period. Otherwise
 * the service ends through stop, through the short-service timeout, or when startForeground fails.
 */
package com.elvinia.callforeground

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * 通话前台服务:通话期间挂一条常驻通知并以前台服务运行,降低进程在后台/锁屏时被系统回收的概率。
 *
 * 本服务本身不产生任何媒体输出,只负责前台服务与通知;启停经由伴生对象的 [start] / [stop]。
 */
class CallForegroundService : Service() {

  /**
   * Extras that are missing fall back to the title 通话中, empty text, a voice call and no ringing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "通话中"
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
    // withCamera 决定前台服务类型是否带 camera,纯语音只声明 microphone。
    val withCamera = intent?.getBooleanExtra(EXTRA_WITH_CAMERA, false) ?: false
    // ringing=true 表示响铃尚未接听,API34+ 用 SHORT_SERVICE 类型;到时限会触发 onTimeout。
    val ringing = intent?.getBooleanExtra(EXTRA_RINGING, false) ?: false

    // On O and above, the builder refers to CHANNEL_ID, so the channel must exist before the
    // notification is built.
    ensureChannel()
    val notification = buildNotification(title, text)

    // startForeground 失败时立即 stopSelf,不吞异常续命。
    try {
      // The ringing branch ignores withCamera. Below API 34, ringing=true falls through to the
      // next branch, so on API 33 a ringing call gets the microphone type only.
      if (ringing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 视频通话才额外带 camera,语音仅 microphone。
        val type =
          if (withCamera) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
          else ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // For video the two type bits are ORed together, for example MICROPHONE or CAMERA. A voice
        // call passes MICROPHONE alone.
        startForeground(NOTIFICATION_ID, notification, type)
      } else {
        // Below Q, service types do not exist, so the two-argument overload is used.
        startForeground(NOTIFICATION_ID, notification)
      }
      Log.i(TAG, "前台服务已起(ringing=$ringing withCamera=$withCamera)")
    } catch (e: Exception) {
      Log.e(TAG, "startForeground 失败 —— 通话切后台将被系统杀:${e.message}", e)
      // Stopping here keeps the service from staying alive without a foreground notification.
      stopSelf()
    }
    // START_NOT_STICKY:进程被杀后不自动重建服务。
    return START_NOT_STICKY
  }

  // SHORT_SERVICE(响铃阶段)到达系统时限,主动停止。
  override fun onTimeout(startId: Int) {
    // On API 34+, this is reached only after the ringing branch started the service as
    // SHORT_SERVICE.
    Log.w(TAG, "SHORT_SERVICE 已到时限,主动停止(响铃超过约 3 分钟)")
    stopSelf()
  }

  // 用户从最近任务里划掉 app:通知 JS 挂断进行中的通话,并在宽限时间后兜底自行停止前台服务。
  override fun onTaskRemoved(rootIntent: Intent?) {
    Log.w(TAG, "app 被划出最近任务 —— 通知 JS 挂断进行中的通话")
    CallTaskRemoval.notifyTaskRemoved()
    // The fallback stop runs on the main thread 8000 ms later, whether or not JS has already ended
    // the call.
    Handler(Looper.getMainLooper()).postDelayed({
      Log.w(TAG, "划出最近任务 ${TASK_REMOVED_GRACE_MS}ms 后 JS 仍未收尾,自行停止前台服务")
      stopSelf()
    }, TASK_REMOVED_GRACE_MS)
    super.onTaskRemoved(rootIntent)
  }

  // 不支持绑定。
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    Log.i(TAG, "前台服务停止")
    super.onDestroy()
  }

  /**
   * Channels exist only from O onwards, and the channel is created once per install. Low
   * importance with no sound or vibration means posting or updating the notification is silent.
   */
  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val channel =
      NotificationChannel(CHANNEL_ID, "通话", NotificationManager.IMPORTANCE_LOW).apply {
        description = "通话进行中的常驻通知"
        setShowBadge(false)
        setSound(null, null)
        enableVibration(false)
      }
    nm.createNotificationChannel(channel)
  }

  /**
   * When the package has no launch activity, launchIntent is null and the notification is built
   * without a tap action.
   */
  private fun buildNotification(title: String, text: String): Notification {
    // 点通知回到 app。
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val pendingIntent =
      launchIntent?.let {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent and
        // refresh its extras. FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }

    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
      else @Suppress("DEPRECATION") Notification.Builder(this)
    // setOngoing keeps the notification from being swiped away. setUsesChronometer shows the
    // elapsed time on the notification.
    builder
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(R.drawable.ic_call_ongoing)
      .setOngoing(true)
      .setUsesChronometer(true)
    if (pendingIntent != null) builder.setContentIntent(pendingIntent)
    return builder.build()
  }

  companion object {
    private const val TAG = "CallForeground"
    private const val CHANNEL_ID = "dragon.call.ongoing"
    // 固定的通知 id,多次启停只占一条通知。
    private const val NOTIFICATION_ID = 4076

    const val EXTRA_TITLE = "title"
    const val EXTRA_TEXT = "text"
    const val EXTRA_WITH_CAMERA = "withCamera"
    const val EXTRA_RINGING = "ringing"
    // 被划出最近任务后给 JS 多少 ms 做挂断收尾再兜底停前台服务。
    private const val TASK_REMOVED_GRACE_MS = 8000L

    fun start(ctx: Context, title: String, text: String, withCamera: Boolean, ringing: Boolean = false) {
      val intent =
        Intent(ctx, CallForegroundService::class.java)
          .putExtra(EXTRA_TITLE, title)
          .putExtra(EXTRA_TEXT, text)
          .putExtra(EXTRA_WITH_CAMERA, withCamera)
          .putExtra(EXTRA_RINGING, ringing)
      // From O onwards, a service started with startForegroundService must call startForeground
      // within the system time limit, and onStartCommand does that on every start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
      else ctx.startService(intent)
    }

    fun stop(ctx: Context) {
      // stopService ends the service, and its foreground notification is removed with it.
      ctx.stopService(Intent(ctx, CallForegroundService::class.java))
    }
  }
}
