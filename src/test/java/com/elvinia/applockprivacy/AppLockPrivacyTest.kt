/*
 * Robolectric tests drive a launched activity through pause and resume. They check what the
 * AppLockPrivacy module reports: its state and generation events, the cover windows it adds to the
 * activity's window manager, and which mounted views remove that cover.
 */
package com.elvinia.applockprivacy

import com.elvinia.dragon.MainActivity
import com.elvinia.dragon.host
import com.elvinia.dragon.js
import com.elvinia.dragon.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppLockPrivacyTest {
  /**
   * Every view the shadow window manager holds besides the activity's own decor view counts as a
   * cover, so 1 means a cover window is up and 0 means none.
   */
  private fun covers(activity: MainActivity) =
    Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.count { it !== activity.window.decorView }

  private fun state() = js("AppLockPrivacy", "getState") as Map<*, *>

  @Test
  fun lifecycleReachesJsAsStateChanges() {
    val controller = launch()
    val events = mutableListOf<Map<String, Any?>>()
    host.addListener("AppLockPrivacy", "onStateChange") { events += it }

    controller.pause()
    controller.resume().topActivityResumed(true)

    // Pausing reports background as a departure, and resuming with top-resumed reports active as a
    // non-departure.
    assertEquals(listOf("background", "active"), events.map { it["state"] })
    assertEquals(listOf(true, false), events.map { it["departure"] })
    val generations = events.map { it["generation"] as Int }
    // Consecutive transitions differ by exactly one generation, and getState returns the last
    // event unchanged.
    assertEquals(generations[0] + 1, generations[1])
    assertEquals(events.last(), state())
  }

  @Test
  fun anInstanceStartedAgainWhileInTheBackgroundHearsTheNextTransition() {
    val controller = launch()
    val before = mutableListOf<Map<String, Any?>>()
    host.addListener("AppLockPrivacy", "onStateChange") { before += it }
    controller.pause()
    // The instance goes away in the background, and a deferred push starts it again.
    host.destroy()
    host.start()

    controller.resume().topActivityResumed(true)
    val after = mutableListOf<Map<String, Any?>>()
    host.addListener("AppLockPrivacy", "onStateChange") { after += it }
    controller.pause()

    // The first listener belonged to the destroyed instance and hears only the first pause; the
    // second, added after the resume, hears only the second pause.
    assertEquals(listOf("background"), before.map { it["state"] })
    assertEquals(listOf("background"), after.map { it["state"] })
  }

  @Test
  fun configureCoversTheAppWhileNotActive() {
    val controller = launch()
    js("AppLockPrivacy", "configure", true)

    controller.pause()
    assertEquals(1, covers(controller.get()))

    js("AppLockPrivacy", "configure", false)
    assertEquals(0, covers(controller.get()))
  }

  @Test
  fun onlyAMountedViewOfTheCurrentGenerationAcknowledges() {
    val controller = launch()
    val activity = controller.get()
    js("AppLockPrivacy", "configure", true)
    controller.pause()
    controller.resume().topActivityResumed(true)
    val generation = state()["generation"] as Int
    assertEquals(1, covers(activity))

    // Neither a view with the previous generation nor a preview with the current one removes the
    // cover.
    host.mountView("AppLockPrivacy", mapOf("generation" to generation - 1))
    host.mountView("AppLockPrivacy", mapOf("preview" to true, "generation" to generation))
    ShadowLooper.idleMainLooper()
    assertEquals(1, covers(activity))

    // Only a non-preview view carrying the current generation clears it, once the main looper has
    // run the posted work.
    host.mountView("AppLockPrivacy", mapOf("generation" to generation))
    ShadowLooper.idleMainLooper()
    assertEquals(0, covers(activity))
  }

  @Test
  fun previewFocusConfirmsActive() {
    val controller = launch()
    controller.pause()
    controller.resume()
    // A resume without a top-resumed report leaves the state at background.
    assertEquals("background", state()["state"])

    val preview = host.mountView("AppLockPrivacy", mapOf("preview" to true))
    preview.dispatchWindowFocusChanged(true)

    assertEquals("active", state()["state"])
  }
}
