/*
 * Exercises the ZalvaDor module's archive functions through js(...) under Robolectric, starting
 * the host before each test. Fixtures are real zip4j archives built in a temporary folder, either
 * plain or AES-encrypted. Each call either returns its resolved value or, through rejection, the
 * code of the JsError it threw. The tests cover listing and sizes, extraction with name and
 * password checks, size budgets, cancelling a running extraction, and an AES-256 folder zip that
 * unzips to the same bytes.
 */
package com.zalvador

import com.elvinia.dragon.host
import com.elvinia.dragon.js
import expo.modules.JsError
import java.io.File
import java.io.InputStream
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.CompressionLevel
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZipArchiveModuleTest {
  @get:Rule val temp = TemporaryFolder()

  @Before
  fun startHost() {
    host.start()
  }

  private fun zip(function: String, vararg args: Any?) = js("ZalvaDor", function, *args)

  /**
   * Expects the call to throw JsError and gives back only its code, such as "E_ZIP", so assertions
   * compare codes and not messages.
   */
  private fun rejection(function: String, vararg args: Any?) =
    assertThrows(JsError::class.java) { zip(function, *args) }.code

  /** An archive with [entries] (name to text), encrypted with AES when [password] is given. */
  private fun archive(entries: Map<String, String>, password: String? = null): String {
    // Names the archive after the number of entries already in the temp folder. The first archive
    // is a0.zip; each new file raises the count, so later archives get new names.
    val file = File(temp.root, "a${temp.root.list()!!.size}.zip")
    val zipFile = ZipFile(file, password?.toCharArray())
    for ((name, text) in entries) {
      val parameters = ZipParameters().apply {
        fileNameInZip = name
        if (password != null) {
          isEncryptFiles = true
          encryptionMethod = EncryptionMethod.AES
        }
      }
      zipFile.addStream(text.byteInputStream(), parameters)
    }
    return file.path
  }

  @Test
  fun listsEntriesAndTellsEncryption() {
    val plain = archive(mapOf("a.txt" to "alpha", "dir/b.txt" to "bravo!"))
    val locked = archive(mapOf("s.txt" to "secret"), password = "pw")

    val entries = zip("listContents", plain, "scope") as List<*>
    // Sizes come back as doubles because JS numbers are doubles: "alpha" is 5.0 bytes and "bravo!"
    // is 6.0.
    assertEquals(listOf("a.txt" to 5.0, "dir/b.txt" to 6.0), entries.map { (it as Map<*, *>)["name"] to it["size"] })
    assertEquals(true, (zip("listContents", locked, "scope") as List<*>).map { (it as Map<*, *>)["isEncrypted"] }.single())
    assertEquals(false, zip("isPasswordProtected", plain))
    assertEquals(true, zip("isPasswordProtected", locked))
    // 5 + 6 bytes from the plain archive give 11.0.
    assertEquals(11.0, zip("getUncompressedSize", temp.root.path, plain))
  }

  @Test
  fun unzipsChecksEveryNameFirstAndNeedsTheRightPassword() {
    val out = File(temp.root, "out")
    assertEquals(out.path, zip("unzip", archive(mapOf("a.txt" to "alpha", "dir/b.txt" to "bravo")), out.path, "UTF-8", null))
    assertEquals("bravo", File(out, "dir/b.txt").readText())
    assertEquals("E_ZIP", rejection("unzip", File(temp.root, "missing.zip").path, out.path, "UTF-8", null))

    val evil = File(temp.root, "evil")
    // "../x" would land outside the evil folder, so the call rejects the whole archive.
    assertEquals("E_UNSAFE_ENTRY", rejection("unzip", archive(mapOf("ok.txt" to "ok", "../x" to "x")), evil.path, "UTF-8", null))
    // ok.txt comes before "../x" yet is not written either, so names are checked before anything
    // is extracted.
    assertFalse(File(evil, "ok.txt").exists() || File(temp.root, "x").exists())

    val locked = archive(mapOf("s.txt" to "secret"), password = "pw")
    assertEquals("E_WRONG_PASSWORD", rejection("unzipWithPassword", locked, File(temp.root, "w").path, "nope", null))

    val assets = File(temp.root, "assets")
    zip("unzipAssets", "bundle.zip", assets.path)
    assertEquals("guide\n", File(assets, "docs/guide.txt").readText())
  }

  @Test
  fun limitedOperationsKeepTheBudgetAndStopWhenCancelled() {
    val locked = archive(mapOf("s.txt" to "secret", "t.txt" to "more secrets"), password = "pw")
    assertEquals(true, zip("verifyPasswordLimited", locked, "pw", 100))
    assertEquals("E_WRONG_PASSWORD", rejection("verifyPasswordLimited", locked, "nope", 100))

    val out = File(temp.root, "limited")
    // The budget is 10 bytes, but the entries hold 6 + 12 = 18 bytes, so the call fails and
    // neither file is written.
    assertEquals("E_SIZE_LIMIT", rejection("unzipLimited", locked, out.path, "pw", 10, null))
    assertFalse(File(out, "t.txt").exists())
    // Limiting the call to s.txt leaves 6 bytes, which fits the 10-byte budget.
    zip("unzipLimited", locked, out.path, "pw", 10, "s.txt")
    assertEquals("secret", File(out, "s.txt").readText())

    // A 64 MiB entry of zeros takes long enough to read that the cancel arrives first.
    val big = File(temp.root, "big.zip")
    val zeros = object : InputStream() {
      // 64 shl 20 is 67,108,864 bytes of zeros.
      var left = 64L shl 20

      // The post-decrement yields a zero while left was still positive, then -1 once it reaches
      // zero.
      override fun read() = if (left-- > 0) 0 else -1

      override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        val n = minOf(len.toLong(), left).toInt()
        b.fill(0, off, off + n)
        left -= n
        return n
      }
    }
    ZipFile(big).addStream(zeros, ZipParameters().apply { fileNameInZip = "zeros"; compressionLevel = CompressionLevel.FASTEST })
    // host.call returns the pending future without waiting, so the cancel below runs while the
    // extraction is under way.
    val running = host.call("ZalvaDor", "unzipLimited", big.path, out.path, "", 1e9, "zeros")
    zip("cancel")
    assertEquals("E_CANCELLED", assertThrows(JsError::class.java) { com.elvinia.dragon.await(running) }.code)
    // A cancelled extraction leaves no partial file behind.
    assertFalse(File(out, "zeros").exists())
  }

  @Test
  fun zipsAFolderWithAes256ThatUnzipsToTheSameBytes() {
    val folder = File(temp.root, "folder").apply { mkdirs() }
    // Each byte is the index times 31, wrapped to a byte; for example, index 9 gives 279, stored
    // as 23.
    val bytes = ByteArray(4096) { (it * 31).toByte() }
    File(folder, "sub").mkdirs()
    File(folder, "sub/data.bin").writeBytes(bytes)
    val dest = File(temp.root, "out.zip").path

    assertEquals(dest, zip("zipFolderWithPassword", folder.path, dest, "AES-256", "pw", 6))

    // Reads the key strength from the AES record of the first file entry to confirm that "AES-256"
    // was applied.
    assertEquals(AesKeyStrength.KEY_STRENGTH_256, ZipFile(dest).fileHeaders.first { !it.isDirectory }.aesExtraDataRecord.aesKeyStrength)
    val out = File(temp.root, "back")
    zip("unzipWithPassword", dest, out.path, "pw", null)
    assertArrayEquals(bytes, File(out, "sub/data.bin").readBytes())
  }
}
