// Stand-in for React Native's ReactHost: the React instance's owner. Expo's factory builds the
// one the app runs (expo.modules.ExpoReactHost).
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactHost {
  val currentReactContext: ReactContext?

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)

  fun start()
}

/** Stand-in for React Native's ReactInstanceEventListener. */
interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}
