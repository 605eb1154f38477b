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
    val running = CountDownLatch(1)
    val release = CountDownLatch(1)
    queue.submit(1, { running.countDown(); release.await(); "first" }) { results += it }
    queue.submit(1, { "second" }) { results += it }

    running.await()
    queue.cancelPending()
    release.countDown()

    assertEquals("first", next().getOrThrow())
    assertEquals("waku: operation superseded by node shutdown", next().exceptionOrNull()!!.message)
  }

  @Test
  fun aBarrierKeyRunsOnTheCallerAfterQueuedWorkAndOtherKeysQueue() {
    val caller = Thread.currentThread().name
    val ran = java.util.Collections.synchronizedList(mutableListOf<String>())
    val dial = { _: Long -> Thread.currentThread().name.also { ran += it } }
    queue.submit(1, { Thread.sleep(50); dial(1) }) { results += it }
    queue.submit(1, dial, "filter-a") { results += it }
    assertTrue(ran.size == 2 && ran[1] == caller && ran[0] != caller)

    queue.submit(1, dial, "filter-b") { results += it }
    queue.waitUntilIdle()
    assertTrue(ran.last() != caller)

    queue.forgetBarrier("filter-a")
    queue.submit(1, dial, "filter-b") { results += it }
    assertEquals(caller, ran.last())
  }

  @Test
  fun aClosedQueueRefusesWork() {
    queue.close()
    assertThrows(IllegalStateException::class.java) { queue.submit(1, { "late" }) { results += it } }
  }
}
