/*
 * Hands React Native one new WebRTCView per JS element under the registered name; passing false
 * makes each view build a SurfaceViewRenderer instead of a TextureViewRenderer.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/** JS's "RTCVideoView": a WebRTCView drawing through a SurfaceView. */
public class RTCVideoViewManager extends SimpleViewManager<WebRTCView> {
  @Override
  public String getName() {
    return "RTCVideoView";
  }

  @Override
  public WebRTCView createViewInstance(ThemedReactContext context) {
    return new WebRTCView(context, false);
  }
}
