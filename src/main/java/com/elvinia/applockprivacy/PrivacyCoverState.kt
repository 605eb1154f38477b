/*
 * Tracks the host as active, inactive or background, and bumps the generation on each change. It
 * also decides when the privacy cover is shown. Leaving active while enabled sets the cover, and
 * only disabling or a matching acknowledge clears it.
 */
package com.elvinia.applockprivacy

class PrivacyCoverState(private val tracksTopResumed: Boolean = false) {
  private var enabled = false
  var generation = 0
    private set
  var state = "active"
    private set
  var covered = false
    private set

  private var resumed = false
  private var topResumed: Boolean? = null

  fun configure(value: Boolean) {
    enabled = value
    // While active, enabling leaves the current cover untouched.
    covered = when {
      !value -> false
      state == "active" -> return
      else -> true
    }
  }
  private fun transition(next: String): Boolean {
    if (state == next) return false
    state = next
    generation += 1
    if (enabled && next != "active") covered = true
    return true
  }

  fun onResume(): Boolean {
    resumed = true
    // On Q and later a resume changes nothing: after a pause leaves generation 1, top-resumed true
    // gives active generation 2, and only acknowledge(2) uncovers.
    topResumed = null
    return if (tracksTopResumed) false else transition("active")
  }
  fun onTopResumedChanged(value: Boolean): Boolean {
    if (!resumed) return false
    topResumed = value
    return transition(if (value) "active" else "inactive")
  }
  fun onUserLeave(): Boolean = if (resumed) transition("inactive") else false
  fun onPause(): Boolean {
    resumed = false
    return transition("background")
  }
  fun onWindowFocusChanged(hasFocus: Boolean): Boolean =
    if (hasFocus && resumed && topResumed != false) transition("active") else false
  fun acknowledge(value: Int): Boolean {
    if (!resumed || topResumed == false || state != "active" || value != generation) return false
    covered = false
    return true
  }
  fun resetHost() {
    resumed = false
    topResumed = null
    transition("background")
  }
}
