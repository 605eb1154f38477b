/*
 * Gives React Native no native modules and two view managers, RTCVideoViewManager and
 * RTCTextureViewManager; each call builds new manager instances.
 */
package com.gardalor.WebRTCModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.SimpleViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WebRTCModulePackage implements ReactPackage {
  @Override
  public List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext) {
    // Collections.emptyList is immutable, so callers get a list they cannot add to.
    return Collections.emptyList();
  }

  @Override
  public List<SimpleViewManager<?>> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.asList(new RTCVideoViewManager(), new RTCTextureViewManager());
  }
}
