/*
 * Plays a looping two-tone ringback tone for the caller while an outgoing call has not been
 * answered. start saves the current audio mode and speakerphone state, switches to communication
 * mode, and writes a 2-second PCM buffer into a static AudioTrack. It then loops that buffer
 * without end and routes the output. setSpeaker changes only the route, and stop releases the
 * track and restores the saved audio state. Every public method is synchronized on the object, so
 * the private *Locked helpers run with that lock already held.
 */
package com.elvinia.callforeground

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log

/**
 * 主叫回铃音 —— 拨出呼叫、对端尚未应答时,主叫听到的等待提示音。与 [CallRinger](被叫响铃)
 * 互不相干:回铃走 USAGE_VOICE_COMMUNICATION,并把音频模式临时切到 MODE_IN_COMMUNICATION,
 * 输出可在扬声器/听筒间切换。
 *
 * 音色:440Hz 与 480Hz 两个正弦叠加,1s 有声 / 1s 静音循环。
 */
object CallRingback {
  private const val TAG = "CallRingback"
  private const val SAMPLE_RATE = 44100
  private const val FREQ_A = 440.0
  private const val FREQ_B = 480.0
  private const val AMPLITUDE = 0.25
  // 单个 cadence 节拍的节奏:提示音段与间隔段(秒)。完整 cadence = 2s。
  private const val ON_SEC = 1.0
  private const val OFF_SEC = 1.0

  /**
   * track is non-null only while a tone has been set up. setSpeaker uses it as the "is ringing
   * back" flag.
   */
  private var track: AudioTrack? = null
  /**
   * A null savedMode means there is nothing to restore, and restoreAudio returns early on it.
   */
  private var savedMode: Int? = null
  private var savedSpeaker: Boolean? = null

  @Synchronized
  fun start(ctx: Context, speaker: Boolean) {
    // Stopping first means that on a second start, savedMode records the real pre-call mode rather
    // than the MODE_IN_COMMUNICATION this object set itself.
    stopLocked(ctx)
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    try {
      savedMode = am.mode
      savedSpeaker = am.isSpeakerphoneOn
      am.mode = AudioManager.MODE_IN_COMMUNICATION
    } catch (e: Exception) {
      // 音频模式切不动也不阻断:仍放回铃音。
      Log.w(TAG, "设音频模式失败(仍然放音):${e.message}", e)
    }
    try {
      val pcm = cadence()
      // Static mode must hold the whole clip: 88200 samples × 2 bytes = 176400 bytes.
      val minSize = pcm.size * 2 // short = 2 字节
      val t =
        AudioTrack.Builder()
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(SAMPLE_RATE)
              .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
              .build(),
          )
          .setTransferMode(AudioTrack.MODE_STATIC)
          .setBufferSizeInBytes(minSize)
          .build()
      t.write(pcm, 0, pcm.size)
      // 无限循环整段 PCM。
      t.setLoopPoints(0, pcm.size, -1)
      // The track is stored before routing and play because routeLocked reads track to set the
      // preferred device, and the catch block can only release a track that is already stored.
      track = t
      routeLocked(ctx, speaker)
      t.play()
      Log.i(TAG, "开始回铃音 speaker=$speaker")
    } catch (e: Exception) {
      // 回铃音建不起来也不阻断:呼叫本身照常进行,只是没声音。释放已登记的 AudioTrack。
      Log.w(TAG, "回铃音失败(呼叫照常进行):${e.message}", e)
      // Only the track is released here. The audio mode stays in communication mode until stop
      // restores it.
      releaseTrackLocked()
    }
  }

  /** 通话中用户切换扬声器:只动输出路由,不停放音。 */
  @Synchronized
  fun setSpeaker(ctx: Context, on: Boolean) {
    // With no tone playing, this returns without touching the speakerphone state.
    if (track == null) return
    routeLocked(ctx, on)
    Log.i(TAG, "回铃音出口 speaker=$on")
  }

  @Synchronized
  fun stop(ctx: Context) = stopLocked(ctx)

  private fun stopLocked(ctx: Context) {
    releaseTrackLocked()
    restoreAudio(ctx)
  }

  /** 停掉并释放回铃音 AudioTrack(不还原音频模式)。 */
  private fun releaseTrackLocked() {
    val t = track ?: return
    track = null
    try {
      t.stop()
      t.release()
    } catch (e: Exception) {
      Log.w(TAG, "停回铃音失败:${e.message}")
    }
  }

  /** 把回铃音路由到扬声器(true)/听筒(false)。优先 setPreferredDevice,未生效时回落到 isSpeakerphoneOn。 */
  private fun routeLocked(ctx: Context, speaker: Boolean) {
    val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    try {
      val t = track
      if (t != null) {
        val targetType =
          if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // The first built-in speaker or earpiece among the outputs is used. If setPreferredDevice
        // accepts it, the global speakerphone flag is left alone.
        val dev =
          am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type == targetType }
        if (dev != null && t.setPreferredDevice(dev)) return
        Log.w(TAG, "setPreferredDevice 未生效,回落到 isSpeakerphoneOn")
      }
      // This is reached when no track exists, when no matching device is found, or when
      // setPreferredDevice returns false.
      am.isSpeakerphoneOn = speaker
    } catch (e: Exception) {
      Log.w(TAG, "切回铃音出口失败:${e.message}", e)
    }
  }

  // 把外放和音频模式还原到 start 前的值:先恢复外放,再恢复模式。
  private fun restoreAudio(ctx: Context) {
    // savedMode and savedSpeaker are cleared before use, so a second stop does nothing.
    val mode = savedMode ?: return
    savedMode = null
    val speaker = savedSpeaker
    savedSpeaker = null
    try {
      val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (speaker != null) am.isSpeakerphoneOn = speaker
      am.mode = mode
    } catch (e: Exception) {
      Log.w(TAG, "还原音频模式失败:${e.message}", e)
    }
  }

  /**
   * 循环 PCM 缓冲:长度为 ON_SEC + OFF_SEC。前 ON_SEC 为两频叠加的正弦(有声),
   * 其余保持为 0(静音间隔)。
   */
  private fun cadence(): ShortArray {
    // (1.0 + 1.0) × 44100 = 88200 samples in the buffer, and the first 44100 carry the tone.
    val period = ((ON_SEC + OFF_SEC) * SAMPLE_RATE).toInt() // 2s = 88200 帧
    val onSamples = (ON_SEC * SAMPLE_RATE).toInt() // 1s = 44100 帧(提示音段)
    val buf = ShortArray(period)
    for (i in 0 until onSamples) {
      val t = i.toDouble() / SAMPLE_RATE
      val s = Math.sin(2 * Math.PI * FREQ_A * t) + Math.sin(2 * Math.PI * FREQ_B * t)
      // The sum of two sines lies within ±2, and × 0.25 × 32767 gives at most about ±16383, so the
      // value never overflows a short.
      buf[i] = (s * AMPLITUDE * Short.MAX_VALUE).toInt().toShort()
    }
    return buf
  }
}
