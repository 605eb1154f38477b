/*
 * Holds one host activity weakly, feeds its lifecycle callbacks into a PrivacyCoverState, and then
 * shows or removes the cover windows to match that state's covered flag. Each lifecycle entry
 * point checks that it was called for the tracked host, runs one state transition, and then
 * publishes. Publishing reapplies the cover every time, but the listener receives the event map
 * only when the transition reports a change. Lifecycle calls must arrive on the main thread.
 */
package com.elvinia.applockprivacy

import android.app.Activity
import android.os.Build
import android.os.Looper
import java.lang.ref.WeakReference

object PrivacyCover {
  /**
   * Top-resumed callbacks exist only from Android Q, so only there does the state wait for them
   * instead of treating a resume as active.
   */
  private val status = PrivacyCoverState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
  private val windows = PrivacyWindows()
  private var activity = WeakReference<Activity?>(null)
  var listener: ((Map<String, Any?>) -> Unit)? = null
  var preview = WeakReference<PrivacyView?>(null)

  fun event(): Map<String, Any?> = mapOf(
    "state" to status.state,
    "generation" to status.generation,
    "departure" to (status.state != "active"),
  )

  fun configure(value: Boolean, host: Activity?) {
    // Adopts the host only when none is tracked, so configure never replaces an activity that
    // resume has already set.
    if (activity.get() == null && host != null) activity = WeakReference(host)
    status.configure(value)
    applyCover()
  }

  fun resume(host: Activity) {
    checkMainThread()
    if (activity.get() !== host) {
      windows.clear()
      // The state is forced to background only when the previous host is still referenced, not for
      // the first host.
      if (activity.get() != null) status.resetHost()
      activity = WeakReference(host)
    }
    publish(status.onResume())
  }
  fun topResumed(host: Activity, value: Boolean) {
    checkMainThread()
    if (activity.get() === host) publish(status.onTopResumedChanged(value))
  }
  fun leave(host: Activity) {
    checkMainThread()
    if (activity.get() === host) publish(status.onUserLeave())
  }
  fun pause(host: Activity) {
    checkMainThread()
    if (activity.get() === host) publish(status.onPause())
  }
  private fun update(host: Activity, transition: () -> Boolean) {
    checkMainThread()
    if (activity.get() === host) publish(transition())
  }
  private fun publish(changed: Boolean) {
    applyCover()
    if (changed) listener?.invoke(event())
  }
  fun onWindowFocusChanged(hasFocus: Boolean, host: Activity) {
    checkMainThread()
    if (activity.get() === host) publish(status.onWindowFocusChanged(hasFocus))
  }
  fun acknowledge(value: Int) {
    if (!status.acknowledge(value)) return
    applyCover()
  }

  fun destroy(host: Activity) {
    checkMainThread()
    if (activity.get() !== host) return
    windows.clear()
    status.resetHost()
    activity.clear()
    preview.clear()
  }

  private fun checkMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw IllegalStateException("App-lock lifecycle must run synchronously on the main thread")
    }
  }

  private fun applyCover() {
    if (!status.covered) {
      windows.clear()
      return
    }
    // With no live host, the cover stays as it is until a host is known.
    val host = activity.get() ?: return
    windows.apply(host, preview.get())
  }
}
