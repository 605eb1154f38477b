/*
 * Reports the call audio output route to JavaScript as "speaker", "earpiece", "external" or
 * "unknown", switches output between speaker and earpiece, and emits onRouteChanged when the route
 * changes. One Runnable re-posts itself on the main-looper handler while the observing flag is
 * set. Starting observation clears lastRoute so that the first poll emits.
 */
package com.elvinia.callaudioroute

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CallAudioRouteModule : Module() {

  private val handler = Handler(Looper.getMainLooper())
  private var observing = false
  private var lastRoute: String? = null

  private val audio: AudioManager
    get() = requireNotNull(appContext.reactContext)
      .getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private fun route(): String {
    val a = audio
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On API 31 and above, the route comes from the communication device type. A missing device
      // maps to "unknown", and any non-built-in type, such as a Bluetooth or wired headset, maps
      // to "external".
      when (a.communicationDevice?.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        null -> "unknown"
        else -> "external"
      }
    } else {
      // The checks run in order, so a connected headset outranks speakerphone. Earpiece is assumed
      // only on telephony-capable devices that are in MODE_IN_COMMUNICATION.
      when {
        a.isBluetoothScoOn || a.isWiredHeadsetOn -> "external"
        a.isSpeakerphoneOn -> "speaker"
        appContext.reactContext?.packageManager
          ?.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) == true &&
          a.mode == AudioManager.MODE_IN_COMMUNICATION -> "earpiece"
        else -> "unknown"
      }
    }
  }

  // Polls the route every 500 ms while observed and emits an event when it changes.
  private val poll = object : Runnable {
    override fun run() {
      if (!observing) return
      val r = try {
        route()
      } catch (e: Exception) {
        Log.w("CallAudioRoute", "read route failed", e)
        "unknown"
      }
      if (r != lastRoute) {
        lastRoute = r
        sendEvent("onRouteChanged", mapOf("route" to r))
      }
      // Stop and destroy remove a pending post, and the observing check at the top keeps a run
      // that is already executing from re-posting.
      handler.postDelayed(this, 500)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("CallAudioRoute")
    Events("onRouteChanged")

    OnStartObserving {
      observing = true
      // Because route() never returns null, resetting this value makes the next poll emit the
      // current route even if it matches the previous session's route.
      lastRoute = null
      handler.post(poll)
    }
    OnStopObserving {
      observing = false
      handler.removeCallbacks(poll)
    }
    OnDestroy {
      observing = false
      handler.removeCallbacks(poll)
    }

    AsyncFunction("getRoute") { route() }.runOnQueue(Queues.MAIN)

    AsyncFunction("selectOutput") { speaker: Boolean ->
      val a = audio
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val type = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // A missing device or a rejected selection fails with an error code. Below API 31, only
        // the speakerphone flag is set and no availability check is made.
        val dev = a.availableCommunicationDevices.firstOrNull { it.type == type }
          ?: throw IllegalStateException("AUDIO_OUTPUT_UNAVAILABLE")
        if (!a.setCommunicationDevice(dev)) {
          throw IllegalStateException("AUDIO_OUTPUT_REJECTED")
        }
      } else {
        a.isSpeakerphoneOn = speaker
      }
    }.runOnQueue(Queues.MAIN)
  }
}
