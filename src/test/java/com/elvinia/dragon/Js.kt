package com.elvinia.dragon

import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The JS side of the tests and the example: the app's React host, as the JS bundle reaches it. */
val host: ExpoReactHost
  get() = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoReactHost

/** Starts MainActivity as the launcher does. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper until the JS promise settles; a rejection is thrown as its JsError. */
fun <T> await(future: Future<T>): T {
  val deadline = System.currentTimeMillis() + 20_000
  while (!future.isDone && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(2)
  }
  try {
    return future.get()
  } catch (e: ExecutionException) {
    throw e.cause!!
  }
}

/** Calls a module's function as JS does and waits for its promise. */
fun js(module: String, function: String, vararg args: Any?): Any? = await(host.call(module, function, *args))
