/*
 * Registers the AppLockPrivacy Expo module, which exposes PrivacyView, an onStateChange event and
 * two async functions run on the main queue, all working through the shared PrivacyCover object.
 */
package com.elvinia.applockprivacy

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.decorators.UseCSSProps

class AppLockPrivacyModule : Module() {
    override fun definition(): ModuleDefinitionData = ModuleDefinition {
        Name("AppLockPrivacy")
        Events("onStateChange")

        View(PrivacyView::class) {
            UseCSSProps()
            Prop("preview") { view: PrivacyView, value: Boolean -> view.preview = value }
            Prop("generation") { view: PrivacyView, value: Int -> view.generation = value }
        }

        // PrivacyCover.listener holds a callback only while JavaScript is observing, so state
        // events reach sendEvent just between OnStartObserving and OnStopObserving.
        OnStartObserving {
            PrivacyCover.listener = { event -> sendEvent("onStateChange", event) }
        }
        OnStopObserving {
            PrivacyCover.listener = null
        }

        // Passes the current activity, which can be null, along with the flag.
        AsyncFunction("configure") { value: Boolean ->
            PrivacyCover.configure(value, appContext.currentActivity)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("getState") {
            PrivacyCover.event()
        }.runOnQueue(Queues.MAIN)
    }
}
