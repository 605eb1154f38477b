/*
 * Renders WebRTC video frames into a TextureView through a SurfaceEglRenderer. The EGL renderer is
 * set up in init, and the EGL surface is attached either right there or later in
 * onSurfaceTextureAvailable, depending on which comes first; the initialized flag is the shared
 * state that decides this and gates surface release. Layout and texture-size callbacks keep the
 * renderer's aspect ratio in step with the view, and onFrame forwards each incoming frame.
 */
package com.gardalor.WebRTCModule;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceEglRenderer;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

final class TextureViewRenderer
    extends TextureView
    implements TextureView.SurfaceTextureListener, VideoSink {
  private final SurfaceEglRenderer eglRenderer;
  private boolean initialized;

  TextureViewRenderer(Context context) {
    super(context);
    eglRenderer = new SurfaceEglRenderer("RTCTextureView");
    // A non-opaque TextureView lets areas the renderer leaves transparent show the views behind
    // it.
    setOpaque(false);
    setSurfaceTextureListener(this);
  }

  void init(EglBase.Context eglContext, RendererCommon.RendererEvents rendererEvents) {
    eglRenderer.init(eglContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    initialized = true;
    SurfaceTexture surfaceTexture = getSurfaceTexture();
    // If the texture already exists, onSurfaceTextureAvailable has fired before init and skipped
    // surface creation, so the surface is attached here instead.
    if (isAvailable() && surfaceTexture != null) {
      eglRenderer.createEglSurface(surfaceTexture);
    }
    updateAspectRatio(getWidth(), getHeight());
  }

  void release() {
    // The flag is cleared first so later texture callbacks stop touching the released renderer.
    initialized = false;
    eglRenderer.release();
  }

  void clearImage() {
    eglRenderer.clearImage();
  }

  void setMirror(boolean mirror) {
    eglRenderer.setMirror(mirror);
  }

  @Override
  public void onFrame(VideoFrame frame) {
    eglRenderer.onFrame(frame);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    updateAspectRatio(right - left, bottom - top);
  }

  private void updateAspectRatio(int width, int height) {
    // Before layout both sizes are zero, and this guard avoids dividing by zero; a 640 by 480 view
    // gives a ratio of about 1.333.
    if (width > 0 && height > 0) {
      eglRenderer.setLayoutAspectRatio((float) width / height);
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    if (initialized) {
      eglRenderer.createEglSurface(surfaceTexture);
    }
    updateAspectRatio(width, height);
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    updateAspectRatio(width, height);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    if (initialized) {
      // The calling thread blocks until the render thread has released the EGL surface, so the
      // SurfaceTexture is not freed while EGL still draws into it.
      CountDownLatch releaseComplete = new CountDownLatch(1);
      eglRenderer.releaseEglSurface(releaseComplete::countDown);
      ThreadUtils.awaitUninterruptibly(releaseComplete);
    }
    // Returning true lets TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    // Frames are delivered by SurfaceEglRenderer for the lifetime of the EGL surface.
  }
}
