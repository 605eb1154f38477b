package com.elvinia.dragon

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (the README's start command): Robolectric launches the app from its manifest,
 * MainApplication then MainActivity, the host starts, and then, as the JS side would, this names
 * the modules the host holds and calls AppLockPrivacy's getState.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = launch().get()
    println("started ${activity.javaClass.name}, component \"${activity.reactActivityDelegate.mainComponentName}\"")
    println("modules: ${host.moduleNames.joinToString()}")
    println("AppLockPrivacy.getState() -> ${js("AppLockPrivacy", "getState")}")
  }
}
