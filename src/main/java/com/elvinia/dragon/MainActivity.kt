/*
 * Hosts the React Native "main" component in an Expo-wrapped delegate and relays activity
 * lifecycle callbacks to AppLockPrivacyLifecycle. The splash screen is registered before
 * super.onCreate. On Android 11 and older, a back press sends the task to the background rather
 * than closing the activity.
 */
package com.elvinia.dragon

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import com.elvinia.applockprivacy.AppLockPrivacyLifecycle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate, ahead of the React delegate's own setup.
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means no saved view or fragment state is restored
    // when the activity is recreated.
    super.onCreate(null)
  }

  // The app-lock privacy state follows the activity's lifecycle; each callback runs after super.
  override fun onResume() {
    super.onResume()
    AppLockPrivacyLifecycle.onResume(this)
  }

  override fun onPause() {
    super.onPause()
    AppLockPrivacyLifecycle.onPause(this)
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    AppLockPrivacyLifecycle.onUserLeaveHint(this)
  }

  /**
   * The platform only calls onTopResumedActivityChanged from API 29 on, so older devices never
   * reach this relay.
   */
  override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
    super.onTopResumedActivityChanged(isTopResumedActivity)
    AppLockPrivacyLifecycle.onTopResumedActivityChanged(this, isTopResumedActivity)
  }

  override fun onDestroy() {
    super.onDestroy()
    AppLockPrivacyLifecycle.onDestroy(this)
  }

  override fun getMainComponentName(): String = "main"

  /**
   * An anonymous DefaultReactActivityDelegate is wrapped by Expo's ReactActivityDelegateWrapper;
   * Fabric follows DefaultNewArchitectureEntryPoint.fabricEnabled.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})

  /**
   * On Android 11 (API 30) and below, back moves the task to the background
   * instead of finishing the activity; newer versions use the default back handling.
   */
  @SuppressLint("GestureBackNavigation")
  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) only succeeds when this activity is the task root; if it returns
      // false, the default handling finishes the activity instead.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
