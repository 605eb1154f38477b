package com.elvinia.wakunative

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import garnofen.Garnofen
import garnofen.SignalHandler
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Expo module bridge for the `Garnofen` Go bindings. Every function below
 * delegates to one entry in `Garnofen`; Kotlin only threads arguments
 * through and forwards the JSON response back across the JS boundary.
 */
class WakuNativeModule : Module() {
  /**
   * Zero means no node. Only `newNode` and `stopAllNodes` write it, and both run on the serial
   * `callScope` thread.
   */
  private var nodeId: Long = 0

  /**
   * Every nodeId `newNode` handed out and not yet stopped. `newNode` stops
   * every node already live before creating a new one (see `stopAllNodes`),
   * which is the same sweep `stop` does. Guarded by
   * `synchronized(liveNodeIds)`.
   */
  private val liveNodeIds = linkedSetOf<Long>()

  /**
   * Serial queue for `connect`, which can block on the network; keeps those
   * dials off `callScope`.
   */
  private val dials = WakuWorkQueue(
    Executors.newSingleThreadExecutor { r ->
      Thread(r, "wakunative-dials")
    }
  )

  /**
   * A second, independent serial queue for `filterSubscribe`/
   * `filterUnsubscribe`, so slow filter handshakes don't hold up `connect`
   * calls queued on `dials`.
   */
  private val filters = WakuWorkQueue(
    Executors.newSingleThreadExecutor { r ->
      Thread(r, "wakunative-filters")
    }
  )

  /** Serial scope every JS-facing function runs on. */
  private val callScope = CoroutineScope(
    Executors.newSingleThreadExecutor { r ->
      Thread(r, "wakunative-calls")
    }.asCoroutineDispatcher() + SupervisorJob()
  )

  /**
   * Stops every live node handed out by `newNode`, not just the current
   * `nodeId`. Cancels pending work on both queues and waits for them to go
   * idle first. A single stop failing mid-loop still sweeps the rest; the
   * last successful stop response is returned.
   */
  private fun stopAllNodes(): String {
    // Queued work is dropped before waiting, so the waits cover only calls already running, not a
    // backlog aimed at nodes about to stop.
    dials.cancelPending()
    filters.cancelPending()
    dials.waitUntilIdle()
    filters.waitUntilIdle()
    var lastResponse = ""
    synchronized(liveNodeIds) {
      // Iterates a snapshot. With no live nodes the loop is skipped and `lastResponse` keeps its
      // initial value.
      for (id in liveNodeIds.toList()) {
        @Suppress("TooGenericExceptionCaught")
        try {
          lastResponse = Garnofen.stop(id)
        } catch (_: Throwable) {
          // A failed stop for one node shouldn't block the rest.
        }
      }
      // Cleared even for ids whose stop threw, so those ids are never stopped again.
      liveNodeIds.clear()
    }
    nodeId = 0
    return lastResponse
  }

  override fun definition() = ModuleDefinition {
    Name("WakuNative")

    Events("onWakuMessage")

    OnDestroy {
      // Launched on `callScope`, so live nodes stop and the queues close only after JS calls already
      // queued there have run; `callScope`'s own thread ends last.
      callScope.launch {
        stopAllNodes()
        dials.close()
        filters.close()
        (coroutineContext[CoroutineDispatcher] as ExecutorCoroutineDispatcher).close()
      }
    }

    // `runOnQueue(callScope)` serializes these call entry points onto one
    // shared serial executor, separate from the `dials`/`filters` queues.
    AsyncFunction("newNode") { configJSON: String ->
      // Only one node is kept live; stop any earlier ones first.
      stopAllNodes()
      val response = Garnofen.newNode(0L, configJSON)
      @Suppress("TooGenericExceptionCaught")
      try {
        // A response such as {"result": 7} sets `nodeId` to 7. A missing or non-numeric "result"
        // throws and is swallowed below.
        nodeId = JSONObject(response).getLong("result")
        synchronized(liveNodeIds) { liveNodeIds.add(nodeId) }
      } catch (_: Throwable) {
        // `nodeId` stays 0 (reset by `stopAllNodes`); the raw response is still returned.
      }
      response
    }.runOnQueue(callScope)

    AsyncFunction("start") {
      // Registered before `start` so signals raised during startup already have a receiver.
      Garnofen.setMobileSignalHandler(nodeId, object : SignalHandler {
        override fun handleSignal(signalJSON: String) {
          sendEvent("onWakuMessage", mapOf("json" to signalJSON))
        }
      })
      Garnofen.start(nodeId)
    }.runOnQueue(callScope)

    AsyncFunction("stop") {
      stopAllNodes()
    }.runOnQueue(callScope)

    // `nodeId` is read at submit time on `callScope`, not when the dial runs.
    AsyncFunction("connect") { multiAddr: String, timeoutMs: Int, promise: Promise ->
      dials.submit(
        nodeId,
        { Garnofen.connect(it, multiAddr, timeoutMs.toLong()) }
      ) { result ->
        result
          .onSuccess { promise.resolve(it) }
          .onFailure { promise.reject("ERR_WAKU_DIAL", it.message, it) }
      }
    }.runOnQueue(callScope)

    AsyncFunction("peerId") {
      Garnofen.peerID(nodeId)
    }.runOnQueue(callScope)

    // Runs on `filters`, keyed by filterJSON so work for the same filter
    // stays ordered.
    AsyncFunction("filterSubscribe") { filterJSON: String, peerID: String, timeoutMs: Int, promise: Promise ->
      filters.submit(
        nodeId,
        { Garnofen.filterSubscribe(it, filterJSON, peerID, timeoutMs.toLong()) },
        filterJSON
      ) { result ->
        result
          .onSuccess { promise.resolve(it) }
          .onFailure { promise.reject("ERR_WAKU_FILTER", it.message, it) }
      }
    }.runOnQueue(callScope)

    // Releases the filter's barrier entry, then queues the unsubscribe on
    // `filters` without a barrier key.
    AsyncFunction("filterUnsubscribe") { filterJSON: String, peerID: String, timeoutMs: Int, promise: Promise ->
      filters.forgetBarrier(filterJSON)
      filters.submit(
        nodeId,
        { Garnofen.filterUnsubscribe(it, filterJSON, peerID, timeoutMs.toLong()) }
      ) { result ->
        result
          .onSuccess { promise.resolve(it) }
          .onFailure { promise.reject("ERR_WAKU_FILTER", it.message, it) }
      }
    }.runOnQueue(callScope)

    // Unlike `connect` and the filter calls, this runs directly on `callScope`, so later JS calls
    // wait until it returns.
    AsyncFunction("lightpushPublish") { pubsubTopic: String, peerID: String, messageJSON: String, timeoutMs: Int ->
      Garnofen.lightpushPublish(nodeId, pubsubTopic, messageJSON, peerID, timeoutMs.toLong())
    }.runOnQueue(callScope)
  }
}
