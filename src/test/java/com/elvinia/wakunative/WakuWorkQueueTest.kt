/*
 * Tests WakuWorkQueue on a single-thread executor. submit hands each result or failure to its
 * callback as a Result. cancelPending fails queued work that has not started. Work submitted with
 * an extra label waits for earlier work without blocking the submitter, and close makes later
 * submits throw.
 */
package com.elvinia.wakunative

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WakuWorkQueueTest {
  private val results = LinkedBlockingQueue<Result<String>>()
  private val queue = WakuWorkQueue(Executors.newSingleThreadExecutor())

  /**
   * Waits up to five seconds for the next result; a timeout gives null, and the !! then fails the
   * test.
   */
  private fun next() = results.poll(5, TimeUnit.SECONDS)!!

  @Test
  fun cancelPendingSupersedesQueuedWork() {
    val running = CountDownLatch(1)
    val release = CountDownLatch(1)
    queue.submit(1, { running.countDown(); release.await(); "first" }) { results += it }
    queue.submit(1, { "second" }) { results += it }

    running.await()
    // The first item is already running and blocked, so only the second, queued item is cancelled.
    queue.cancelPending()
    release.countDown()

    assertEquals("first", next().getOrThrow())
    // The cancelled item's callback still fires, carrying a failure instead of a value.
    assertEquals("waku: operation superseded by node shutdown", next().exceptionOrNull()!!.message)
  }

  @Test
  fun aBarrierKeyQueuesBehindEarlierWorkWithoutHoldingTheCaller() {
    val caller = Thread.currentThread().name
    val release = CountDownLatch(1)
    val ran = java.util.Collections.synchronizedList(mutableListOf<String>())
    queue.submit(1, { release.await(2, TimeUnit.SECONDS); ran += "first"; "first" }) { results += it }
    queue.submit(1, { ran += "filter-a"; Thread.currentThread().name }, "filter-a") { results += it }
    // submit has returned and neither item has run, so the caller was not held while the first
    // item blocks.
    assertEquals(emptyList<String>(), ran)

    release.countDown()
    assertEquals("first", next().getOrThrow())
    // The labelled work ran on the executor's thread, not on the caller's.
    assertTrue(next().getOrThrow() != caller)
  }

  @Test
  fun aClosedQueueRefusesWork() {
    queue.close()
    assertThrows(IllegalStateException::class.java) { queue.submit(1, { "late" }) { results += it } }
  }
}
