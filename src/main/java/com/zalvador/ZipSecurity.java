/*
 * Static checks for extraction: validateExtractPath compares canonical paths, and
 * createExtractParameters builds zip4j unzip settings with symbolic-link extraction turned off.
 */
package com.zalvador;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.model.UnzipParameters;

/**
 * Guards extraction: an entry must land inside the destination directory, and symbolic links are
 * never extracted as links.
 */
public final class ZipSecurity {
    private ZipSecurity() {}

    public static void validateExtractPath(String destDir, String entryName) throws IOException {
        String canonicalDest = new File(destDir).getCanonicalPath();
        String canonicalEntry = new File(destDir, entryName).getCanonicalPath();
        // With destination /data/out, entry ../x resolves to /data/x and throws; the appended
        // separator keeps /data/out2/a from passing as a prefix match.
        if (!canonicalEntry.equals(canonicalDest) && !canonicalEntry.startsWith(canonicalDest + File.separator)) {
            throw new SecurityException("Entry is outside of the target dir: " + entryName);
        }
    }

    public static UnzipParameters createExtractParameters() {
        UnzipParameters parameters = new UnzipParameters();
        parameters.setExtractSymbolicLinks(false);
        return parameters;
    }
}
