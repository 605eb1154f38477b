/*
 * Exposes call-style notification display, cancellation and capability checks to JavaScript, and
 * forwards call actions as "onCallAction" events. While JavaScript observes, the sink on
 * CallActionBus turns each action and key into an event, and stopping observation clears it.
 * Answer intents are checked when observation starts, when the activity returns to the foreground,
 * and when a new intent arrives.
 */
package com.elvinia.callnotification

import android.content.Intent
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Bridges JS to CallStyleNotifier. */
class CallNotificationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("CallNotification")
    Events("onCallAction")

    OnStartObserving {
      CallActionBus.setSink { action, key ->
        sendEvent("onCallAction", mapOf("action" to action, "id" to key))
      }
      // The activity may already hold an answer intent from before a listener existed.
      consumeAnswerIntent()
    }

    OnStopObserving {
      CallActionBus.setSink(null)
    }

    OnActivityEntersForeground { consumeAnswerIntent() }

    OnNewIntent { emitAnswerFrom(it) }

    Function("isSupported") { CallStyleNotifier.isSupported() }
    Function("canUseFullScreenIntent") {
      // Without a React context this reports false instead of throwing.
      val ctx = appContext.reactContext ?: return@Function false
      CallStyleNotifier.canUseFullScreenIntent(ctx)
    }

    // Unlike the checks above, display and cancel reject with ReactContextLost when no context
    // exists.
    AsyncFunction("display") { title: String, body: String, key: String, highPriority: Boolean ->
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      CallStyleNotifier.display(ctx, key, title, body, highPriority)
    }

    AsyncFunction("cancel") { key: String ->
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      CallStyleNotifier.cancel(ctx, key)
    }
  }

  // Checks the current activity's intent for a pending answer action.
  private fun consumeAnswerIntent() {
    // Does nothing when there is no current activity.
    emitAnswerFrom(appContext.currentActivity?.intent ?: return)
  }

  private fun emitAnswerFrom(intent: Intent) {
    // Only the accept action is forwarded, and any other or missing action is ignored.
    if (intent.getStringExtra(CallStyleNotifier.EXTRA_CALL_ACTION) != CallStyleNotifier.ACTION_VALUE_ACCEPT) return
    // A missing key falls back to an empty string, so the event still fires.
    val key = intent.getStringExtra(CallActionReceiver.EXTRA_KEY) ?: ""
    intent.removeExtra(CallStyleNotifier.EXTRA_CALL_ACTION) // re-delivery must not replay the answer
    CallActionBus.emit("accept", key)
  }
}
