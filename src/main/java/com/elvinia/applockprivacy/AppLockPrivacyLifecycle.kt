/*
 * Forwards each Activity lifecycle callback to the matching PrivacyCover method; @JvmStatic lets
 * Java host activities call these as plain static methods.
 */
package com.elvinia.applockprivacy

import android.app.Activity

object AppLockPrivacyLifecycle {
    @JvmStatic
    fun onResume(host: Activity) = PrivacyCover.resume(host)

    @JvmStatic
    fun onPause(host: Activity) = PrivacyCover.pause(host)

    @JvmStatic
    fun onUserLeaveHint(host: Activity) = PrivacyCover.leave(host)

    @JvmStatic
    fun onTopResumedActivityChanged(host: Activity, value: Boolean) =
        PrivacyCover.topResumed(host, value)

    @JvmStatic
    fun onDestroy(host: Activity) = PrivacyCover.destroy(host)
}
