/*
 * Calls ZipExtractor directly on FileHeader objects and a real zip4j archive. validateSize is
 * checked against a byte budget, with directories left out. extractLimited is checked against a
 * header that understates its entry's size.
 */
package com.zalvador

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipExtractorTest {
  @get:Rule val temp = TemporaryFolder()

  private fun header(size: Long, directory: Boolean = false) =
    FileHeader().apply {
      uncompressedSize = size
      isDirectory = directory
    }

  @Test
  fun validateSizeCountsRegularEntriesAgainstTheBudget() {
    // 60 + 40 equals the budget of 100, so this passes; the 999-byte directory entry is not
    // counted.
    ZipExtractor.validateSize(listOf(header(60), header(40), header(999, directory = true)), 100)
    assertThrows(ZipExtractor.SizeLimitException::class.java) {
      // 60 + 41 = 101 exceeds 100 by one byte.
      ZipExtractor.validateSize(listOf(header(60), header(41)), 100)
    }
    // A negative size is rejected as an IOException.
    assertThrows(IOException::class.java) { ZipExtractor.validateSize(listOf(header(-1)), 100) }
  }

  @Test
  fun aHeaderWhoseSizeLiesIsRejectedAndLeavesNoFile() {
    val zipFile = ZipFile(File(temp.root, "a.zip"))
    zipFile.addStream("twelve bytes".byteInputStream(), ZipParameters().apply { fileNameInZip = "t.txt" })
    // The stored entry holds 12 bytes ("twelve bytes"), but its header now claims 5.
    val lying = zipFile.fileHeaders.single().apply { uncompressedSize = 5 }
    val out = temp.newFolder("out")

    val error = assertThrows(IOException::class.java) {
      // The 100-byte budget is far above both sizes, so only the mismatch can cause the failure.
      ZipExtractor.extractLimited(zipFile, out.path, lying, 100, AtomicBoolean())
    }

    assertEquals("ZIP entry size mismatch", error.message)
    assertFalse(File(out, "t.txt").exists())
  }
}
