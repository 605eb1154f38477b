/*
 * Lists the Expo module classes the app registers, as class objects rather than instances, in
 * alphabetical order of class name. Adding a module means adding both its import and its class to
 * this list.
 */
package expo.modules;

import com.elvinia.applockprivacy.AppLockPrivacyModule;
import com.elvinia.applog.AppLogModule;
import com.elvinia.callaudioroute.CallAudioRouteModule;
import com.elvinia.callforeground.CallForegroundModule;
import com.elvinia.callnotification.CallNotificationModule;
import com.elvinia.mediaalbumorder.MediaAlbumOrderModule;
import com.elvinia.mlkittranslate.MlkitTranslateModule;
import com.elvinia.passworddisplay.PasswordDisplayModule;
import com.elvinia.wakunative.WakuNativeModule;

import expo.modules.kotlin.modules.Module;

import java.util.Arrays;
import java.util.List;

/** The app's Expo modules. */
public class ExpoModulesPackageList {
  public List<Class<? extends Module>> getModulesList() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
    return Arrays.asList(
        AppLockPrivacyModule.class,
        AppLogModule.class,
        CallAudioRouteModule.class,
        CallForegroundModule.class,
        CallNotificationModule.class,
        MediaAlbumOrderModule.class,
        MlkitTranslateModule.class,
        PasswordDisplayModule.class,
        WakuNativeModule.class);
  }
}
