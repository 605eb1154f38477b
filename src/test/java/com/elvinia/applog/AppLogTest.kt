/*
 * Robolectric tests of the AppLog module through the host's JS calls. They cover per-profile
 * writes into files under filesDir/logs, exports and gzip upload bundles built from those files,
 * and crash records that a fresh host start carries into the key log.
 */
package com.elvinia.applog

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.elvinia.dragon.host
import com.elvinia.dragon.js
import expo.modules.JsError
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * The directory where the module keeps its log files and the crash-pending folder.
   */
  private val logs get() = File(app.filesDir, "logs")

  @Before
  fun startHost() {
    host.start()
  }

  private fun write(kind: String, ndjson: String) = host.call("AppLog", "write", kind, ndjson).get()

  /**
   * Builds one NDJSON record with a trailing newline: line(1, "a") gives {"t":1,"ev":"a"}.
   */
  private fun line(t: Long, ev: String) = "{\"t\":$t,\"ev\":\"$ev\"}\n"

  private fun bundle(opts: Map<String, Any?>) = js("AppLog", "buildUploadBundle", opts) as Map<*, *>?

  private val manifest = mapOf("upload_id" to "01HZX3K5Q8R9S2T4V6W7Y8Z0AB")

  @Test
  fun writesByProfileDropsOverTheCapAndRotatesAtTheBudget() {
    // Opening returns a map naming the active profile, and writes land in app-<kind>-0.jsonl.
    assertEquals("test", (host.call("AppLog", "open", "test").get() as Map<*, *>)["profile"])
    write("key", "k1\n")
    write("detail", "d1\n")
    js("AppLog", "flush")
    assertEquals("k1\n", File(logs, "app-key-0.jsonl").readText())
    assertEquals("d1\n", File(logs, "app-detail-0.jsonl").readText())

    host.call("AppLog", "open", "prod").get()
    write("detail", "d2\n")
    write("key", "x".repeat(4_194_304) + "\ny\n")
    val status = js("AppLog", "flush") as Map<*, *>
    // Under prod the detail write leaves app-detail-0 unchanged, and the key write that exceeds
    // the cap counts both of its lines as dropped.
    assertEquals("d1\n", File(logs, "app-detail-0.jsonl").readText())
    assertEquals(2L, (status["dropped"] as Map<*, *>)["key"])

    // The prod key budget is 2 MiB: the second batch rotates the first to index 1.
    val big = "z".repeat(1_500_000) + "\n"
    write("key", big)
    write("key", big)
    js("AppLog", "flush")
    assertEquals(big, File(logs, "app-key-0.jsonl").readText())
    // Each batch is 1,500,001 bytes: the first fits after k1 under 2,097,152 bytes, and the second
    // would pass the budget, so the file rotates.
    assertEquals("k1\n$big", File(logs, "app-key-1.jsonl").readText())
  }

  @Test
  fun exportHoldsTheHeaderAndCompleteLinesOnly() {
    host.call("AppLog", "open", "test").get()
    write("key", line(1, "a") + "{\"t\":2,\"partial")
    write("detail", line(3, "b"))

    val path = js("AppLog", "exportBundle", mapOf("session" to "s1")) as String

    val lines = File(path).readLines()
    val header = JSONObject(lines[0])
    assertEquals("export.header", header.getString("ev"))
    assertEquals("s1", header.getJSONObject("js").getString("session"))
    // The header comes first with the passed map under js; the unterminated partial record is left
    // out, and key lines come before detail lines.
    assertEquals(listOf(line(1, "a").trim(), line(3, "b").trim()), lines.drop(1))
  }

  @Test
  fun uploadBundleIsAGzipWithTheManifestFirst() {
    host.call("AppLog", "open", "test").get()
    write("key", line(1000, "info") + line(2000, "error") + "not json\n")

    val result = bundle(mapOf("manifest" to manifest))!!

    val bytes = File(result["path"] as String).readBytes()
    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    // The returned digest is the lowercase hex SHA-256 of the gzip file's bytes.
    assertEquals(sha, result["sha256"])
    val lines = GZIPInputStream(bytes.inputStream()).reader().readLines()
    assertEquals("manifest", JSONObject(lines[0]).getString("ev"))
    assertEquals(manifest["upload_id"], JSONObject(lines[0]).getString("upload_id"))
    // The manifest is the first line, and the line that is not JSON is left out of the bundle.
    assertEquals(listOf(line(1000, "info").trim(), line(2000, "error").trim()), lines.drop(1))
    assertEquals(1, result["errors"])

    // Trimming drops the oldest lines until the raw budget fits.
    val trimmed = bundle(mapOf("manifest" to manifest, "rawMax" to 30))!!
    assertEquals(1, trimmed["lines"])
    assertEquals(true, trimmed["truncated"])
    // The two lines together exceed 30 bytes while the later one alone fits, so one line remains
    // and timeFrom moves to its timestamp.
    assertEquals(2000L, trimmed["timeFrom"])
  }

  @Test
  fun uploadBundleNullCasesBadIdAndDiscard() {
    host.call("AppLog", "open", "test").get()
    write("key", line(1000, "info"))
    // With only an info line, the default options produce no bundle, and sinceT 1000 leaves
    // nothing to bundle either.
    assertNull(bundle(mapOf("manifest" to manifest)))
    assertNull(bundle(mapOf("manifest" to manifest, "onlyIfEvent" to false, "sinceT" to 1000)))
    // A malformed upload_id makes the call throw to JS instead of returning null.
    assertThrows(JsError::class.java) { bundle(mapOf("manifest" to mapOf("upload_id" to "bad"))) }

    val path = bundle(mapOf("manifest" to manifest, "onlyIfEvent" to false))!!["path"] as String
    val outside = File(app.cacheDir, "elsewhere.ndjson.gz").apply { writeText("x") }
    // A file outside the module's bundle output is refused and kept; the module's own bundle is
    // deleted.
    assertEquals(false, js("AppLog", "discardUploadBundle", outside.path))
    assertTrue(outside.exists())
    assertEquals(true, js("AppLog", "discardUploadBundle", path))
    assertFalse(File(path).exists())
  }

  @Test
  fun crashesOfTheLastProcessReachTheKeyLogOnTheNextOpen() {
    // A fresh install of the handler for this test's app, chained to a handler that swallows.
    CrashCapture::class.java.getDeclaredField("installed").apply { isAccessible = true }.set(null, false)
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    host.destroy()
    host.start()
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
    // The uncaught exception is stored as one pending file rather than written to a log.
    assertEquals(1, File(logs, "crash-pending").list()!!.size)

    val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Records a native crash of this package one second ago for the next process to find.
    shadowOf(activityManager).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(app.packageName)
        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
        .setTimestamp(System.currentTimeMillis() - 1000)
        .setTraceInputStream(TombstoneTest.nativeCrash.inputStream())
        .build(),
    )

    // The next process: new module instances, and the first open() collects.
    host.destroy()
    host.start()
    host.call("AppLog", "open", "test").get()
    js("AppLog", "flush")

    val crashes = File(logs, "app-key-0.jsonl").readLines().map(::JSONObject)
    // The pending Java crash comes before the native exit record, the pending folder is emptied,
    // and the upload bundle counts both crashes.
    assertEquals(listOf("java", "native"), crashes.map { it.getString("kind") })
    assertTrue(crashes[0].getString("msg").contains("boom"))
    assertTrue(crashes[1].getString("report").contains("signal 11 (SIGSEGV)"))
    assertEquals(0, File(logs, "crash-pending").list()!!.size)
    assertEquals(2, bundle(mapOf("manifest" to manifest))!!["crashes"])
  }
}
