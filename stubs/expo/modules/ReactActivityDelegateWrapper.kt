// Stand-in for Expo's ReactActivityDelegateWrapper: runs the wrapped delegate and hands the
// activity's resume and new intents to the Expo modules.
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  private val host get() = reactHost as ExpoReactHost

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    host.onActivityCreated(activity)
  }

  override fun onResume() {
    delegate.onResume()
    host.onActivityResumed(activity)
  }

  override fun onNewIntent(intent: Intent): Boolean {
    val handled = delegate.onNewIntent(intent)
    host.onNewIntent(intent)
    return handled
  }

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
