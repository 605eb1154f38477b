/*
 * Runs zip4j archive work for JS calls. Each bridge method wraps its work in a job that settle
 * runs on a thread pool, resolving with the job's result or rejecting with the code codeFor picks.
 * Reading calls open archives through open, which refuses paths that are not files, and extraction
 * checks every entry name with ZipSecurity before anything is written. The limited calls register
 * a cancellation flag in running, which cancel sets, and pass ZipExtractor a byte budget. Writing
 * calls build ZipParameters from a compression level and an optional encryption method.
 */
package com.zalvador;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * The "ZalvaDor" module on zip4j. Each call settles its promise off the caller's thread; a
 * rejection's code tells a wrong password, the size limit and a cancellation apart.
 */
public class ZipArchiveModule extends NativeZipArchiveSpec {
    /**
     * Rejection codes chosen by codeFor; E_ZIP covers any error it does not recognise.
     */
    static final String E_WRONG_PASSWORD = "E_WRONG_PASSWORD";
    static final String E_SIZE_LIMIT = "E_SIZE_LIMIT";
    static final String E_CANCELLED = "E_CANCELLED";
    static final String E_UNSAFE_ENTRY = "E_UNSAFE_ENTRY";
    static final String E_ZIP = "E_ZIP";

    /**
     * A cached pool starts threads on demand, so a long extraction does not hold back a later
     * listing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Cancellation flags of the limited operations still running. */
    private final Set<AtomicBoolean> running = ConcurrentHashMap.newKeySet();

    public ZipArchiveModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Work whose return value becomes the promise's resolution; anything it throws becomes a
     * rejection.
     */
    private interface Job {
        Object run() throws Exception;
    }

    /**
     * Work that receives the cancellation flag settleLimited registered for it.
     */
    private interface LimitedJob {
        Object run(AtomicBoolean cancelled) throws Exception;
    }

    private void settle(Promise promise, Job job) {
        // Catching Throwable means errors as well as exceptions reject instead of leaving the
        // promise unsettled; a null message is sent as the text "null".
        executor.execute(() -> {
            try {
                promise.resolve(job.run());
            } catch (Throwable error) {
                promise.reject(codeFor(error), String.valueOf(error.getMessage()));
            }
        });
    }

    /** The flag is registered before the job is queued, so a cancel() that follows reaches it. */
    private void settleLimited(Promise promise, LimitedJob job) {
        AtomicBoolean cancelled = new AtomicBoolean();
        running.add(cancelled);
        // The flag leaves running in the finally block on success or failure, so cancel only
        // reaches operations that have not finished.
        settle(promise, () -> {
            try {
                return job.run(cancelled);
            } finally {
                running.remove(cancelled);
            }
        });
    }

