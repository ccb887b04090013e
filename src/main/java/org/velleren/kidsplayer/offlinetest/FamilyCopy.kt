/*
 * Checks 16-hex-digit ids, maps them to and from "w-<id>.<ext>" local names, turns file names into
 * display titles, and downloads files in a way that can resume. Core.copy asks a Fetcher for bytes
 * starting at the current length of the partial file and appends them. It then checks the
 * partial's SHA-256 against the expected hash before moving it to its destination. Http is the
 * Fetcher built on HttpURLConnection, and the stream it returns disconnects when closed.
 */
package org.velleren.kidsplayer.offlinetest

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Copying family recordings to the device: validation of content ids, deriving
 * local names and titles from them, and resumable byte copying into partial files
 * that are verified by SHA-256 before they are moved into place.
 */
object FamilyCopy {

    const val MAX_BYTES = 400L * 1024 * 1024
    const val STRIKES = 3
    const val MARGIN = 150L * 1024 * 1024
    val EXTS = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac", "opus", "m4b", "mp4")

    private val ID = Regex("^[0-9a-f]{16}$")
    private val NAME = Regex("^w-([0-9a-f]{16})\\.([a-z0-9]{2,4})$")

    fun validId(id: String) = ID.matches(id)

    fun fileName(id: String, ext: String) = "w-$id.$ext"

    fun idOf(fileName: String): String? = NAME.matchEntire(fileName)?.groupValues?.get(1)

    /**
     * Drops everything after the last dot, turns underscores into spaces, collapses whitespace,
     * trims and caps the result at 120 characters, so "my_song  take.mp3" becomes "my song take";
     * an empty result becomes "Recording".
     */
    fun title(name: String): String =
        name.substringBeforeLast('.').replace('_', ' ')
            .replace(Regex("\\s+"), " ").trim().take(120).ifEmpty { "Recording" }

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536); var n: Int
            // The also-assignment stores each read count in n, and the loop ends when read returns
            // -1 at end of stream.
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // Gives lowercase hex, two digits per byte, which is the form compared against the
        // lowercased expected hash in copy.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * code is the HTTP status and length is contentLengthLong, which is -1 when the server sends
     * no length; copy never reads length.
     */
    class Got(val code: Int, val body: InputStream, val length: Long)

    /** Byte source. `from` > 0 asks for the remainder only. */
    interface Fetcher { fun open(id: String, from: Long): Got }

    class Http(private val url: (String) -> String, private val auth: String) : Fetcher {
        override fun open(id: String, from: Long): Got {
            require(validId(id)) { "bad id" }
            val conn = URL(url(id)).openConnection() as HttpURLConnection
            // Redirects are not followed, so a 3xx status reaches copy and falls into its "retry"
            // branch.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "Mixette player")
            // Asks for an unencoded body so the received bytes are the file bytes, matching Range
            // offsets and the hash.
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("X-Mixette-Player", auth)
            if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")
            val code = conn.responseCode
            // Non-2xx responses get the error body, or an empty stream when there is none, so the
            // caller always has a body to close.
            val stream = if (code in 200..299) conn.inputStream
                         else (conn.errorStream ?: ByteArrayInputStream(ByteArray(0)))
            return Got(code, object : FilterInputStream(stream) {
                override fun close() { super.close(); conn.disconnect() }
            }, conn.contentLengthLong)
        }
    }

    class Core(private val fetcher: Fetcher) {
        /**
         * Volatile so a cancel set from another thread is seen by the read loop between buffer
         * reads.
         */
        @Volatile var cancelled = false

        /** Result: "ok", "gone", "wrong" (failed verification), "cancelled", or
         *  "retry" (interrupted / server trouble — keep the partial for resume). */
        fun copy(f: WebLink.FamFile, part: File, dest: File, progress: (Long) -> Unit = {}): String {
            part.parentFile?.mkdirs()
            // For example, a 1200-byte partial for a 1000-byte file is deleted and the download
            // restarts at 0.
            if (part.exists() && part.length() > f.size) part.delete() // partial larger than the file: start over
            var have = if (part.exists()) part.length() else 0L
            if (have < f.size) {
                // With 600 of 1000 bytes on disk, this asks for "bytes=600-".
                val got = try { fetcher.open(f.id, have) } catch (_: IOException) { return "retry" }
                got.body.use { ins ->
                    when (got.code) {
                        206 -> {} // resuming
                        // The server ignored the range, so have becomes 0, which opens the output
                        // below in overwrite mode instead of append mode.
                        200 -> {  // full content instead of the range: start from zero
                            part.delete(); have = 0
                        }
                        // The offset was rejected, so the partial is discarded and the next
                        // attempt starts from zero.
                        416 -> { part.delete(); return "retry" }
                        404, 410 -> return "gone"
                        else -> return "retry"
                    }
                    try {
                        FileOutputStream(part, have > 0).use { out ->
                            val buf = ByteArray(65536)
                            while (have < f.size && !cancelled) {
                                // Caps each read at the bytes still needed, so with have at 940 of
                                // 1000 at most 60 bytes are read and nothing is written past
                                // f.size.
                                val n = ins.read(buf, 0, minOf(buf.size.toLong(), f.size - have).toInt())
                                if (n < 0) break
                                out.write(buf, 0, n)
                                have += n
                                progress(have)
                            }
                        }
                    } catch (_: IOException) { return "retry" }
                }
            }
            if (cancelled) return "cancelled"
            // The stream ended early, so the partial is kept for a later resume.
            if (part.length() != f.size) return "retry"  // short read: resume later
            if (sha256(part) != f.sha.lowercase()) { part.delete(); return "wrong" }
            dest.parentFile?.mkdirs()
            // renameTo can fail, for example across filesystems, so the fallback copies the file
            // and then deletes the partial.
            if (!part.renameTo(dest)) { part.copyTo(dest, overwrite = true); part.delete() }
            return "ok"
        }
    }
}
