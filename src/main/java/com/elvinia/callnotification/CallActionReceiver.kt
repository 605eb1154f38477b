package com.elvinia.callnotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 来电通知两个 action 按钮（接听 / 拒绝）的原生点击处理。
 *
 * - **拒绝**：原生侧直接 `cancel(key)` 撤回来电横幅，再把"reject + key"经 [CallActionBus] 交给 JS 侧。
 * - **接听**：把 app 拉到前台（[CallStyleNotifier.launchApp]），再把"accept + key"经 [CallActionBus] 交给 JS 侧。
 *
 * 来电 key 通过 intent 的 extra 携带过来，缺失时按空串处理。
 */
class CallActionReceiver : BroadcastReceiver() {

  override fun onReceive(ctx: Context, intent: Intent) {
    // A missing extra still reaches cancel and emit, as an empty key.
    val key = intent.getStringExtra(EXTRA_KEY).orEmpty()
    when (intent.action) {
      ACTION_REJECT -> {
        // Only the first 12 characters of the key go into the log.
        Log.i(TAG, "用户点了拒绝 key=${key.take(12)}…")
        // 拒绝：原生当场撤回来电横幅，再把结果交给 JS 侧。
        CallStyleNotifier.cancel(ctx, key)
        CallActionBus.emit(JS_REJECT, key)
      }
      ACTION_ACCEPT -> {
        Log.i(TAG, "用户点了接听 key=${key.take(12)}…")
        // 接听：把 app 拉到前台，再把结果交给 JS 侧。
        CallStyleNotifier.launchApp(ctx)
        CallActionBus.emit(JS_ACCEPT, key)
      }
      else -> Log.w(TAG, "收到未知的来电通知操作：${intent.action}")
    }
  }

  companion object {
    private const val TAG = "CallNotification"

    /** 来电通知按钮对应的 action。 */
    const val ACTION_ACCEPT = "com.elvinia.callnotification.ACCEPT"
    const val ACTION_REJECT = "com.elvinia.callnotification.REJECT"

    /** 携带来电唯一 key 的 extra。 */
    const val EXTRA_KEY = "key"

    /** 投给 JS 侧的来电操作标识：接听 / 拒绝。 */
    private const val JS_ACCEPT = "accept"
    private const val JS_REJECT = "reject"
  }
}
