/*
 * Declares the JavaScript-facing contract of a React Native module for ZIP work: listing, password
 * checks, size-limited and full extraction, compressing files and folders, cancellation and
 * listener bookkeeping. Every operation is abstract and reports its result through a Promise, so a
 * subclass supplies all the logic, while getName exposes the fixed module name.
 */
package com.zalvador;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeZipArchiveSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * JavaScript looks the module up under this exact string, so changing it breaks that lookup.
     */
    public static final String NAME = "ZalvaDor";

    public NativeZipArchiveSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void listContents(String zipPath, String scopeId, Promise promise);

    /**
     * Byte limits and compression levels are typed double because the bridge hands JavaScript
     * numbers over that way; implementations must convert them.
     */
    @ReactMethod
    public abstract void verifyPasswordLimited(String zipPath, String password, double maxContentBytes, Promise promise);

    /**
     * entryPath is nullable, so callers may leave it out.
     */
    @ReactMethod
    public abstract void unzipLimited(
            String zipPath,
            String targetDirectory,
            String password,
            double maxContentBytes,
            @Nullable String entryPath,
            Promise promise);

    @ReactMethod
    public abstract void unzipWithPassword(
            String zipPath,
            String targetDirectory,
            String password,
            @Nullable ReadableArray options,
            Promise promise);

    @ReactMethod
    public abstract void cancel(Promise promise);

    @ReactMethod
    public abstract void isPasswordProtected(String zipPath, Promise promise);

    @ReactMethod
    public abstract void getUncompressedSize(String destDir, String filePath, Promise promise);

    @ReactMethod
    public abstract void zipFiles(ReadableArray data, String destDir, double level, Promise promise);

    @ReactMethod
    public abstract void zipFilesWithPassword(ReadableArray files, String destDir, String method, String password, double level, Promise promise);

    @ReactMethod
    public abstract void zipFolderWithPassword(String folder, String destDir, String method, String password, double level, Promise promise);

    @ReactMethod
    public abstract void zipFolder(String pathToFolder, String destPath, double level, Promise promise);

    @ReactMethod
    public abstract void unzipAssets(String assetsPath, String targetPath, Promise promise);

    @ReactMethod
    public abstract void unzip(String filePath, String targetDirectory, String charset, @Nullable ReadableArray options, Promise promise);

    /**
     * The listener methods take no Promise and return nothing to JavaScript.
     */
    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod
    public abstract void removeListeners(double count);
}
