/*
 * Launches MainActivity under Robolectric and checks that React Native's new architecture comes up
 * with an active instance, the main component and the expected module names. It also checks that
 * back finishes the activity.
 */
package com.elvinia.dragon

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startRunsMainWithTheHostAndItsNineModules() {
    // The level was set before React Native loaded, or load() would have thrown.
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)

    // launch() builds MainActivity and runs it through setup.
    val activity = launch().get()

    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertTrue(host.currentReactContext!!.hasActiveReactInstance())
    // moduleNames is compared as an ordered list of twelve names, so any module that is added,
    // removed or reordered changes this result.
    assertEquals(
      listOf(
        "AppLockPrivacy", "AppLog", "CallAudioRoute", "CallForeground", "CallNotification",
        "MediaAlbumOrder", "MlkitTranslate", "PasswordDisplay", "WakuNative",
        "ZalvaDor", "RTCVideoView", "RTCTextureView",
      ),
      host.moduleNames,
    )
  }

  @Test
  fun backAtSdk35TakesTheDefaultPathAndFinishes() {
    val activity = launch().get()

    // onBackPressed is deprecated at this SDK but is still called to reach the default back path.
    @Suppress("DEPRECATION")
    activity.onBackPressed()

    assertTrue(activity.isFinishing)
  }
}
