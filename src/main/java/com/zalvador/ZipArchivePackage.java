/*
 * Exposes the zip archive module to React Native: each createNativeModules call builds one new
 * ZipArchiveModule bound to the given context, and the package has no view managers.
 */
package com.zalvador;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.uimanager.SimpleViewManager;

import java.util.Collections;
import java.util.List;

public class ZipArchivePackage implements ReactPackage {
    @Override
    public List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext) {
        // singletonList is immutable, so the returned module list cannot be extended.
        return Collections.singletonList(new ZipArchiveModule(reactContext));
    }

    @Override
    public List<SimpleViewManager<?>> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
