// Stand-ins for React Native's bridge: the React context, the native-module base class, its
// Promise, the UI thread helper and the JS values that cross the bridge.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile internal var instanceActive = false

  fun hasActiveReactInstance(): Boolean = instanceActive
}

class ReactApplicationContext(base: Context) : ReactContext(base)

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run()
    else Handler(Looper.getMainLooper()).post(runnable)
  }
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) {
  abstract fun getName(): String
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** JS arrays as they reach native code. */
open class ReadableArray(items: Collection<Any?> = emptyList()) : ArrayList<Any?>(items) {
  fun getString(index: Int): String? = get(index) as String?
}

class WritableArray : ReadableArray() {
  fun pushMap(map: WritableMap?) {
    add(map)
  }
}

/** JS objects as native code builds them. */
class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putDouble(key: String, value: Double) {
    put(key, value)
  }

  fun putBoolean(key: String, value: Boolean) {
    put(key, value)
  }

  fun putMap(key: String, value: WritableMap?) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()

  @JvmStatic fun createArray() = WritableArray()
}
