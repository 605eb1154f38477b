/*
 * Follows a Firebase Cloud Messaging push while no React instance is active until it reaches the
 * JS headless task. A receive broadcast starts DeferredMessagingHeadlessService only when the
 * process is in the background and the message has an id, and a wake lock is then held. The
 * service brings up the host if needed and runs the messaging task with the message's fields.
 * received collects the maps the task is given.
 */
package com.elvinia.dragon

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingHeadlessService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class DeferredMessagingTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val received = mutableListOf<Map<String, Any?>>()

  /**
   * A raw push bundle as the receiver gets it; a null messageId leaves out the google.message_id
   * key altogether.
   */
  private fun push(messageId: String? = "m-1") = Bundle().apply {
    putString("message_type", "gcm")
    messageId?.let { putString("google.message_id", it) }
    putString("from", "sender")
    putString("body", "hello")
  }

  /**
   * The shadow ActivityManager then lists only this process, at the given importance.
   */
  private fun setImportance(importance: Int) {
    val process = RunningAppProcessInfo(app.packageName, Process.myPid(), null).also { it.importance = importance }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
  }

  private fun broadcast(extras: Bundle) {
    // The intent is limited to the app's package, and the looper is idled so the receiver has run
    // before the caller asserts.
    app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).putExtras(extras))
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun aPushTheLibraryDropsStartsTheServiceInTheBackgroundOnly() {
    host.start()
    // Started and then destroyed, so there is no active instance when the pushes arrive.
    host.destroy()
    setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    broadcast(push())
    assertNull(shadowOf(app).nextStartedService)

    setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)
    // Even in the background, a push without a message id starts nothing.
    broadcast(push(messageId = null))
    assertNull(shadowOf(app).nextStartedService)

    broadcast(push())
    val started = shadowOf(app).nextStartedService
    assertEquals(DeferredMessagingHeadlessService::class.java.name, started.component!!.className)
    @Suppress("DEPRECATION")
    assertEquals("m-1", started.getParcelableExtra<RemoteMessage>("message")!!.messageId)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Three broadcasts produced exactly one service start.
    assertNull(shadowOf(app).nextStartedService)
  }

  /**
   * startCommand(0, 7) gives start id 7, which the no-message case below expects back from
   * stopSelf.
   */
  private fun runService(intent: Intent) =
    Robolectric.buildService(DeferredMessagingHeadlessService::class.java, intent).create().startCommand(0, 7)

  private fun messageIntent() =
    Intent(app, DeferredMessagingHeadlessService::class.java).putExtra("message", RemoteMessage(push()))

  @Test
  fun theServiceStartsTheHostAndRunsTheTaskOnce() {
    // There is no host.start() here: the service brings up the instance itself, as the next
    // assertion shows.
    host.registerHeadlessTask(ReactNativeFirebaseMessagingHeadlessService.TASK_KEY) { received += it }

    val service = runService(messageIntent())

    assertTrue(host.currentReactContext!!.hasActiveReactInstance())
    assertEquals(listOf("m-1"), received.map { it["messageId"] })
    // Of the bundle's keys, only body ends up in data; message_type, from and google.message_id do
    // not.
    assertEquals(mapOf("body" to "hello"), received[0]["data"])
    host.destroy()
    host.start()
    // Restarting the host does not run the task again.
    assertEquals(1, received.size)
    service.destroy()
  }

  @Test
  fun anActiveInstanceRunsTheTaskAtOnceAndNoMessageStops() {
    host.start()
    host.registerHeadlessTask(ReactNativeFirebaseMessagingHeadlessService.TASK_KEY) { received += it }
    runService(messageIntent()).destroy()
    assertEquals(1, received.size)

    // An intent with no message makes the service stop itself with its own start id, and no task
    // runs.
    val service = runService(Intent(app, DeferredMessagingHeadlessService::class.java)).get()
    assertEquals(7, shadowOf(service).stopSelfId)
    assertEquals(1, received.size)
  }
}
