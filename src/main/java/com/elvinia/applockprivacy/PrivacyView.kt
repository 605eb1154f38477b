/*
 * Either registers itself as the cover's preview content, or, once attached with a generation set,
 * acknowledges that generation so the cover can come off.
 */
package com.elvinia.applockprivacy

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.lang.ref.WeakReference

class PrivacyView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  var preview: Boolean = false
    set(value) {
      field = value
      if (value) PrivacyCover.preview = WeakReference(this)
    }

  var generation: Int? = null
    set(value) {
      field = value
      acknowledgeAfterMount()
    }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (preview) PrivacyCover.preview = WeakReference(this)
    acknowledgeAfterMount()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (!preview || PrivacyCover.preview.get() !== this) return
    val activity = appContext.currentActivity ?: return
    // Focus is forwarded only while this view is in the activity's own window.
    if (windowToken == activity.window.decorView.windowToken) {
      PrivacyCover.onWindowFocusChanged(hasWindowFocus, activity)
    }
  }

  private fun acknowledgeAfterMount() {
    val target = generation ?: return
    if (preview || !isAttachedToWindow) return
    // Defers the acknowledge, then drops it if the view detached or a newer generation arrived
    // meanwhile.
    post {
      if (isAttachedToWindow && generation == target) {
        PrivacyCover.acknowledge(target)
      }
    }
  }
}
