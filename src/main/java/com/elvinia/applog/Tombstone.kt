/*
 * Turns crash tombstone bytes into classic crash-log text, capped at a given length. render
 * truncates bytes that already read as text with both markers; anything else goes to renderProto.
 * renderProto walks the protobuf with the small Proto reader, collecting header fields, signal
 * details and a map of thread messages keyed by id, then formats only the thread whose id equals
 * the top-level tid. A Proto instance keeps one read position shared by forEach and its Field
 * objects, so each callback must read or skip its value before returning, or the next tag would be
 * read from inside that value. Malformed input throws, and render turns that into null.
 */
package com.elvinia.applog

/**
 * Renders a tombstone as classic crash-log text.
 *
 * A tombstone that is already plain text is just truncated; otherwise the bytes are
 * decoded as a protobuf Tombstone and formatted in the classic layout.
 */
internal object Tombstone {
    fun render(bytes: ByteArray, max: Int): String? {
        if (bytes.isEmpty()) return null
        // The whole array is decoded. Only when both markers appear is it taken as text; otherwise
        // it is parsed as protobuf.
        val head = String(bytes, Charsets.UTF_8)
        // already a classic text tombstone
        return if ("backtrace:" in head && "pid:" in head) head.take(max)
        else try { renderProto(bytes).take(max) } catch (_: Exception) { null }
    }

    private fun renderProto(b: ByteArray): String {
        var tid = 0L
        var fingerprint = ""
        val cmdline = ArrayList<String>()
        var signal = 0L
        var signalName = ""
        var code = 0L
        var codeName = ""
        var faultAddr = 0L
        var hasFault = false
        var abortMessage = ""
        val threads = HashMap<Long, ByteArray>()

        // Repeated field 9 appends; any other repeated field overwrites, so the last occurrence
        // wins.
        Proto(b).forEach { f, v -> when (f) {
            2 -> fingerprint = v.string()
            6 -> tid = v.varint()
            9 -> cmdline.add(v.string())
            // The sub-message is copied out and parsed by its own reader starting at 0, while the
            // outer reader has already moved past its full length.
            10 -> Proto(v.bytes()).forEach { sf, sv -> when (sf) {
                1 -> signal = sv.varint()
                2 -> signalName = sv.string()
                3 -> code = sv.varint()
                4 -> codeName = sv.string()
                // A separate flag keeps a real fault address of 0 apart from an absent one.
                9 -> { faultAddr = sv.varint(); hasFault = true }
                else -> sv.skip()
            }}
            14 -> abortMessage = v.string()
            16 -> {
                var k = 0L
                var t: ByteArray? = null
                // A map entry with no value is dropped, and one with no key is stored under 0. A
                // later entry with the same key replaces the earlier one.
                Proto(v.bytes()).forEach { mf, mv -> when (mf) {
                    1 -> k = mv.varint(); 2 -> t = mv.bytes(); else -> mv.skip()
                }}
                t?.let { threads[k] = it }
            }
            else -> v.skip()
        }}

        var tName = ""
        val frames = ArrayList<Frame>()
        // If no thread matches tid, the header is still written with an empty name and an empty
        // backtrace.
        threads[tid]?.let { Proto(it).forEach { f, v -> when (f) {
            2 -> tName = v.string()
            4 -> {
                var pc = 0L
                var fn = ""
                var off = 0L
                var mapName = ""
                var buildId = ""
                Proto(v.bytes()).forEach { ff, vv -> when (ff) {
                    1 -> pc = vv.varint()
                    4 -> fn = vv.string()
                    5 -> off = vv.varint()
                    6 -> mapName = vv.string()
                    8 -> buildId = vv.string()
                    else -> vv.skip()
                }}
                // Fields missing from a frame keep their defaults. An empty map name later prints
                // as <unknown>.
                frames.add(Frame(pc, fn, off, mapName, buildId))
            }
            else -> v.skip()
        }}}

        // Classic tombstone text layout
        val sb = StringBuilder()
        if (fingerprint.isNotEmpty()) sb.append("Build fingerprint: '").append(fingerprint).append("'\n")
        if (cmdline.isNotEmpty()) sb.append("Cmdline: ").append(cmdline.joinToString(" ")).append('\n')
        sb.append("tid: ").append(tid).append(", name: ").append(tName)
            .append("\nsignal ").append(signal).append(" (").append(signalName)
            .append("), code ").append(code).append(" (").append(codeName).append(")")
        // The address is written without padding, e.g. 4096 gives "fault addr 0x1000".
        if (hasFault) sb.append(", fault addr 0x").append(java.lang.Long.toHexString(faultAddr))
        sb.append('\n')
        if (abortMessage.isNotEmpty()) sb.append("Abort message: '").append(abortMessage).append("'\n")
        sb.append("\nbacktrace:\n")
        // Index 3 and pc 0x1a2b print as "#03 pc 0000000000001a2b".
        frames.forEachIndexed { i, f ->
            sb.append("      #").append(i.toString().padStart(2, '0'))
                .append(" pc ").append(java.lang.Long.toHexString(f.relPc).padStart(16, '0'))
                .append("  ").append(f.file.ifEmpty { "<unknown>" })
            if (f.fn.isNotEmpty()) sb.append(" (").append(f.fn).append('+').append(f.off).append(')')
            if (f.buildId.isNotEmpty()) sb.append(" (BuildId: ").append(f.buildId).append(')')
            sb.append('\n')
        }
        return sb.toString()
    }

    private class Frame(val relPc: Long, val fn: String, val off: Long, val file: String, val buildId: String)

    /** Minimal protobuf wire-format reader. **/
    private class Proto(private val b: ByteArray) {
        private var pos = 0

        /**
         * Reads tags until the end of the buffer. The low three bits of a tag are the wire type
         * and the rest are the field number. For example, tag 82 gives field 10 with wire type 2.
         */
        fun forEach(fn: (field: Int, f: Field) -> Unit) {
            while (pos < b.size) {
                val tag = readVarint()
                fn((tag ushr 3).toInt(), Field((tag and 7L).toInt()))
            }
        }

        private fun readVarint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                // The shift limit allows at most ten bytes per varint.
                if (pos >= b.size || shift >= 64) throw IllegalArgumentException("bad varint")
                val x = b[pos++].toInt()
                // Seven bits are added per byte, least significant group first, so 0x96 0x01 gives
                // 22 + 1·128 = 150.
                result = result or ((x and 0x7F).toLong() shl shift)
                if (x and 0x80 == 0) return result
                shift += 7
            }
        }

        inner class Field(private val wire: Int) {
            fun varint(): Long = readVarint()
            fun bytes(): ByteArray {
                val len = readVarint()
                // Checked as read, before toInt could cut a length past the end down to one that fits.
                if (len < 0 || len > b.size - pos) throw IllegalArgumentException("truncated")
                return b.copyOfRange(pos, pos + len.toInt()).also { pos += len.toInt() }
            }
            fun string(): String = String(bytes(), Charsets.UTF_8)
            fun skip() {
                when (wire) {
                    0 -> readVarint()
                    // Fixed 64-bit and 32-bit values are skipped by moving pos alone. The check
                    // after the when catches a jump past the end.
                    1 -> pos += 8
                    // Through bytes, so the length is read before pos moves past it, and checked.
                    2 -> bytes()
                    5 -> pos += 4
                    else -> throw IllegalArgumentException("wire type $wire")
                }
                if (pos > b.size) throw IllegalArgumentException("truncated")
            }
        }
    }
}
