/*
 * Tests ChatKeyboardGesture, which decides whether a touch belongs to the keyboard or to the
 * content. begin records the start point and time and whether the keyboard may take the touch, and
 * move settles the owner once the travel passes the slop. takeKeyboardControl needs a
 * keyboard-owned touch, and cancel hands the touch back to the content.
 */
package com.rennevik.views

import com.rennevik.views.ChatKeyboardGesture.Owner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChatKeyboardGestureTest {
  private val gesture = ChatKeyboardGesture()

  @Test
  fun ownershipIsDecidedPastTheSlop() {
    gesture.begin(0f, 0f, 0L, allowed = true)
    // A travel of (3, 5) stays within the slop of 8; at (3, 9) it moves 9 down, past the slop, so
    // the keyboard takes it.
    assertEquals(Owner.UNDECIDED, gesture.move(3f, 5f, 10L, slop = 8, longPressTimeout = 500))
    assertEquals(Owner.KEYBOARD, gesture.move(3f, 9f, 20L, slop = 8, longPressTimeout = 500))
    // Once decided, later moves do not change it.
    assertEquals(Owner.KEYBOARD, gesture.move(30f, 0f, 30L, slop = 8, longPressTimeout = 500))

    gesture.begin(0f, 0f, 0L, allowed = true)
    // A diagonal travel of (10, 10) passes the slop but goes to the content, as does the upward
    // travel of -20 below.
    assertEquals(Owner.CONTENT, gesture.move(10f, 10f, 10L, slop = 8, longPressTimeout = 500))
    gesture.begin(0f, 0f, 0L, allowed = true)
    assertEquals(Owner.CONTENT, gesture.move(0f, -20f, 10L, slop = 8, longPressTimeout = 500))
    gesture.begin(0f, 0f, 0L, allowed = true)
    // At 500 ms the long-press timeout has been reached, so even a downward move goes to the
    // content.
    assertEquals(Owner.CONTENT, gesture.move(0f, 40f, 500L, slop = 8, longPressTimeout = 500))
    gesture.begin(0f, 0f, 0L, allowed = false)
    assertEquals(Owner.CONTENT, gesture.move(0f, 40f, 10L, slop = 8, longPressTimeout = 500))
  }

  @Test
  fun onlyAKeyboardTouchTakesControlAndCancelCallsBackOnce() {
    gesture.begin(0f, 0f, 0L, allowed = true)
    // Taking control while no owner is settled throws.
    assertThrows(IllegalStateException::class.java) { gesture.takeKeyboardControl() }

    gesture.move(0f, 20f, 10L, slop = 8, longPressTimeout = 500)
    gesture.takeKeyboardControl()
    var calls = 0
    gesture.cancel { calls++ }
    // The second cancel does not call back, and the owner is CONTENT afterwards.
    gesture.cancel { calls++ }

    assertEquals(1, calls)
    assertEquals(Owner.CONTENT, gesture.owner)
  }
}
