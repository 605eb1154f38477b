// Stand-in for React Native's ReactActivityDelegate: starts the React host for the activity and
// shows the root view (the activity's content frame) that JS views mount in.
package com.facebook.react

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(
  protected val activity: ReactActivity,
  open val mainComponentName: String?,
) {
  val reactHost: ReactHost
    get() = requireNotNull((activity.application as ReactApplication).reactHost)

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
    activity.setContentView(FrameLayout(activity))
  }

  open fun onResume() {}

  open fun onNewIntent(intent: Intent): Boolean = false

  /** True when JS consumed the back press; no JS back handler is mounted here. */
  open fun onBackPressed(): Boolean = false
}
