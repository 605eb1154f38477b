/*
 * Registers a React Native view manager named RTCTextureView that builds each WebRTCView with its
 * boolean argument set to true.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.uimanager.ThemedReactContext;

public final class RTCTextureViewManager extends RTCVideoViewManager {
  @Override
  public String getName() {
    return "RTCTextureView";
  }

  @Override
  public WebRTCView createViewInstance(ThemedReactContext context) {
    return new WebRTCView(context, true);
  }
}
