/*
 * Extracts entries from a zip4j ZipFile into a directory, with a second path that enforces a byte
 * limit and honours cancellation. extractAll runs extractEntry for each header in order, and an
 * exception stops the loop, leaving earlier entries on disk. The limited path first checks
 * declared sizes with validateSize, then streams bytes through readLimited, which recounts them
 * against the limit and the declared size. Cancellation is a caller-owned AtomicBoolean, checked
 * together with the thread's interrupt flag.
 */
package com.zalvador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public final class ZipExtractor {
    private ZipExtractor() {}

    public static final class SizeLimitException extends IOException {
        public SizeLimitException() {
            super("Archive contents exceed the preview limit");
        }
    }

    public static void extractAll(ZipFile zipFile, String destDir) throws Exception {
        File destDirFile = new File(destDir);
        if (!destDirFile.exists()) {
            destDirFile.mkdirs();
        }
        for (FileHeader fileHeader : zipFile.getFileHeaders()) {
            extractEntry(zipFile, destDir, fileHeader);
        }
    }

    public static void extractEntry(ZipFile zipFile, String destDir, FileHeader fileHeader) throws Exception {
        String fileName = fileHeader.getFileName();
        ZipSecurity.validateExtractPath(destDir, fileName);
        File outputFile = new File(destDir, fileName);
        String canonicalOut = outputFile.getCanonicalPath();
        String canonicalDest = new File(destDir).getCanonicalPath();
        // An entry that resolves to the destination itself is handled like a directory: nothing is
        // written, and mkdirs is skipped for it.
        if (fileHeader.isDirectory() || canonicalOut.equals(canonicalDest)) {
            if (!canonicalOut.equals(canonicalDest)) {
                outputFile.mkdirs();
            }
            return;
        }
        zipFile.extractFile(fileHeader, destDir, ZipSecurity.createExtractParameters());
    }

    public static void validateSize(Iterable<FileHeader> headers, long maxContentBytes) throws IOException {
        long total = 0;
        for (FileHeader header : headers) {
            if (header.isDirectory()) continue;
            long size = header.getUncompressedSize();
            if (size < 0) throw new IOException("Invalid ZIP entry size");
            // Comparing against the remaining budget avoids the overflow that total + size could
            // cause; with a limit of 100 and 60 already counted, a 50-byte entry fails because 50
            // > 40.
            if (size > maxContentBytes - total) throw new SizeLimitException();
            total += size;
        }
    }

    public static void verifyPasswordLimited(
            ZipFile zipFile,
            long maxContentBytes,
            AtomicBoolean cancelled
    ) throws Exception {
        validateSize(zipFile.getFileHeaders(), maxContentBytes);
        // Verify the password by reading the smallest encrypted regular entry.
        FileHeader smallest = null;
        for (FileHeader header : zipFile.getFileHeaders()) {
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Operation cancelled");
            }
            if (!header.isEncrypted() || header.isDirectory()) continue;
            byte[] external = header.getExternalFileAttributes();
            // Entries flagged as symlinks by this attribute test, the same one extractLimited
            // rejects, are never picked for the check.
            if (external != null && external.length >= 4 && ((external[3] & 0xF0) == 0xA0)) continue;
            if (smallest == null || header.getUncompressedSize() < smallest.getUncompressedSize()) {
                smallest = header;
            }
        }
        if (smallest == null) {
            // An archive with no encrypted regular entry cannot confirm a password, so this is
            // reported as a failure rather than a success.
            throw new ZipException("No encrypted regular ZIP entry", ZipException.Type.CHECKSUM_MISMATCH);
        }
        // A null sink makes readLimited decode and count the bytes without storing them.
        readLimited(zipFile, smallest, maxContentBytes, cancelled, null);
    }

    public static void extractLimited(
            ZipFile zipFile,
            String destDir,
            FileHeader fileHeader,
            long maxContentBytes,
            AtomicBoolean cancelled
    ) throws Exception {
        String fileName = fileHeader.getFileName();
        ZipSecurity.validateExtractPath(destDir, fileName);
        byte[] external = fileHeader.getExternalFileAttributes();
        if (external != null && external.length >= 4 && ((external[3] & 0xF0) == 0xA0)) {
            throw new SecurityException("Symlink entries cannot be previewed");
        }
        File output = new File(destDir, fileName);
        String canonicalOut = output.getCanonicalPath();
        String canonicalDest = new File(destDir).getCanonicalPath();
        // Only a regular file can be previewed, so directories and names resolving to destDir
        // itself are refused rather than skipped.
        if (fileHeader.isDirectory() || canonicalOut.equals(canonicalDest)) {
            throw new SecurityException("Selected entry is not a regular file");
        }
        File parent = output.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create extraction directory");
        try (FileOutputStream sink = new FileOutputStream(output)) {
            readLimited(zipFile, fileHeader, maxContentBytes, cancelled, sink);
        } catch (Throwable error) {
            // The stream is already closed when the catch runs, so the partial file can be
            // deleted; a failed delete replaces the original error.
            if (output.exists() && !output.delete()) throw new IOException("Failed to clean incomplete ZIP entry");
            throw error;
        }
    }

    private static void readLimited(
            ZipFile zipFile,
            FileHeader fileHeader,
            long maxContentBytes,
            AtomicBoolean cancelled,
            OutputStream sink
    ) throws Exception {
        if (cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Operation cancelled");
        }
        try (InputStream input = zipFile.getInputStream(fileHeader)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            // An interrupt ends the loop and reaches the throw after it; cancellation is also
            // checked right after each read, so a chunk read during cancellation is never written.
            while (!cancelled.get() && !Thread.currentThread().isInterrupted()) {
                int read;
                try {
                    read = input.read(buffer);
                } catch (ZipException error) {
                    // Only a wrong-password error is wrapped into a plain IOException that keeps
                    // the cause; other zip4j errors propagate unchanged.
                    if (error.getType() == ZipException.Type.WRONG_PASSWORD) {
                        throw new IOException("ZIP content verification failed", error);
                    }
                    throw error;
                }
                if (read < 0) {
                    // The stream must end exactly at the header's size: an entry declaring 1000
                    // bytes that yields 900 fails here, which keeps real output consistent with
                    // what validateSize counted.
                    if (total != fileHeader.getUncompressedSize()) {
                        throw new IOException("ZIP entry size mismatch");
                    }
                    return;
                }
                if (cancelled.get()) throw new InterruptedIOException("Operation cancelled");
                // total covers only this entry, so the streamed limit applies per entry, and the
                // remaining-budget form again avoids overflow.
                if (read > maxContentBytes - total) throw new SizeLimitException();
                if (sink != null) sink.write(buffer, 0, read);
                total += read;
            }
            throw new InterruptedIOException("Operation cancelled");
        }
    }
}
