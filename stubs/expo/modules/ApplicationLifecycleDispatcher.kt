// Stand-in for Expo's ApplicationLifecycleDispatcher. Expo hands these calls to the application
// lifecycle listeners of its packages; none of the app's nine modules registers one.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
