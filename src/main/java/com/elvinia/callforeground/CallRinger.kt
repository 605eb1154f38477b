/*
 * Rings for an incoming call using the system default ringtone and/or a looping vibration,
 * following the system ringer mode. start first clears any earlier ringing and then returns at
 * once in silent mode. It plays the ringtone only in normal mode when sound is requested, and it
 * vibrates whenever vibrate is true and the mode is not silent. stop cancels both and clears the
 * stored handles so that a later start begins clean.
 */
package com.elvinia.callforeground

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * 来电响铃 + 振动(原生侧)。
 *
 *  - 只播铃声/振动,不碰录音或相机。
 *  - 铃声用 USAGE_NOTIFICATION_RINGTONE,遵循系统铃声模式:静音模式下不响不振,
 *    振动模式下只振动。
 *  - 铃声与振动可分别开关。
 *
 * 接听或拒接时调 stop()。
 */
object CallRinger {
  private const val TAG = "CallRinger"

  // 振动节奏:1s 振 / 1s 停,循环。
  private val PATTERN = longArrayOf(0, 1000, 1000)

  private var ringtone: Ringtone? = null
  private var vibrator: Vibrator? = null

  @Synchronized
  fun start(ctx: Context, sound: Boolean, vibrate: Boolean) {
    // Without this, a second start would leave the earlier ringtone or vibration running with no
    // reference left to stop it.
    stop(ctx)
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val mode = am.ringerMode
    if (mode == AudioManager.RINGER_MODE_SILENT) {
      Log.i(TAG, "系统处于静音模式,不响铃不震动")
      return
    }
    // 只有系统铃声模式才放铃声;震动模式留给下面只震动。
    if (sound && mode == AudioManager.RINGER_MODE_NORMAL) {
      try {
        // When the user has no actual default ringtone set, the lookup falls back to the generic
        // default ringtone URI.
        val uri =
          RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val rt =
          RingtoneManager.getRingtone(ctx, uri)?.apply {
            audioAttributes =
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Looping exists only from P onwards. On older versions the ringtone plays through
            // once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
          }
        ringtone = rt
        Log.i(TAG, "开始响铃")
      } catch (e: Exception) {
        Log.w(TAG, "响铃失败(来电界面照常显示):${e.message}", e)
      }
    }
    if (vibrate) {
      try {
        val v =
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
              .defaultVibrator
          } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
          }
        // The vibrator is stored before vibrate is called, so stop can still cancel it.
        vibrator = v
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val attrs =
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          // PATTERN means 0 ms delay, 1000 ms on and 1000 ms off. A repeat index of 0 restarts the
          // pattern from the beginning until the vibration is cancelled.
          v.vibrate(VibrationEffect.createWaveform(PATTERN, 0), attrs)
        } else {
          @Suppress("DEPRECATION") v.vibrate(PATTERN, 0)
        }
      } catch (e: Exception) {
        Log.w(TAG, "震动失败:${e.message}", e)
      }
    } else {
      Log.i(TAG, "用户已关闭振动,只响铃")
    }
  }

  @Synchronized
  fun stop(ctx: Context) {
    // The ringtone and the vibration are stopped in separate try blocks, so a failure on one does
    // not skip the other. Both fields are cleared either way.
    try {
      ringtone?.stop()
    } catch (e: Exception) {
      Log.w(TAG, "停铃失败:${e.message}")
    }
    ringtone = null
    try {
      vibrator?.cancel()
    } catch (e: Exception) {
      Log.w(TAG, "停震动失败:${e.message}")
    }
    vibrator = null
  }
}