    /**
     * Walks the cause chain and the first recognised cause decides: a RuntimeException wrapping a
     * SecurityException gives E_UNSAFE_ENTRY, a WRONG_PASSWORD ZipException gives
     * E_WRONG_PASSWORD, and a plain IOException gives E_ZIP.
     */
    static String codeFor(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof ZipExtractor.SizeLimitException) return E_SIZE_LIMIT;
            if (cause instanceof InterruptedIOException) return E_CANCELLED;
            if (cause instanceof SecurityException) return E_UNSAFE_ENTRY;
            // A ZipException of another type does not end the walk; its causes are still checked.
            if (cause instanceof ZipException) {
                ZipException.Type type = ((ZipException) cause).getType();
                if (type == ZipException.Type.WRONG_PASSWORD || type == ZipException.Type.CHECKSUM_MISMATCH) {
                    return E_WRONG_PASSWORD;
                }
            }
        }
        return E_ZIP;
    }

    private static char[] chars(@Nullable String password) {
        // Null stays null, so the archive is opened without a password.
        return password == null ? null : password.toCharArray();
    }

    /** The archive a reading call opens; zip4j would take a missing file for a new, empty archive. */
    private static ZipFile open(String zipPath, @Nullable String password) throws FileNotFoundException {
        // A directory fails isFile too; a FileNotFoundException is not among codeFor's types, so
        // the rejection code is E_ZIP.
        if (!new File(zipPath).isFile()) throw new FileNotFoundException("No ZIP archive at " + zipPath);
        return new ZipFile(zipPath, chars(password));
    }

    /** Every name is checked before the first entry is written. */
    private static String extract(ZipFile zipFile, String targetDirectory) throws Exception {
        for (FileHeader header : zipFile.getFileHeaders()) {
            ZipSecurity.validateExtractPath(targetDirectory, header.getFileName());
        }
        ZipExtractor.extractAll(zipFile, targetDirectory);
        return targetDirectory;
    }

    @Override
    public void listContents(String zipPath, String scopeId, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = open(zipPath, null)) {
                WritableArray entries = Arguments.createArray();
                for (FileHeader header : zipFile.getFileHeaders()) {
                    WritableMap entry = Arguments.createMap();
                    entry.putString("name", header.getFileName());
                    // Bridge numbers are doubles, so sizes past 2^53 bytes lose precision.
                    entry.putDouble("size", header.getUncompressedSize());
                    entry.putBoolean("isDirectory", header.isDirectory());
                    entry.putBoolean("isEncrypted", header.isEncrypted());
                    entries.pushMap(entry);
                }
                return entries;
            }
        });
    }

    @Override
    public void isPasswordProtected(String zipPath, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = open(zipPath, null)) {
                return zipFile.isEncrypted();
            }
        });
    }

    @Override
    public void getUncompressedSize(String destDir, String filePath, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = open(filePath, null)) {
                double total = 0;
                for (FileHeader header : zipFile.getFileHeaders()) {
                    // Directory entries are skipped; an archive with no file entries resolves 0.
                    if (!header.isDirectory()) total += header.getUncompressedSize();
                }
                return total;
            }
        });
    }

    @Override
    public void unzip(String filePath, String targetDirectory, String charset, @Nullable ReadableArray options, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = open(filePath, null)) {
                // A null or empty charset keeps zip4j's default; an unknown name makes
                // Charset.forName throw, rejecting with E_ZIP.
                if (charset != null && !charset.isEmpty()) zipFile.setCharset(Charset.forName(charset));
                return extract(zipFile, targetDirectory);
            }
        });
    }

    @Override
    public void unzipWithPassword(String zipPath, String targetDirectory, String password, @Nullable ReadableArray options, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = open(zipPath, password)) {
                return extract(zipFile, targetDirectory);
            }
        });
    }

    @Override
    public void unzipAssets(String assetsPath, String targetPath, Promise promise) {
        settle(promise, () -> {
            // zip4j reads archives from files, so the asset is copied to the cache first.
            File copy = File.createTempFile("asset", ".zip", getReactApplicationContext().getCacheDir());
            try (InputStream input = getReactApplicationContext().getAssets().open(assetsPath)) {
                Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try (ZipFile zipFile = new ZipFile(copy)) {
                    return extract(zipFile, targetPath);
                }
            } finally {
                // Runs whether the copy, the open or the extraction failed; if createTempFile
                // itself fails it throws before the try, with no file to delete.
                copy.delete();
            }
        });
    }

    @Override
    public void verifyPasswordLimited(String zipPath, String password, double maxContentBytes, Promise promise) {
        settleLimited(promise, cancelled -> {
            try (ZipFile zipFile = open(zipPath, password)) {
                // The cast truncates: 1500.7 becomes 1500, and NaN becomes 0.
                ZipExtractor.verifyPasswordLimited(zipFile, (long) maxContentBytes, cancelled);
                // Resolves true only when verification returns; a wrong password, an exhausted
                // budget or a cancellation arrives as a rejection carrying its code.
                return true;
            }
        });
    }

    @Override
    public void unzipLimited(
            String zipPath,
            String targetDirectory,
            String password,
            double maxContentBytes,
            @Nullable String entryPath,
            Promise promise) {
        settleLimited(promise, cancelled -> {
            try (ZipFile zipFile = open(zipPath, password)) {
                List<FileHeader> headers = new ArrayList<>();
                // A named entry is taken as it is, even a directory; without a name, every file
                // entry is taken. An unknown name rejects with E_ZIP.
                if (entryPath != null) {
                    FileHeader header = zipFile.getFileHeader(entryPath);
                    if (header == null) throw new FileNotFoundException("No ZIP entry " + entryPath);
                    headers.add(header);
                } else {
                    for (FileHeader header : zipFile.getFileHeaders()) {
                        if (!header.isDirectory()) headers.add(header);
                    }
                }
                long budget = (long) maxContentBytes;
                // Both the size and every path are checked over the whole list before the first
                // entry is written, so a bad entry late in the list leaves nothing extracted.
                ZipExtractor.validateSize(headers, budget);
                for (FileHeader header : headers) {
                    ZipSecurity.validateExtractPath(targetDirectory, header.getFileName());
                }
                for (FileHeader header : headers) {
                    ZipExtractor.extractLimited(zipFile, targetDirectory, header, budget, cancelled);
                    // Each extraction gets what the earlier entries left: with a budget of 100 and
                    // entries of 30 and 50 bytes, the first call receives 100 and the second 70.
                    budget -= header.getUncompressedSize();
                }
                return targetDirectory;
            }
        });
    }

    @Override
    public void cancel(Promise promise) {
        // Sets the flags of operations registered so far and resolves at once without waiting for
        // them to stop; an operation started afterwards registers a fresh, unset flag.
        for (AtomicBoolean cancelled : running) cancelled.set(true);
        promise.resolve(null);
    }

    private static ZipParameters parameters(@Nullable String method, double level) {
        ZipParameters parameters = new ZipParameters();
        CompressionLevel compression = null;
        // The cast truncates, so 5.7 picks level 5; a level no constant carries leaves compression
        // null.
        for (CompressionLevel value : CompressionLevel.values()) {
            if (value.getLevel() == (int) level) compression = value;
        }
        if (compression == null) throw new IllegalArgumentException("Compression level must be 0-9: " + level);
        parameters.setCompressionLevel(compression);
        // A folder's contents go to the archive's root.
        parameters.setIncludeRootFolder(false);
        // Without a method nothing is encrypted; an unknown method name throws
        // IllegalArgumentException, which rejects with E_ZIP.
        if (method == null) return parameters;
        parameters.setEncryptFiles(true);
        switch (method) {
            case "STANDARD":
                parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                break;
            case "AES-128":
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_128);
                break;
            case "AES-256":
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                break;
            default:
                throw new IllegalArgumentException("Unknown encryption method: " + method);
        }
        return parameters;
    }

    private static List<File> files(ReadableArray paths) {
        List<File> files = new ArrayList<>();
        // Paths become File objects exactly as given; nothing here checks that they exist.
        for (int i = 0; i < paths.size(); i++) files.add(new File(paths.getString(i)));
        return files;
    }

    @Override
    public void zipFiles(ReadableArray data, String destDir, double level, Promise promise) {
        settle(promise, () -> {
            // The archive is closed by try-with-resources before the path is returned, so the
            // promise resolves only after closing succeeds.
            try (ZipFile zipFile = new ZipFile(destDir)) {
                zipFile.addFiles(files(data), parameters(null, level));
            }
            return destDir;
        });
    }

    @Override
    public void zipFilesWithPassword(ReadableArray files, String destDir, String method, String password, double level, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = new ZipFile(destDir, chars(password))) {
                zipFile.addFiles(files(files), parameters(method, level));
            }
            return destDir;
        });
    }

    @Override
    public void zipFolder(String pathToFolder, String destPath, double level, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = new ZipFile(destPath)) {
                zipFile.addFolder(new File(pathToFolder), parameters(null, level));
            }
            return destPath;
        });
    }

    @Override
    public void zipFolderWithPassword(String folder, String destDir, String method, String password, double level, Promise promise) {
        settle(promise, () -> {
            try (ZipFile zipFile = new ZipFile(destDir, chars(password))) {
                zipFile.addFolder(new File(folder), parameters(method, level));
            }
            return destDir;
        });
    }

    @Override
    public void addListener(String eventName) {
        // Nothing is emitted to JS; the method exists for NativeEventEmitter.
    }

    @Override
    public void removeListeners(double count) {
        // Nothing is emitted to JS; the method exists for NativeEventEmitter.
    }
}
