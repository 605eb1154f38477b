/*
 * Wraps one WebRTC renderer in a ViewGroup that stretches it over its own bounds. The constructor
 * picks the renderer kind, attaching initialises it against an EGL context kept in a static field
 * and shared by all instances, and detaching releases it.
 */
package com.gardalor.WebRTCModule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

/**
 * Holds one renderer, a TextureViewRenderer or a SurfaceViewRenderer, initialised against the
 * EGL context that every view shares while the view is attached.
 */
public class WebRTCView extends ViewGroup {
  private static EglBase rootEglBase;

  private final TextureViewRenderer textureRenderer;
  private final SurfaceViewRenderer surfaceRenderer;

  public WebRTCView(Context context, boolean useTextureView) {
    super(context);
    // Exactly one of the two renderers is non-null, which getRenderer and both lifecycle callbacks
    // rely on.
    textureRenderer = useTextureView ? new TextureViewRenderer(context) : null;
    surfaceRenderer = useTextureView ? null : new SurfaceViewRenderer(context);
    addView(getRenderer());
  }

  View getRenderer() {
    return textureRenderer != null ? textureRenderer : surfaceRenderer;
  }

  /**
   * Synchronized, so views attaching on different threads still create a single EglBase.
   */
  private static synchronized EglBase.Context sharedEglContext() {
    if (rootEglBase == null) rootEglBase = EglBase.create();
    return rootEglBase.getEglBaseContext();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (textureRenderer != null) textureRenderer.init(sharedEglContext(), null);
    else surfaceRenderer.init(sharedEglContext(), null);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (textureRenderer != null) textureRenderer.release();
    else surfaceRenderer.release();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The bounds arrive in parent coordinates: laid out at (10, 20, 110, 220), the renderer gets
    // (0, 0, 100, 200) inside this view.
    getRenderer().layout(0, 0, r - l, b - t);
  }
}
