package com.elvinia.callnotification

import android.util.Log

/**
 * 原生 → JS 的来电操作桥。
 *
 * [CallActionReceiver] 在用户点"接听/拒绝"后把结果（`accept` / `reject` + 来电 key）经此投递给订阅端。
 *
 * 对"sink 未就绪"做小型待发队列：订阅前到达的事件暂存，订阅瞬间按序补发；
 * 队列满时丢弃最早的一条。
 *
 * 进程内 object 单例。
 */
object CallActionBus {

  private const val TAG = "CallNotification"

  /** sink 未就绪时暂存的最大事件数。 */
  private const val MAX_PENDING = 8

  /** sink 未就绪时的待发队列（FIFO）。 */
  private val pending = ArrayDeque<Pair<String, String>>()

  /** 订阅端：收到 `(action, key)`。 */
  private var sink: ((String, String) -> Unit)? = null

  /**
   * 注册 / 注销订阅端。注册时按序补发待发事件，注销（`null`）时清回未就绪态。
   */
  @Synchronized
  fun setSink(callback: ((String, String) -> Unit)?) {
    // Replay runs while holding the object lock, so a concurrent emit waits until the backlog is
    // delivered and cannot overtake it.
    sink = callback
    callback ?: return
    while (pending.isNotEmpty()) {
      val event = pending.removeFirst()
      dispatch(callback, event.first, event.second)
    }
  }

  /**
   * 原生侧（[CallActionReceiver]）投递一次来电操作。[action] 为 `accept` / `reject`，
   * [key] 为来电唯一 key。
   */
  @Synchronized
  fun emit(action: String, key: String) {
    val target = sink
    if (target == null) {
      // With MAX_PENDING = 8, a ninth event before subscription evicts the oldest, so only the
      // latest eight are replayed.
      if (pending.size >= MAX_PENDING) pending.removeFirst()
      pending.addLast(action to key)
      Log.i(TAG, "JS 尚未订阅，先缓存来电操作 action=$action（待补发 ${pending.size} 条）")
      return
    }
    dispatch(target, action, key)
  }

  /**
   * 把一条来电操作投递给订阅端。订阅端抛出的异常在这里吞掉并记入日志，不回流调用方。
   */
  private fun dispatch(target: (String, String) -> Unit, action: String, key: String) {
    // A throwing subscriber is caught here so one bad event cannot abort the replay loop in
    // setSink and strand the rest in the queue.
    try {
      target(action, key)
    } catch (e: Exception) {
      Log.e(TAG, "投递来电操作到 JS 失败 action=$action：${e.message}", e)
    }
  }
}
