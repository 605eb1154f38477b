package com.elvinia.applog

import android.content.Context
import android.os.Build
import java.io.File
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

/**
 * Builds the gzipped NDJSON bundle for an upload: the manifest as the
 * FIRST line, then the selected log lines, at most GZ_MAX bytes of gzip.
 * Given the log files and options, it selects lines, trims to fit, gzips,
 * and returns the file's path and sha256, or null when there is nothing
 * to upload.
 */
internal object UploadBundle {
    private const val GZ_MAX = 5_177_344L
    private const val RAW_MAX_DEFAULT = 16L * 1024 * 1024
    private val T_PREFIX = Regex("^\\{\"t\":(\\d+)")

    fun dir(ctx: Context) = File(ctx.cacheDir, "applog-upload")

    fun build(ctx: Context, keyFiles: List<File>, opts: Map<String, Any?>, droppedLines: Long): Map<String, Any?>? {
        val sinceT = (opts["sinceT"] as? Number)?.toLong() ?: 0L
        val onlyIfEvent = opts["onlyIfEvent"] as? Boolean ?: true
        var rawMax = (opts["rawMax"] as? Number)?.toLong() ?: RAW_MAX_DEFAULT
        @Suppress("UNCHECKED_CAST") val mf = (opts["manifest"] as? Map<String, Any?>) ?: emptyMap()
        val uploadId = mf["upload_id"] as? String
            ?: throw IllegalArgumentException("manifest.upload_id required")
        // The id becomes the file name and must be 26 uppercase base32 chars without I, L, O or U.
        require(uploadId.matches(Regex("^[0-9A-HJKMNP-TV-Z]{26}$"))) { "bad upload_id" }

        val out = dir(ctx)
        out.mkdirs()
        // Earlier bundles are removed even when build then returns null.
        out.listFiles()?.forEach { it.delete() }

        // Up to three attempts, halving the raw budget whenever the gzip
        // comes out above GZ_MAX.
        repeat(3) {
            val sel = select(keyFiles, sinceT, rawMax)
            if (sel.lines.isEmpty()) return null
            // onlyIfEvent: skip the upload when there were no errors or crashes.
            if (onlyIfEvent && sel.errors == 0 && sel.crashes == 0) return null

            val gz = File(out, "$uploadId.ndjson.gz")
            val sha = MessageDigest.getInstance("SHA-256")
            val manifest = JSONObject()
                .put("t", System.currentTimeMillis()).put("ev", "manifest").put("v", 1)
            // Manifest entries may replace t, ev or v, but the device and selection fields written
            // after them always win.
            for ((k, v) in mf) manifest.put(k, v ?: JSONObject.NULL)
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            manifest.put("platform", "android").put("os", "Android ${Build.VERSION.RELEASE}")
                .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("app_version", pi.versionName).put("build", pi.versionCode.toString())
                .put("time_from", sel.firstT).put("time_to", sel.lastT)
                .put("lines", sel.lines.size).put("dropped", droppedLines)
                .put("truncated", sel.truncated)

            // The digest sits beneath the gzip stream, so the sha256 covers the compressed file
            // bytes, and it is read only after use closes the stream and writes the gzip trailer.
            GZIPOutputStream(DigestOutputStream(gz.outputStream(), sha)).use { g ->
                g.write((manifest.toString() + "\n").toByteArray(Charsets.UTF_8))
                for (l in sel.lines) { g.write(l.toByteArray(Charsets.UTF_8)); g.write('\n'.code) }
            }
            if (gz.length() <= GZ_MAX) return mapOf(
                "path" to gz.absolutePath,
                "sha256" to sha.digest().joinToString("") { "%02x".format(it) },
                "size" to gz.length(), "lines" to sel.lines.size,
                "timeFrom" to sel.firstT, "timeTo" to sel.lastT, "lastT" to sel.lastT,
                "truncated" to sel.truncated, "errors" to sel.errors, "crashes" to sel.crashes,
            )
            gz.delete()
            // The raw budget halves on each attempt, e.g. 16 MiB, then 8 MiB, then 4 MiB.
            rawMax /= 2
        }
        throw IllegalStateException("bundle above $GZ_MAX bytes even after truncation")
    }

    private class Selection {
        val lines = ArrayDeque<String>(); var bytes = 0L
        var firstT = 0L; var lastT = 0L
        var errors = 0; var crashes = 0; var truncated = false
    }

    private fun select(keyFiles: List<File>, sinceT: Long, rawMax: Long): Selection {
        val sel = Selection()
        for (f in keyFiles) f.useLines { seq ->
            for (l in seq) {
                // Lines whose first key is not a numeric "t" are skipped.
                val t = T_PREFIX.find(l)?.groupValues?.get(1)?.toLongOrNull() ?: continue
                if (t <= sinceT) continue
                // The size counts string chars plus the newline, not UTF-8 bytes.
                sel.lines.addLast(l); sel.bytes += l.length + 1
                if (t > sel.lastT) sel.lastT = t
            }
        }
        // Trim oldest (FIFO) until the raw size fits, keeping at least one line.
        while (sel.bytes > rawMax && sel.lines.size > 1) {
            sel.bytes -= sel.lines.removeFirst().length + 1
            sel.truncated = true
        }
        // firstT is taken after trimming so it reflects only the kept lines.
        for (l in sel.lines) {
            val t = T_PREFIX.find(l)?.groupValues?.get(1)?.toLongOrNull() ?: continue
            // Zero means unset.
            if (sel.firstT == 0L || t < sel.firstT) sel.firstT = t
            when {
                // A line matching both crash and error counts only as a crash.
                l.contains("\"ev\":\"crash\"") -> sel.crashes++
                // late-handled rejections are not counted as errors
                l.contains("\"ev\":\"error\"") -> if (!l.contains("rejection-handled-late")) sel.errors++
            }
        }
        return sel
    }
}
