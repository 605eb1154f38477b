/*
 * Posts an incoming-call style banner on API 31+, where the decline button broadcasts to
 * CallActionReceiver and the answer button, tap and full-screen entries reopen the app through its
 * launch intent. display checks the API level and the full-screen permission, then
 * buildNotification assembles the banner from contentIntent, declineIntent and answerIntent, all
 * built on launchIntent. The notification id and the per-call request codes come from
 * key.hashCode(), so cancel with the same key removes what display posted. launchApp serves the
 * answer path in the receiver. Failures are logged and turned into false or no-ops instead of
 * being thrown.
 */
package com.elvinia.callnotification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log

/**
 * 在 API ≥ 31 上弹出系统来电横幅通知，并带全屏通知（full-screen intent）入口。
 *
 * 更低版本或无全屏通知权限时 [display] 返回 false，由调用方决定是否回退到普通通知。
 *
 * 取消使用与弹出相同的 `key.hashCode()` id。
 */
object CallStyleNotifier {

  private const val TAG = "CallNotification"

  /** 来电通知所用的通知渠道 id。 */
  const val CHANNEL_ID = "call_v2"

  /**
   * Used both as the answer intent's identifier and as the EXTRA_CALL_ACTION value, so the opened
   * activity can tell an answer tap from a plain content tap.
   */
  const val ACTION_VALUE_ACCEPT = "accept"
  const val EXTRA_CALL_ACTION = "com.elvinia.callnotification.CALL_ACTION"

  /** 通知强调色。 */
  private const val COLOR_ACCENT = 0xFF6366F1.toInt()

  /**
   * Same threshold as the first guard in display: true from API 31.
   */
  fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

