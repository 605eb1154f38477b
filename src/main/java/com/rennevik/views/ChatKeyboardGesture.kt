package com.rennevik.views

import kotlin.math.abs

/** Owns keyboard takeover decisions for one touch stream; callers must cancel/forward cancellation explicitly. */
internal class ChatKeyboardGesture {
  enum class Owner {
    UNDECIDED,
    CONTENT,
    KEYBOARD,
  }

  /**
   * Starts as CONTENT, so a stream that was never begun, or was begun with allowed false, never
   * reaches the keyboard.
   */
  var owner = Owner.CONTENT
    private set
  var controlsKeyboard = false
    private set

  private var startX = 0f
  private var startY = 0f
  private var startTime = 0L

  fun begin(x: Float, y: Float, time: Long, allowed: Boolean) {
    // This cancel passes no callback, so any keyboard control left from an earlier stream is
    // cleared silently.
    cancel()
    startX = x
    startY = y
    startTime = time
    owner = if (allowed) Owner.UNDECIDED else Owner.CONTENT
  }

  fun move(x: Float, y: Float, time: Long, slop: Int, longPressTimeout: Int): Owner {
    // Once decided, the owner stays fixed for the rest of the stream.
    if (owner != Owner.UNDECIDED) return owner
    val deltaX = x - startX
    val deltaY = y - startY

    // A mostly downward drag past the slop hands the touch to the keyboard.
    owner = when {
      // Checked first, so a touch held past the timeout goes to content even if it later moves
      // far.
      time - startTime >= longPressTimeout -> Owner.CONTENT
      abs(deltaX) >= slop || abs(deltaY) >= slop -> {
        // With slop 8, a delta of (3, 10) gives KEYBOARD, while (10, 10) gives CONTENT because
        // equal is not greater.
        if (deltaY > abs(deltaX)) Owner.KEYBOARD else Owner.CONTENT
      }
      else -> Owner.UNDECIDED
    }
    return owner
  }

  fun takeKeyboardControl() {
    check(owner == Owner.KEYBOARD) { "Only a keyboard-owned touch may take IME control" }
    controlsKeyboard = true
  }

  fun cancel(onCancelKeyboard: (() -> Unit)? = null) {
    // Read before the reset so the callback runs only if control was actually taken.
    val shouldCancelKeyboard = controlsKeyboard
    controlsKeyboard = false
    owner = Owner.CONTENT
    startX = 0f
    startY = 0f
    startTime = 0L
    if (shouldCancelKeyboard) {
      onCancelKeyboard?.invoke()
    }
  }
}
