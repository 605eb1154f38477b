// Stand-in for Expo's AppContext: the React context and the current activity that a module sees.
package expo.modules.kotlin

import android.app.Activity
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.ExpoReactHost

class AppContext(val host: ExpoReactHost) {
  val reactContext: ReactApplicationContext?
    get() = host.currentReactContext

  val currentActivity: Activity?
    get() = host.currentActivity

  /** A JS-mounted view by its view tag (its id) in the running activity. */
  fun <T : View> findView(viewTag: Int): T? = currentActivity?.findViewById(viewTag)
}
