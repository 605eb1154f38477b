// Stand-in for React Native's ReactPackage: what a package hands the host.
package com.facebook.react

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.SimpleViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<ReactContextBaseJavaModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<SimpleViewManager<*>>
}
