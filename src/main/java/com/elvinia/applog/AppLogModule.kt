package com.elvinia.applog

import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import org.json.JSONArray
import org.json.JSONObject

/**
 * App-side append-only NDJSON writer. JS hands over lines that are already
 * serialized; a single-thread queue appends them to app-key-N.jsonl /
 * app-detail-N.jsonl under filesDir/logs, rotating by byte size at write time.
 * flush() reports whether the queue drained within the timeout; exportBundle
 * assembles a header line plus every log file in the cache dir for sharing.
 */
class AppLogModule : Module() {
    private val ioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "applog").apply { isDaemon = true }
    }
    // Bundle assembly waits on the ioExecutor drain; that must never run ON the
    // drain thread (the work it waits for would queue behind it).
    private val waitScope = CoroutineScope(
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "applog-wait").apply { isDaemon = true }
        }.asCoroutineDispatcher() + SupervisorJob()
    )
    private val lock = Any()
    private var profile = "test"

    // Byte cap for the active file and number of files kept per stream.
    private fun budget(kind: String): Pair<Long, Int> {
        if (kind == "key") {
            // Key streams keep 3 files of 2 MiB under prod or 4 MiB otherwise. Detail keeps 11
            // files of 4 MiB.
            return if (profile == "prod") Pair(2097152L, 3)
                   else Pair(4194304L, 3)
        }
        return Pair(4194304L, 11)
    }
    private val dropped = mutableMapOf("key" to 0L, "detail" to 0L)
    private var writeErrors = 0
    private var lastError = ""
    // Bytes queued for append but not yet written; checked against PENDING_MAX on
    // every write().
    private var pendingBytes: Long = 0
    // Crash markers are collected once per process, on the first open().
    @Volatile private var crashesCollected = false

    private val context get() = appContext.reactContext

    private fun dir(): File? {
        val base = context ?: return null
        return File(base.filesDir, "logs").apply {
            if (!isDirectory && !mkdirs()) { fail("cannot create $absolutePath"); return null }
        }
    }

    private fun file(d: File, name: String, n: Int) = File(d, "app-$name-$n.jsonl")

    private fun fail(msg: String) {
        // Writer failures are counted and surfaced in the status, never thrown.
        synchronized(lock) { writeErrors++; lastError = msg }
        Log.w(TAG, msg)
    }

    /** Append one batch to the stream's index-0 file, rotating first when the
     *  batch would push a non-empty active file past its byte cap. */
    fun append(name: String, bytes: ByteArray) {
        val d = dir() ?: return
        val (perName, maxFiles) = budget(name)
        try {
            val active = file(d, name, 0)
            val activeLen = active.length()
            // Rotation happens only when the active file already holds data, so a batch larger
            // than the cap still lands whole in an empty file. With the prod key cap of 2097152,
            // an active file of 2000000 bytes and a batch of 200000 bytes triggers a rotation.
            if (activeLen > 0 && activeLen + bytes.size > perName) {
                // Drop the oldest file, then shift every remaining index up by one.
                file(d, name, maxFiles - 1).delete()
                // Renames run from the highest index down so no file is overwritten. With maxFiles
                // 3, index 2 is deleted, then 1 becomes 2 and 0 becomes 1, and the append below
                // creates a fresh index 0.
                for (idx in maxFiles - 2 downTo 0) {
                    val src = file(d, name, idx)
                    if (src.exists()) src.renameTo(file(d, name, idx + 1))
                }
            }
            FileOutputStream(active, /* append */ true).use { it.write(bytes) }
        } catch (e: Exception) {
            fail("append $name: ${e.message}")
        }
    }

    // Oldest/newest line timestamps of one file; reads only the first line and the
    // last 64 KiB so a large rotated file is never loaded whole.
    private fun timeRange(f: File): Pair<Long?, Long?> {
        // Yields null for a missing line, an unparsable line, or a missing or non-positive "t".
        fun t(line: String?): Long? = try { line?.let { JSONObject(it).optLong("t").takeIf { v -> v > 0 } } } catch (e: Exception) { null }
        val first = f.bufferedReader().use { it.readLine() }
        val last = RandomAccessFile(f, "r").use { raf ->
            val start = maxOf(0L, raf.length() - 65536)
            raf.seek(start)
            // Fits in an Int because the window is at most 65536 bytes.
            val buf = ByteArray((raf.length() - start).toInt())
            raf.readFully(buf)
            // The 64 KiB window may start mid-line. If the last line is longer than that, only its
            // tail is read and t() yields null.
            String(buf, Charsets.UTF_8).trimEnd('\n').substringAfterLast('\n')
        }
        return Pair(t(first), t(last))
    }

    /** Existing key files, from the highest index (oldest) down to 0 (newest). */
    private fun keyFiles(d: File): List<File> = (15 downTo 0).map { file(d, "key", it) }.filter { it.exists() }

    // Waits until everything queued before this call has been appended.
    private fun flush(timeoutMs: Long = 3000L): Map<String, Any> {
        var drained = false
        try {
            // The empty task runs on the same single thread as every append, so it finishes only
            // after all earlier tasks. A timeout or any other failure leaves drained false.
            ioExecutor.submit {}.get(timeoutMs, TimeUnit.MILLISECONDS)
            drained = true
        } catch (e: Exception) {
        }
        return status(drained)
    }

    override fun definition() = ModuleDefinition {
        Name("AppLog")

        OnCreate { context?.let { CrashCapture.install(it) } }

        // Sets the profile; the first open() of a process also collects crash
        // markers left by the previous process.
        Function("open") { p: String ->
            synchronized(lock) { profile = if (p == "prod") "prod" else "test" }
            context?.let { ctx ->
                if (!crashesCollected) {
                    crashesCollected = true
                    ioExecutor.execute {
                        CrashCapture.collect(ctx).forEach { append("key", (it + "\n").toByteArray(Charsets.UTF_8)) }
                    }
                }
            }
            // This status reports drained without waiting on the queue.
            status(drained = true)
        }

        // Drains the queue, then builds an upload bundle from the key files.
        AsyncFunction("buildUploadBundle") { js: Map<String, Any?> ->
            val fresh = flush()
            val ctx = context ?: throw IllegalStateException("no context")
            val d = dir() ?: throw IllegalStateException("log off: $lastError")
            // The dropped key count is taken from the status produced right after the drain.
            val declaredKey = (fresh["dropped"] as? Map<*, *>)?.get("key") as Long? ?: 0L
            UploadBundle.build(ctx, keyFiles(d), js, declaredKey)
        }.runOnQueue(waitScope)

        // Deletes a bundle only if it lives directly in the upload bundle dir.
        AsyncFunction("discardUploadBundle") { dir: String ->
            context?.let { ctx ->
                val bundle = File(dir)
                // Canonical paths resolve ".." and symlinks before comparing. The && means delete
                // runs only when the parent matches.
                bundle.parentFile?.canonicalPath == UploadBundle.dir(ctx).canonicalPath &&
                    bundle.delete()
            } ?: false
        }.runOnQueue(waitScope)

        // write(kind, ndjson): admits a batch against the pending cap and queues it
        // for append.
        Function("write") { kind: String, ndjson: String ->
            if (ndjson.isEmpty()) return@Function
            val name = if (kind == "key") "key" else "detail"
            val bytes = ndjson.toByteArray(Charsets.UTF_8)
            // Admit atomically so two concurrent write() calls cannot both read
            // the same headroom below the cap and race pendingBytes past PENDING_MAX.
            synchronized(lock) {
                // The production profile keeps key lines only.
                if (profile == "prod" && name == "detail") return@Function
                // With PENDING_MAX 4194304, 4000000 pending bytes plus a 300000-byte batch exceeds
                // the cap, so the batch is dropped.
                if (pendingBytes + bytes.size > PENDING_MAX) {
                    // Over the pending cap: the whole batch is dropped and its lines counted.
                    dropped[name] = (dropped[name] ?: 0L) + ndjson.count { it == '\n' }
                    return@Function
                }
                // The reservation is always released after append, because append catches its own
                // exceptions and returns early when there is no dir.
                pendingBytes += bytes.size
            }
            ioExecutor.execute {
                append(name, bytes)
                // Released once the batch has been appended.
                synchronized(lock) { pendingBytes -= bytes.size }
            }
        }

        // flush(): waits for the queue to drain and returns the writer status.
        AsyncFunction("flush") {
            flush()
        }.runOnQueue(waitScope)

        // exportBundle(jsManifest): drains the queue, then writes a header line
        // followed by the complete lines of every key and detail file into the
        // cache dir.
        AsyncFunction("exportBundle") { js: Map<String, Any?> ->
            val drainState = flush()
            val ctx = context ?: throw IllegalStateException("no context")
            val d = dir() ?: throw IllegalStateException("log off: $lastError")

            val files = JSONArray()
            val missing = JSONArray()
            val included = mutableListOf<File>()
            for (name in listOf("key", "detail")) {
                // Indexes 15 down to 0 cover the largest budget of 11 files (0..10), listed oldest
                // first.
                val names = (15 downTo 0).map { file(d, name, it) }
                    .filter { it.exists() }
                if (names.isEmpty()) {
                    // Record a stream that has no file at all.
                    missing.put("app-$name: no file")
                    continue
                }
                for (f in names) {
                    val (firstT, lastT) = timeRange(f)
                    files.put(JSONObject().put("name", f.name).put("bytes", f.length())
                        .put("firstT", firstT).put("lastT", lastT))
                    included.add(f)
                }
            }
            if (drainState["drained"] != true)
                missing.put("app: queue not drained within timeout; newest lines may be absent")

            val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            val manifest = JSONObject()
                .put("t", System.currentTimeMillis())
                .put("ev", "export.header")
                .put("platform", "android")
                .put("version", packageInfo.versionName)
                .put("build", packageInfo.versionCode.toString())
                .put("writer", JSONObject(drainState))
                .put("js", JSONObject(js))
                .put("files", files)
                .put("missing", missing)

            // Only the newest export is kept in the cache dir.
            val cache = File(ctx.cacheDir, "applog-export").apply {
                mkdirs()
                // Clearing the directory leaves only the bundle written below.
                listFiles()?.forEach { it.delete() }  // clear prior bundles
            }
            // The name uses whole seconds, so two exports within the same second share one name.
            val out = File(cache, "myzio-logs-${System.currentTimeMillis() / 1000}.jsonl")
            out.outputStream().use { os ->
                os.write((manifest.toString() + "\n").toByteArray(Charsets.UTF_8))
                for (f in included) {
                    val bytes = f.readBytes()
                    val lastNl = bytes.lastIndexOf('\n'.code.toByte())
                    // Only bytes up to the last newline are copied, so a partial trailing line is
                    // left out. A file with no newline contributes nothing.
                    if (lastNl >= 0) os.write(bytes, 0, lastNl + 1)
                }
            }
            out.absolutePath
        }.runOnQueue(waitScope)
    }

    /** Writer status returned by open() and flush(). */
    private fun status(drained: Boolean): Map<String, Any> = synchronized(lock) {
        // dir() may call fail(), which takes lock again. This is fine because JVM monitors are
        // reentrant.
        mapOf(
            "role" to "app",
            "profile" to profile,
            "ok" to (dir() != null),
            "dir" to (dir()?.absolutePath ?: ""),
            "drained" to drained,
            "pendingBytes" to pendingBytes,
            "dropped" to dropped.toMap(),
            "writeErrors" to writeErrors,
            "lastError" to lastError,
        )
    }

    private companion object {
        const val PENDING_MAX = 4194304L
        const val TAG = "AppLog"
    }
}
