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

  private fun next() = results.poll(5, TimeUnit.SECONDS)!!

  @Test
  fun cancelPendingSupersedesQueuedWork() {
    val release = CountDownLatch(1)
    queue.submit(1, { release.await(); "first" }) { results += it }
    queue.submit(1, { "second" }) { results += it }

    queue.cancelPending()
    release.countDown()

    assertEquals("first", next().getOrThrow())
    assertEquals("waku: operation superseded by node shutdown", next().exceptionOrNull()!!.message)
  }

  @Test
  fun aBarrierKeyRunsOnTheCallerAfterQueuedWorkAndOtherKeysQueue() {
    val caller = Thread.currentThread().name
    queue.submit(1, { Thread.sleep(50); "queued" }) { results += it }
    queue.submit(1, { Thread.currentThread().name }, "filter-a") { results += it }
    assertEquals("queued", next().getOrThrow())
    assertEquals(caller, next().getOrThrow())

    queue.submit(1, { Thread.currentThread().name }, "filter-b") { results += it }
    assertTrue(next().getOrThrow() != caller)

    queue.forgetBarrier("filter-a")
    queue.submit(1, { Thread.currentThread().name }, "filter-b") { results += it }
    assertEquals(caller, next().getOrThrow())
  }

  @Test
  fun aClosedQueueRefusesWork() {
    queue.close()
    assertThrows(IllegalStateException::class.java) { queue.submit(1, { "late" }) { results += it } }
  }
}
