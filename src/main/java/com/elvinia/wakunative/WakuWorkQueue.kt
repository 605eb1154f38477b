/*
 * Runs dial calls one at a time on a single worker thread and counts in-flight work so callers can
 * block until it drains. Each request captures a generation number at submit and rechecks it
 * before dialing, so cancelPending makes queued requests that have not started fail instead of
 * dialing. close cancels, waits for pending work, marks the queue closed, then shuts the worker
 * down.
 */
package com.elvinia.wakunative

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Dedicated Waku request lane. */
internal class WakuWorkQueue(
  private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "wakunative-work")
  },
) : AutoCloseable {
  private val guard = Object()
  // Raised on submit and lowered once per request, whether it runs or fails to enqueue;
  // waitUntilIdle blocks until it reaches zero.
  private var pending = 0
  private var generation = 0L
  private var closed = false
  private var receiveBarrierKey: String? = null

  fun submit(
    nodeId: Long,
    dial: (Long) -> String,
    barrierKey: String? = null,
    completion: (Result<String>) -> Unit,
  ) {
    check(!synchronized(guard) { closed }) { "waku: work queue closed" }

    if (barrierKey != null) {
      val active = receiveBarrierKey
      // With no barrier active, or the same key, this key becomes the barrier. Its dial is queued
      // like any other, so the serial worker runs it after the work queued before it, and the
      // caller's thread never waits.
      if (active == null || active == barrierKey) {
        receiveBarrierKey = barrierKey
      }
    }

    val requestGeneration = synchronized(guard) {
      check(!closed) { "waku: dial queue closed" }
      pending++
      generation
    }

    try {
      worker.execute {
        val result = runCatching {
          // Fails with the superseded error if cancelPending ran after this request was submitted;
          // completion still receives that failure.
          check(synchronized(guard) { requestGeneration == generation }) {
            "waku: operation superseded by node shutdown"
          }
          dial(nodeId)
        }
        synchronized(guard) {
          pending--
          guard.notifyAll()
        }
        completion(result)
      }
    } catch (exception: Exception) {
      synchronized(guard) {
        pending--
        guard.notifyAll()
      }
      completion(Result.failure(exception))
    }
  }

  fun cancelPending() {
    synchronized(guard) { generation += 1 }
    receiveBarrierKey = null
  }

  fun forgetBarrier(key: String) {
    if (receiveBarrierKey == key) receiveBarrierKey = null
  }

  fun waitUntilIdle() {
    synchronized(guard) {
      while (pending != 0) {
        @Suppress("BlockingMethodInNonBlockingContext")
        guard.wait()
      }
    }
  }

  fun cancelAndDrain() {
    cancelPending()
    waitUntilIdle()
  }

  override fun close() {
    cancelAndDrain()
    synchronized(guard) { closed = true }
    worker.shutdown()
  }
}
