// Stand-in for Expo's SplashScreenManager. The splash is the activity's theme
// (Theme.App.SplashScreen); no JS bundle loads here to hold it longer.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) {}
}
