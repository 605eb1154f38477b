package com.elvinia.applockprivacy

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager

/**
 * The cover window over the host activity's window. It is opaque and shows what the mounted
 * preview view draws, or a plain colour without one.
 */
internal class PrivacyWindows {
  private var cover: Cover? = null

  fun apply(host: Activity, preview: PrivacyView?) {
    val current = cover
    // Applied again over the same host, the one cover is kept and redrawn.
    if (current != null && current.host === host) {
      current.preview = preview
      current.invalidate()
      return
    }
    clear()
    val params = WindowManager.LayoutParams(
      WindowManager.LayoutParams.TYPE_APPLICATION,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.OPAQUE,
    ).apply { token = host.window.attributes.token }
    val view = Cover(host, preview)
    host.windowManager.addView(view, params)
    cover = view
  }

  fun clear() {
    val current = cover ?: return
    cover = null
    current.host.windowManager.removeViewImmediate(current)
  }

  private class Cover(val host: Activity, var preview: PrivacyView?) : View(host) {
    override fun onDraw(canvas: Canvas) {
      canvas.drawColor(Color.BLACK)
      preview?.takeIf { it.isAttachedToWindow }?.draw(canvas)
    }
  }
}
