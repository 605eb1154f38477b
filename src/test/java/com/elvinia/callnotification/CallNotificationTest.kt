/*
 * Tests CallNotification. It shows call-style notifications keyed by a string whose hashCode is
 * the notification id, and it cancels them. It refuses to show them when full-screen intents are
 * not allowed. It also passes decline and answer actions to JS listeners through CallActionBus.
 * FullScreenIntentShadow supplies the system's permission answer from a static flag.
 */
package com.elvinia.callnotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.elvinia.dragon.host
import com.elvinia.dragon.js
import com.elvinia.dragon.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNotificationManager

/** The system's answer on the full-screen intent permission, which Robolectric does not model. */
@Implements(NotificationManager::class)
class FullScreenIntentShadow : ShadowNotificationManager() {
  @Implementation
  protected fun canUseFullScreenIntent() = allowed

  companion object {
    /**
     * The flag is static and so outlives a test; setUp resets it to true before each test.
     */
    var allowed = true
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenIntentShadow::class])
class CallNotificationTest {
  private val nm get() =
    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val actions = mutableListOf<Map<String, Any?>>()
  /**
   * A single lambda is kept in a field so that removeListener gets the same instance that
   * addListener was given.
   */
  private val listener: (Map<String, Any?>) -> Unit = { actions += it }

  @Before
  fun setUp() {
    FullScreenIntentShadow.allowed = true
    // The channel is the JS side's.
    nm.createNotificationChannel(NotificationChannel("call_v2", "Calls", NotificationManager.IMPORTANCE_HIGH))
    host.start()
  }

  private fun display(key: String) = js("CallNotification", "display", "Alice", "Incoming call", key, true)

  @Suppress("DEPRECATION")
  private fun Notification.intent(name: String) = extras.getParcelable<PendingIntent>(name)!!

  @Test
  fun displayAndCancelByKey() {
    assertEquals(true, display("call-1"))
    assertEquals(true, display("call-2"))
    // The lookup uses the key's String.hashCode() as the notification id.
    val shown = shadowOf(nm).getNotification("call-1".hashCode())
    assertEquals("Alice", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Incoming call", shown.extras.getString(Notification.EXTRA_TEXT))

    js("CallNotification", "cancel", "call-1")

    assertNull(shadowOf(nm).getNotification("call-1".hashCode()))
    // Only call-2 is left after the cancel.
    assertEquals(1, shadowOf(nm).size())
    // The empty key's id is 0, the tap's request code; the tap still carries no answer.
    display("")
    assertNull(shadowOf(shadowOf(nm).getNotification(0).contentIntent).savedIntent.getStringExtra(CallStyleNotifier.EXTRA_CALL_ACTION))

    // With the permission refused, display resolves to false rather than rejecting.
    FullScreenIntentShadow.allowed = false
    assertEquals(false, display("call-3"))
  }

  @Test
  fun declineAndAnswerReachJs() {
    // The activity must be running: the answer intent is delivered to it as a new intent further
    // down.
    val controller = launch()
    host.addListener("CallNotification", "onCallAction", listener)
    display("call-1")
    val notification = shadowOf(nm).getNotification("call-1".hashCode())

    // Sending the decline intent takes effect only once the main looper idles; JS then gets one
    // reject for call-1, and no notification is left.
    notification.intent(Notification.EXTRA_DECLINE_INTENT).send()
    ShadowLooper.idleMainLooper()
    assertEquals(listOf(mapOf("action" to "reject", "id" to "call-1")), actions)
    assertEquals(0, shadowOf(nm).size())

    // The answer PendingIntent's saved intent goes to the activity through newIntent, and the
    // accept is checked after a pause and resume.
    controller.newIntent(shadowOf(notification.intent(Notification.EXTRA_ANSWER_INTENT)).savedIntent)
    controller.pause().resume()
    assertEquals(mapOf("action" to "accept", "id" to "call-1"), actions.last())
    assertEquals(2, actions.size)
  }

  @Test
  fun eventsWaitForTheFirstListenerAndTheNinthDropsTheOldest() {
    // Adding and then removing the listener leaves none, so the nine events below have to wait.
    host.addListener("CallNotification", "onCallAction", listener)
    host.removeListener("CallNotification", "onCallAction", listener)
    actions.clear()
    // Nothing is listening, and only eight events are kept: call-1 is dropped, and the first new
    // listener gets call-2 through call-9 in order.
    for (i in 1..9) CallActionBus.emit("reject", "call-$i")

    host.addListener("CallNotification", "onCallAction", listener)

    assertEquals((2..9).map { "call-$it" }, actions.map { it["id"] })
  }
}
