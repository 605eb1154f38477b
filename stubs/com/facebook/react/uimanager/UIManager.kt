// Stand-ins for React Native's view-manager base and the context its views are created in.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(
  reactApplicationContext: ReactApplicationContext,
  base: Context,
) : ReactContext(base)

abstract class SimpleViewManager<T : View> {
  abstract fun getName(): String

  abstract fun createViewInstance(context: ThemedReactContext): T
}
