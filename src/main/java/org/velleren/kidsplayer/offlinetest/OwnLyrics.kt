/*
 * Pulls embedded lyrics out of an audio file's ID3v2 tag without a tag library, and yields null on
 * every failure path. fromFile reads the 10-byte header to learn the tag size, then rereads the
 * tag capped at MAX_TAG and hands it to fromTag. usltText walks the frames and undoes
 * unsynchronisation where it is flagged. decodeUslt then strips the encoding, language and
 * descriptor fields.
 */
package org.velleren.kidsplayer.offlinetest

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * Reads embedded lyrics straight from a file's ID3v2 tag: ID3v2.3/.4,
 * first USLT frame; text = timestamped LRC (→ Lyrics.parseLrc → synced)
 * or plain running text (→ static).
 */
object OwnLyrics {

    /**
     * Caps the read so a bad size field cannot make fromFile allocate up to the 28-bit synchsafe
     * maximum, about 256 MiB.
     */
    private const val MAX_TAG = 512 * 1024

    fun fromFile(f: File): Lyrics.Lyr? = runCatching {
        if (!f.isFile) return@runCatching null
        val head = f.inputStream().use { it.readNBytesCompat(10) }
        if (head.size < 10) return@runCatching null
        val total = tagSize(head) ?: return@runCatching null
        // Rereads from byte 0 because usltText expects the header in front of the body; a tag past
        // the cap is cut short.
        val data = f.inputStream().use { s -> s.readNBytesCompat(minOf(total + 10, MAX_TAG)) }
        fromTag(data)
    }.getOrNull()

    /** Tag bytes → Lyrics.Lyr (synced LRC or static plain text) or null. */
    fun fromTag(tag: ByteArray): Lyrics.Lyr? {
        val txt = usltText(tag) ?: return null
        val lines = Lyrics.parseLrc(txt)
        // Timestamped lines give synced lyrics with empty plain text; otherwise the whole trimmed
        // text is kept as static lyrics.
        val d = if (lines.isNotEmpty()) Lyrics.Lyr(lines.map { it.first }, lines.map { it.second }, "", System.currentTimeMillis())
                else Lyrics.Lyr(emptyList(), emptyList(), txt.trim(), System.currentTimeMillis())
        return if (d.found) d else null
    }

    fun tagSize(h: ByteArray): Int? {
        if (h.size < 10 || h[0] != 'I'.code.toByte() || h[1] != 'D'.code.toByte() || h[2] != '3'.code.toByte()) return null
        val major = h[3].toInt() and 0xFF; if (major !in 2..4) return null
        return synchsafe(h, 6)   // total size (without the 10-byte header)
    }

    fun usltText(tag: ByteArray): String? {
        val total = tagSize(tag) ?: return null
        // Only v2.3 and v2.4 use 4-character IDs and 10-byte frame headers, so v2.2 tags yield
        // null.
        val major = tag[3].toInt() and 0xFF; if (major < 3) return null
        val flags = tag[5].toInt()
        var body = tag.copyOfRange(10, minOf(tag.size, total + 10))
        if (flags and 0x80 != 0 && major == 3) body = unsync(body)   // v2.3 tag-wide
        var off = 0
        // Skips the extended header: its v2.4 size is synchsafe and counts itself, while the v2.3
        // size leaves out its own 4 bytes.
        if (flags and 0x40 != 0) { val ew = if (major == 4) synchsafe(body, 0) else int32(body, 0); off += if (major == 4) ew else ew + 4 }
        while (off + 10 <= body.size) {
            if (body[off].toInt() == 0) break                      // padding
            val id = String(body, off, 4, Charsets.ISO_8859_1)
            val fsize = if (major == 4) synchsafe(body, off + 4) else int32(body, off + 4)
            val ffl = ((body[off + 8].toInt() and 0xFF) shl 8) or (body[off + 9].toInt() and 0xFF)
            off += 10
            // A zero or overrunning size ends the walk, which also stops it on tags truncated by
            // MAX_TAG.
            if (fsize <= 0 || off + fsize > body.size) break
            if (id == "USLT") {
                var fd = body.copyOfRange(off, off + fsize)
                if (major == 4 && ffl and 0x02 != 0) fd = unsync(fd)
                // Drops the 4-byte data length indicator that v2.4 puts first when flag 0x01 is
                // set.
                if (major == 4 && ffl and 0x01 != 0) fd = fd.copyOfRange(minOf(4, fd.size), fd.size)
                return decodeUslt(fd)
            }
            off += fsize
        }
        return null
    }

    fun decodeUslt(d: ByteArray): String? {
        if (d.size < 4) return null
        val enc = d[0].toInt() and 0xFF
        var p = 4                                                  // enc + lang(3)
        // Skips the null-terminated content descriptor: UTF-16 encodings end it with two zero
        // bytes read in pairs, the others with one.
        if (enc == 1 || enc == 2) { while (p + 1 < d.size && !(d[p].toInt() == 0 && d[p + 1].toInt() == 0)) p += 2; p += 2 }
        else { while (p < d.size && d[p].toInt() != 0) p += 1; p += 1 }
        if (p > d.size) return null
        val charset = when (enc) { 0 -> Charsets.ISO_8859_1; 1 -> Charsets.UTF_16; 2 -> Charsets.UTF_16BE; else -> Charsets.UTF_8 }
        return String(d, p, d.size - p, charset).trimEnd('\u0000').ifBlank { null }
    }

    /**
     * Synchsafe integers carry 7 bits per byte, so bytes 00 00 02 01 give 2·128+1 = 257.
     */
    private fun synchsafe(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0x7F) shl 21) or ((b[o + 1].toInt() and 0x7F) shl 14) or
        ((b[o + 2].toInt() and 0x7F) shl 7) or (b[o + 3].toInt() and 0x7F)
    private fun int32(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
        ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)
    private fun unsync(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(b.size); var i = 0
        // Keeps each byte but skips a 00 that follows FF, so FF 00 E0 becomes FF E0.
        while (i < b.size) { out.write(b[i].toInt()); if (b[i].toInt() and 0xFF == 0xFF && i + 1 < b.size && b[i + 1].toInt() == 0) i += 2 else i += 1 }
        return out.toByteArray()
    }

    private fun InputStream.readNBytesCompat(n: Int): ByteArray {
        val buf = ByteArray(n); var got = 0
        while (got < n) { val r = read(buf, got, n - got); if (r < 0) break; got += r }
        return if (got == n) buf else buf.copyOf(got)
    }
}
