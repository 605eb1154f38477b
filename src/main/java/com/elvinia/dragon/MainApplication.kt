/*
 * Application entry point that builds the shared ReactHost lazily and boots React Native and the
 * Expo lifecycle hooks in onCreate. The host is created on the first read of reactHost, which the
 * activity and both messaging classes reach through ReactApplication.
 */
package com.elvinia.dragon

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication: Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The string is uppercased and looked up in ReleaseLevel, so "stable" becomes STABLE; an
    // unknown name throws IllegalArgumentException and falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      "stable".uppercase(Locale.ROOT).let(ReleaseLevel::valueOf)
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // releaseLevel is set before loadReactNative, so the value is already in place when React
    // Native loads.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
