/*
 * Drives the CallForeground and CallAudioRoute modules through the host's JS calls under
 * Robolectric. It checks the platform state they leave behind: the foreground service and its
 * notification, the ringtone and vibrator, the audio mode and speaker, and the route reported to
 * JS. Each test starts the host first. js() runs the main looper until the call's promise settles,
 * so a call's effects can be asserted on the very next line.
 */
package com.elvinia.callforeground

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.os.VibratorManager
import android.provider.Settings
import com.elvinia.dragon.host
import com.elvinia.dragon.js
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallForegroundTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val vibrator get() = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator

  @Before
  fun startHost() {
    host.start()
  }

  /**
   * CallRinger's ringtone is a static field, read by reflection with get(null); null means nothing
   * is ringing.
   */
  private fun ringtone() =
    CallRinger::class.java.getDeclaredField("ringtone").apply { isAccessible = true }.get(null) as Ringtone?

  @Test
  fun serviceRunsInTheForegroundUntilStoppedOrTheTaskIsRemoved() {
    // A video call whose camera starts on: a typed service, not a short one, and the token is not shown.
    js("CallForeground", "start", "Room 7", "token", true, true)
    val started = shadowOf(app).nextStartedService
    // Robolectric only records the started service, so the captured intent is replayed into a
    // built service; startCommand(0, 1) passes flags 0 and start id 1.
    val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
    assertEquals(4076, shadowOf(service).lastForegroundNotificationId)
    assertEquals("Room 7", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)

    js("CallForeground", "stop")
    assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

    val removed = mutableListOf<Map<String, Any?>>()
    host.addListener("CallForeground", "onTaskRemoved") { removed += it }
    service.onTaskRemoved(null)
    assertEquals(1, removed.size)
    // onTaskRemoved reaches JS at once but stops the service only after 8 seconds: at 7,999 ms it
    // still runs, and one more millisecond stops it.
    ShadowLooper.idleMainLooper(7_999, TimeUnit.MILLISECONDS)
    assertFalse(shadowOf(service).isStoppedBySelf)
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun ringingFollowsTheRingerMode() {
    // Robolectric's MediaPlayer can only play the default ringtone URI once media info is
    // registered for it: 1,000 ms long, with no preparation delay.
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
      ShadowMediaPlayer.MediaInfo(1_000, 0),
    )
    // The ring stream gets volume 5 first, so the silent case below differs from this one only in
    // its ringer mode.
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    js("CallForeground", "startRinging", true, true)
    assertTrue(ringtone()!!.isPlaying)
    assertTrue(shadowOf(vibrator).isVibrating)

    js("CallForeground", "stopRinging")
    assertNull(ringtone())
    assertTrue(shadowOf(vibrator).isCancelled)

    // In silent mode the same startRinging call leaves no ringtone and no vibration.
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    js("CallForeground", "startRinging", true, true)
    assertNull(ringtone())
    assertFalse(shadowOf(vibrator).isVibrating)
  }

  @Test
  fun ringbackSwitchesTheAudioModeAndRestoresIt() {
    // stopRingback returns the mode to normal and the speaker to off, the state before ringback
    // started.
    js("CallForeground", "startRingback", true)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertTrue(audio.isSpeakerphoneOn)

    js("CallForeground", "stopRingback")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertFalse(audio.isSpeakerphoneOn)
  }

  @Test
  fun notificationsEnabledFollowsTheNotificationManager() {
    // The future is read with get() directly, without running the looper, so this answer is ready
    // as soon as the call returns.
    assertEquals(true, host.call("CallForeground", "areNotificationsEnabled").get())
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(false, host.call("CallForeground", "areNotificationsEnabled").get())
  }

  @Test
  fun selectedOutputIsTheRouteJsHears() {
    val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
    // The earpiece comes first in the list, yet selectOutput(true) still ends on the speaker.
    shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    val routes = mutableListOf<Any?>()
    host.addListener("CallAudioRoute", "onRouteChanged") { routes += it["route"] }

    js("CallAudioRoute", "selectOutput", true)

    assertEquals("speaker", js("CallAudioRoute", "getRoute"))
    // getRoute answers at once; the onRouteChanged event is checked only after 500 ms of
    // main-looper time has run.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    assertEquals("speaker", routes.last())
  }
}
