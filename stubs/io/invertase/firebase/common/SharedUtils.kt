// Stand-in for react-native-firebase's SharedUtils: whether the app's process is in the
// foreground, by its importance.
package io.invertase.firebase.common

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object SharedUtils {
  @JvmStatic
  fun isAppInForeground(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.runningAppProcesses.orEmpty().any {
      it.pid == Process.myPid() &&
        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
  }
}