  /**
   * 是否可用全屏通知（USE_FULL_SCREEN_INTENT）。Android 14 以下恒 true；查询失败时也按可用处理。
   */
  fun canUseFullScreenIntent(ctx: Context): Boolean {
    // The permission query exists only from API 34, so on older versions full-screen intents count
    // as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    return try {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.canUseFullScreenIntent()
    } catch (e: Exception) {
      Log.w(TAG, "查询全屏通知权限失败，按可用处理：${e.message}")
      // Defaulting to true lets display still try to post; if posting then throws, its own catch
      // returns false.
      true
    }
  }

  /** 来电通知 id：key.hashCode()。 */
  fun notificationIdFor(key: String): Int = key.hashCode()

  /**
   * 弹出来电横幅通知。
   *
   * @param key       来电唯一键，用于计算通知 id。
   * @param title     通知标题。
   * @param body      通知正文。
   * @param isVideo   是否视频通话，仅用于日志。
   * @return true=系统通知已发出；false=未发出（低版本 / 无全屏通知权限 / 异常），由调用方回退到普通通知。
   */
  fun display(
    ctx: Context,
    key: String,
    title: String,
    body: String,
    isVideo: Boolean,
  ): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      Log.i(TAG, "系统版本 ${Build.VERSION.SDK_INT} < 31，交给 JS 侧显示来电通知")
      return false
    }
    // 未获全屏通知权限时不弹，交由调用方回退普通通知。
    if (!canUseFullScreenIntent(ctx)) {
      Log.w(TAG, "未获全屏通知权限，回退为普通来电通知；开启路径:设置 → 应用 → Myzio → 特殊权限 → 全屏通知")
      return false
    }
    // Any exception here, including the IllegalArgumentException thrown when there is no launch
    // intent, becomes false so the caller can fall back.
    return try {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val notification = buildNotification(ctx, key, title, body)
      // Posting again with the same key reuses the hash id and replaces the earlier banner instead
      // of adding a second one.
      nm.notify(notificationIdFor(key), notification)
      Log.i(TAG, "CallStyle 横幅已弹 key=${key.take(12)}… isVideo=$isVideo")
      true
    } catch (e: Exception) {
      Log.e(TAG, "CallStyle 横幅弹出失败，将回退到普通通知：${e.message}", e)
      false
    }
  }

  /**
   * 撤回来电横幅（按 id）。
   */
  fun cancel(ctx: Context, key: String) {
    try {
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Uses the same hash id as display; it only matches a banner posted with exactly the same
      // key string.
      nm.cancel(notificationIdFor(key))
    } catch (e: Exception) {
      Log.w(TAG, "撤回来电横幅失败 key=${key.take(12)}…：${e.message}")
    }
  }

  /**
   * 接听用：通过 launch intent 把自身 app 拉到前台。
   */
  fun launchApp(ctx: Context) {
    try {
      val intent = launchIntent(ctx)
      // The package manager returns null when the package has no launchable activity; in that case
      // the app is not brought forward and only a warning is logged.
      if (intent == null) {
        Log.w(TAG, "取不到 launch intent，无法把 app 拉到前台")
        return
      }
      ctx.startActivity(intent)
    } catch (e: Exception) {
      Log.e(TAG, "拉起 app 失败：${e.message}", e)
    }
  }

  private fun buildNotification(
    ctx: Context,
    key: String,
    title: String,
    body: String,
  ): Notification {
    // Resolving the content intent first confirms that a launch intent exists, which answerIntent
    // relies on with its !!.
    val launchPendingIntent = contentIntent(ctx)
      ?: throw IllegalArgumentException("取不到 launch intent，无法创建来电通知入口")

    val builder = Notification.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_call_incoming)
      .setContentTitle(title)
      .setContentText(body)

    // 用 app 图标作为大图标（取不到时不设置）。
    val icon = appIcon(ctx)
    // When there is no icon, the large icon stays unset and the Person below gets a null icon.
    icon?.let(builder::setLargeIcon)

    // 来电样式：来电方以标题命名、以 app 图标为头像；拒绝走 CallActionReceiver，接听把 app 拉到前台。
    val caller = Person.Builder().setName(title).setIcon(icon).build()
    // Decline and answer are built with the same request code, the notification id; they stay
    // apart because one is a broadcast and the other an activity intent with its own identifier.
    builder.setStyle(Notification.CallStyle.forIncomingCall(caller, declineIntent(ctx, key), answerIntent(ctx, key)))

    // Ongoing keeps the banner in place until cancel runs; one launch PendingIntent serves both
    // the tap and the high-priority full-screen entry.
    return builder
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .setColor(COLOR_ACCENT)
      .setContentIntent(launchPendingIntent)
      .setFullScreenIntent(launchPendingIntent, true)
      .build()
  }

  /** 拿本 app 图标作头像占位。取不到返回 null，主流程不阻断。 */
  private fun appIcon(ctx: Context): Icon? = try {
    val iconRes = ctx.applicationInfo.icon
    // A resource id of 0 means the app declares no icon, so null is returned instead of creating
    // an invalid resource Icon.
    if (iconRes != 0) Icon.createWithResource(ctx, iconRes) else null
  } catch (e: Exception) {
    Log.w(TAG, "取应用图标失败，来电横幅将不带头像：${e.message}")
    null
  }

  private fun launchIntent(ctx: Context): Intent? =
    ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.apply {
      // NEW_TASK is needed to start the activity from a receiver or application context;
      // SINGLE_TOP reuses an existing top instance instead of stacking a second one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }

  /** 拒绝：广播给 CallActionReceiver，带来电 key。 */
  private fun declineIntent(ctx: Context, key: String): PendingIntent =
    PendingIntent.getBroadcast(
      ctx,
      notificationIdFor(key),
      Intent(ctx, CallActionReceiver::class.java)
        .setAction(CallActionReceiver.ACTION_REJECT)
        .putExtra(CallActionReceiver.EXTRA_KEY, key),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /**
   * 接听：app 的 launch intent 带上 [EXTRA_CALL_ACTION] 与来电 key，请求码取通知 id。PendingIntent 的比较不计
   * extras 而计 identifier，故 identifier 设为接听，与内容入口（请求码 0）永不相同；key 的 hashCode 为 0（如空 key）
   * 时两者也互不覆盖。launch intent 在 [contentIntent] 处已确认存在。
   */
  private fun answerIntent(ctx: Context, key: String): PendingIntent =
    PendingIntent.getActivity(
      ctx,
      notificationIdFor(key),
      launchIntent(ctx)!!.setIdentifier(ACTION_VALUE_ACCEPT)
        .putExtra(EXTRA_CALL_ACTION, ACTION_VALUE_ACCEPT).putExtra(CallActionReceiver.EXTRA_KEY, key),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

  /** 通知点击 / 全屏入口用的不可变 PendingIntent。 */
  private fun contentIntent(ctx: Context): PendingIntent? =
    launchIntent(ctx)?.let {
      // Request code 0 and no identifier keep this entry apart from the answer PendingIntent, even
      // when a key's hashCode is 0.
      PendingIntent.getActivity(
        ctx,
        0,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }
}
