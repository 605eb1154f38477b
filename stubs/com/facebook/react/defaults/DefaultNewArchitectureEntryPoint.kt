// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level must be set
// before load(), which turns the new architecture (Fabric) on.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel

  var fabricEnabled = false
    private set

  fun load() {
    check(::releaseLevel.isInitialized) { "releaseLevel must be set before React Native loads" }
    fabricEnabled = true
  }
}
