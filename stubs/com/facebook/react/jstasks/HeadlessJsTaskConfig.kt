// Stand-in for React Native's HeadlessJsTaskConfig: the task's key and its data.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(val taskKey: String, val data: WritableMap)
