package com.elvinia.applog

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.system.exitProcess
import org.json.JSONObject

/**
 * Postmortem crash capture. Two paths:
 *
 * 1. **Java/Kotlin** — a default `UncaughtExceptionHandler` writes the stack
 *    to a pending file, then chains to whatever handler was installed before;
 *    with no prior handler the process is killed.
 * 2. **Native / ANR / OOM-kill** — on a later run we ask
 *    `ActivityManager.getHistoricalProcessExitReasons` (API 30+) and turn each
 *    new (after a high-water mark) entry into a typed crash event. Native
 *    exits carry a rendered tombstone, ANRs their trace text.
 *
 * [collect] reads both the pending java files and the historical exit reasons.
 */
internal object CrashCapture {
    private const val TAG = "AppLog"
    private const val PREFS = "applog.crash"
    private const val LAST_EXIT_TS = "lastExitTs"
    /** Report cap (256 KB). */
    private const val REPORT_MAX = 256 * 1024
    /** A java throw & a process exit within this window are the same crash. */
    private const val SAME_CRASH_MS = 10_000L
    /** First-run lookback for exit reasons (don't re-report ancient kills). */
    private const val FIRST_RUN_LOOKBACK_MS = 24L * 60 * 60 * 1000

    private fun pendingDir(ctx: Context): File = File(ctx.filesDir, "logs/crash-pending")

    @Volatile private var installed = false

    fun install(ctx: Context) {
        if (installed) return

        installed = true

        val app = ctx.applicationContext
        val prior = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Durable-write FIRST (synchronous file I/O — the only thing
            // guaranteed to run before the process dies), then chain.
            runCatching { writeJavaCrash(app, thread, throwable) }
            prior?.uncaughtException(thread, throwable)
                ?: run {
                    // With no prior handler, the process is ended here; exitProcess covers the
                    // case where killProcess returns.
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(10)
                }
        }
    }

    /** Writes the pending java crash as a durable JSON file. */
    private fun writeJavaCrash(ctx: Context, thread: Thread, throwable: Throwable) {
        val now = System.currentTimeMillis()
        val report = "thread: ${thread.name}\n${Log.getStackTraceString(throwable)}"
            .take(REPORT_MAX)
        val obj = JSONObject()
            .put("t", now)
            .put("ev", "crash")
            .put("kind", "java")
            .put("fatal", true)
            .put("msg", "${throwable.javaClass.name}: ${throwable.message ?: ""}".take(500))
            .put("report", report)
            .put("ts_crash", now) // uncaughtException ≈ crash instant (dedupe key)

        val dir = pendingDir(ctx).apply { mkdirs() }
        // The millisecond timestamp in the name makes the name sort match write order, and two
        // crashes in the same millisecond share one file.
        FileOutputStream(File(dir, "java-$now.json")).use { out ->
            out.write(obj.toString().toByteArray())
            // Forces the bytes to disk before the process is killed below.
            out.fd.sync()
        }
    }

    /**
     * Collects pending java crashes + new exit reasons since the
     * high-water mark. Returns ready crash events; deletes consumed java files
     * and advances the mark.
     */
    fun collect(ctx: Context): List<String> {
        val out = mutableListOf<String>()
        val javaTimes = mutableListOf<Long>() // for exit-reason dedup

        pendingDir(ctx).listFiles()?.sortedBy { it.name }?.forEach { f ->
            try {
                val obj = JSONObject(f.readText())
                // A file without ts_crash yields 0, which never falls within 10 s of a real exit
                // timestamp.
                javaTimes += obj.optLong("ts_crash")
                // "t" becomes the report time, while "ts_crash" keeps the crash instant for dedup.
                obj.put("t", System.currentTimeMillis()) // report time
                out += obj.toString()
            } catch (ex: Exception) {
                Log.w(TAG, "crash file ${f.name}: ${ex.message}")
            }
            // A file is deleted even when it fails to parse, so a corrupt file is not retried on
            // every collect.
            f.delete()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                out += exitHistory(ctx, javaTimes)
            } catch (ex: Exception) {
                Log.w(TAG, "exit history: ${ex.message}")
            }
        }

        return out
    }

    /** `getHistoricalProcessExitReasons` → crash events for new exits of our own process. */
    @Suppress("NewApi") // ApplicationExitInfo — API 30; only called under SDK_INT >= 30
    private fun exitHistory(ctx: Context, javaTimes: List<Long>): List<String> {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return emptyList()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // With no saved mark, only exits from the last 24 hours count.
        val mark = prefs.getLong(LAST_EXIT_TS, now - FIRST_RUN_LOOKBACK_MS)

        // A null package means this app's own package, pid 0 means every pid, and at most 16 of
        // the most recent exits are returned, so older ones are never seen.
        val exits = am.getHistoricalProcessExitReasons(null, 0, 16)
            // This process only.
            .filter { it.timestamp > mark && it.processName == ctx.packageName }
            .sortedBy { it.timestamp }
        if (exits.isEmpty()) return emptyList()

        // The mark is saved before any event is built, and it moves to the newest exit seen, so
        // the next collect never returns these exits again.
        prefs.edit().putLong(LAST_EXIT_TS, exits.maxOf { it.timestamp }).apply()

        val out = mutableListOf<String>()
        for (e in exits) {
            val kind = when (e.reason) {
                ApplicationExitInfo.REASON_ANR -> "anr"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                ApplicationExitInfo.REASON_LOW_MEMORY -> "oom"
                ApplicationExitInfo.REASON_CRASH -> {
                    // Skipped if already captured in-process (within 10 s).
                    if (javaTimes.any { abs(it - e.timestamp) < SAME_CRASH_MS }) null else "java"
                }
                else -> null // other exits → no event
            } ?: continue

            // A missing or unreadable trace leaves the report empty instead of dropping the event.
            val bytes = try {
                e.traceInputStream?.use { it.readBytes() }
            } catch (ex: Exception) {
                null
            }
            val report = when (kind) {
                "native" -> bytes?.let { Tombstone.render(it, REPORT_MAX) } ?: ""
                "anr" -> bytes?.toString(Charsets.UTF_8)?.take(REPORT_MAX) ?: ""
                else -> ""
            }

            out += JSONObject()
                .put("t", now)
                .put("ev", "crash")
                .put("kind", kind)
                .put("fatal", true)
                .put("msg", (e.description ?: kind).take(500))
                .put("report", report)
                .put("ts_crash", e.timestamp)
                .put("importance", e.importance)
                .put("pss_kb", e.pss)
                .put("rss_kb", e.rss)
                .toString()
        }
        return out
    }
}
