/*
 * Exposes call notification and ringtone controls to JavaScript as the CallForeground Expo module.
 * Each async function looks up the React context, throws ReactContextLost if it is gone, and then
 * hands off to CallForegroundService, CallRinger or CallRingback. A listener set on
 * CallTaskRemoval when the module is created forwards task removal to JavaScript as an
 * onTaskRemoved event.
 */
package com.elvinia.callforeground

import android.app.NotificationManager
import android.content.Context
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class CallForegroundModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("CallForeground")

        // The event must be declared here for the sendEvent call in OnCreate to reach JavaScript
        // listeners.
        Events("onTaskRemoved")

        OnCreate {
            CallTaskRemoval.listener = {
                sendEvent("onTaskRemoved", mapOf<String, Any>())
            }
        }

        OnDestroy {
            // Clearing the listener stops a destroyed module from being asked to send events and
            // releases the closure that captures it.
            CallTaskRemoval.listener = null
        }

        AsyncFunction("start") {
                roomName: String,
                token: String,
                isVideoEnabled: Boolean,
                initialCameraEnabled: Boolean,
            ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            // The room names the notification; the token is never shown, and a started call is not
            // ringing. A video call declares the camera whether or not it starts on.
            CallForegroundService.start(context, roomName, "", isVideoEnabled)
        }

        AsyncFunction("startRinging") {
                incomingCall: Boolean,
                speakerOn: Boolean,
            ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            CallRinger.start(context, incomingCall, speakerOn)
        }

        AsyncFunction("stopRinging") {
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            CallRinger.stop(context)
        }

        AsyncFunction("startRingback") {
                speakerOn: Boolean,
            ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            CallRingback.start(context, speakerOn)
        }

        AsyncFunction("stopRingback") {
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            CallRingback.stop(context)
        }

        AsyncFunction("setRingbackSpeaker") {
                speakerOn: Boolean,
            ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            CallRingback.setSpeaker(context, speakerOn)
        }

        // This is the counterpart to start and uses the same context lookup.
        AsyncFunction("stop") {
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            CallForegroundService.stop(context)
        }

        // This is a synchronous Function, not an AsyncFunction. When the context is missing it
        // returns false instead of throwing, so JavaScript reads a lost context as notifications
        // being disabled.
        Function("areNotificationsEnabled") {
            val context = appContext.reactContext ?: return@Function false
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.areNotificationsEnabled()
        }
    }
}
