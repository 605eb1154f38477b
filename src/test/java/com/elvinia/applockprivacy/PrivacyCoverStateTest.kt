/*
 * Plain unit tests of PrivacyCoverState: which calls report a change by returning true, how the
 * state string and generation counter move, and when covered holds.
 */
package com.elvinia.applockprivacy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PrivacyCoverStateTest {
  @Test
  fun transitionsFollowTheLifecycleAndCountGenerations() {
    val state = PrivacyCoverState(tracksTopResumed = true)
    assertFalse(state.onResume())
    assertEquals("active", state.state)

    assertTrue(state.onUserLeave())
    // Leaving from active moves to inactive with generation 1, and the pause after it moves to
    // background with generation 2.
    assertEquals("inactive" to 1, state.state to state.generation)
    assertTrue(state.onPause())
    assertEquals("background" to 2, state.state to state.generation)
    // Not resumed: leave and top-resumed reports change nothing.
    assertFalse(state.onUserLeave())
    assertFalse(state.onTopResumedChanged(true))

    state.onResume()
    assertTrue(state.onTopResumedChanged(false))
    assertEquals("inactive", state.state)
    // A false top-resumed report blocks focus from activating.
    assertFalse(state.onWindowFocusChanged(true))
    assertTrue(state.onTopResumedChanged(true))
    assertEquals("active" to 4, state.state to state.generation)
  }

  @Test
  fun coverClearsOnlyByAcknowledgingTheCurrentGenerationOrDisabling() {
    val state = PrivacyCoverState(tracksTopResumed = false)
    state.onResume()
    state.configure(true)
    assertFalse(state.covered)

    state.onPause()
    assertTrue(state.covered)
    // While paused, even the current generation cannot clear the cover.
    assertFalse(state.acknowledge(state.generation))

    state.onResume()
    assertTrue(state.covered)
    // After a resume, an older generation is refused and the current one clears the cover.
    assertFalse(state.acknowledge(state.generation - 1))
    assertTrue(state.acknowledge(state.generation))
    assertFalse(state.covered)

    state.onPause()
    // Disabling clears the cover even in the background.
    state.configure(false)
    assertFalse(state.covered)
  }
}
