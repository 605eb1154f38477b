/*
 * Creates the RTCTextureView view through the host as JS would, lays it out at 320 by 240, and
 * checks that it renders through a TextureViewRenderer of that size.
 */
package com.gardalor.WebRTCModule

import android.view.View.MeasureSpec
import com.elvinia.dragon.host
import com.elvinia.dragon.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RTCTextureViewTest {
  @Test
  fun theTextureViewHoldsATextureRendererLaidOutToItsSize() {
    launch()
    // Created as JS creates it; attaching would initialise EGL, which needs the device's GPU.
    val view = host.createView("RTCTextureView") as WebRTCView
    // Both specs are EXACTLY, so the view measures 320 by 240 whatever its content; layout then
    // places it at the origin.
    view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY))
    view.layout(0, 0, 320, 240)

    val renderer = view.renderer
    assertTrue(renderer is TextureViewRenderer)
    // The renderer takes on the view's own size.
    assertEquals(320 to 240, renderer.width to renderer.height)
  }
}
