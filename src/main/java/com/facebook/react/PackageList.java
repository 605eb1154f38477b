/*
 * Returns the app's two React Native packages, the zip archive package and the WebRTC package, as
 * a new mutable list on each call; the constructor ignores its Application.
 */
package com.facebook.react;

import android.app.Application;

import com.gardalor.WebRTCModule.WebRTCModulePackage;
import com.zalvador.ZipArchivePackage;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's React Native packages. */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.asList(new ZipArchivePackage(), new WebRTCModulePackage()));
  }
}
