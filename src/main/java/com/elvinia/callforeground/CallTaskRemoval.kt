/*
 * Passes the foreground service's task-removed event to a single JS-side callback, and logs when
 * no callback is registered.
 */
package com.elvinia.callforeground

import android.util.Log

/**
 * 把前台服务的 onTaskRemoved 事件送给 JS 的单向通道(服务→JS)。
 *
 * 用单一 [listener] 回调(而非队列):无人监听时只记日志,服务靠宽限超时自停兜底。
 */
object CallTaskRemoval {
    private const val TAG = "CallForeground"

    // 服务线程读取,JS 侧订阅/取消订阅时写入。
    @Volatile
    var listener: (() -> Unit)? = null

    /** 由 [CallForegroundService.onTaskRemoved] 调用。已有监听者则送达。 */
    fun notifyTaskRemoved() {
        // listener is read once, so the null check and the call see the same value even if JS
        // unsubscribes in between.
        val cb = listener
        if (cb == null) {
            Log.w(
                TAG,
                "任务被移除,但 JS 尚未订阅 onTaskRemoved —— 本次挂断只能靠兜底",
            )
            return
        }
        try {
            // Catching the error lets onTaskRemoved continue and schedule its fallback stop.
            cb()
        } catch (e: Exception) {
            Log.e(TAG, "分发 onTaskRemoved 失败:${e.message}", e)
        }
    }
}
