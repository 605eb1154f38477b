/*
 * Checks Tombstone.render, which turns a protobuf tombstone into the classic text layout and cuts
 * plain text to a character cap. The companion object's small encoder builds the input bytes by
 * hand. Broken input, whether empty, truncated or carrying huge lengths, must give null.
 */
package com.elvinia.applog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TombstoneTest {
  companion object {
    /**
     * Protobuf base-128 varint, lowest seven bits first, each byte but the last with its top bit
     * set: 300 gives 0xAC (44 plus the continuation bit), then 0x02.
     */
    private fun varint(value: Long): ByteArray {
      val out = ArrayList<Byte>()
      var v = value
      while (v >= 0x80) {
        out += ((v and 0x7F) or 0x80).toByte()
        v = v ushr 7
      }
      out += v.toByte()
      return out.toByteArray()
    }

    private fun field(n: Int, value: Long) = varint((n shl 3).toLong()) + varint(value)

    /**
     * Wire type 2 is a tag, then the byte length as a varint, then the bytes; nested messages are
     * built this way too.
     */
    private fun field(n: Int, value: ByteArray) =
      varint(((n shl 3) or 2).toLong()) + varint(value.size.toLong()) + value

    private fun field(n: Int, value: String) = field(n, value.toByteArray())

    /** A protobuf tombstone: thread 42 "main" died of SIGSEGV in crash_here; its timestamp is skipped. */
    val nativeCrash: ByteArray =
      field(4, "2026-12-16 20:00:00") + field(6, 42) +
        field(10, field(1, 11) + field(2, "SIGSEGV") + field(9, 0)) +
        field(16, field(1, 42) + field(2, field(2, "main") + field(4, field(1, 0x1234) + field(4, "crash_here") + field(5, 8) + field(6, "/data/app/lib.so"))))
  }

  @Test
  fun rendersAProtobufTombstoneAsClassicText() {
    assertEquals(
      "tid: 42, name: main\nsignal 11 (SIGSEGV), code 0 (), fault addr 0x0\n\nbacktrace:\n" +
        "      #00 pc 0000000000001234  /data/app/lib.so (crash_here+8)\n",
      Tombstone.render(nativeCrash, 10_000),
    )
  }

  /**
   * The timeout fails the test instead of hanging it if parsing broken input never ends.
   */
  @Test(timeout = 10_000)
  fun textIsCutToTheCapAndBrokenInputGivesNull() {
    // The text is 18 characters once cut, so plain text passes through with only the cap applied.
    assertEquals("pid: 1, backtrace:", Tombstone.render("pid: 1, backtrace: #00".toByteArray(), 18))
    assertNull(Tombstone.render(ByteArray(0), 100))
    assertNull(Tombstone.render(nativeCrash.copyOf(nativeCrash.size - 5), 100))
    // Lengths of 2^31 or more: one skipped, one read.
    assertNull(Tombstone.render(varint(((3 shl 3) or 2).toLong()) + varint((1L shl 32) - 1), 100))
    // Cut to 32 bits this length would be 1, which the single byte "x" would satisfy, yet null is
    // still expected.
    assertNull(Tombstone.render(varint(((2 shl 3) or 2).toLong()) + varint((1L shl 32) + 1) + "x".toByteArray(), 100))
  }
}
