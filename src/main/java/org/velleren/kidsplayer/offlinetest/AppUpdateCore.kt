package org.velleren.kidsplayer.offlinetest

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Turns `app.json` + a [PackFetcher] into a downloaded `app.apk`, surviving cuts.
 *
 * Every part lives in its own file, and which bytes have arrived at all lives on the
 * filesystem. It cannot leave holes: a part only counts once its size and its sha256
 * have been checked.
 *
 * On disk under [dir]:
 *  - `part-00.part`, `part-01.part`, …: the parts in progress, one file each.
 *  - `app.apk.part`: the parts already verified, in order.
 *  - `app.apk`: the parts joined and with the whole sha256 verified.
 */
class AppUpdateCore(
    private val dir: File,
    private val fetcher: PackFetcher,
    private val freeBytes: () -> Long,
    private val log: (String) -> Unit,
    private val progress: (done: Long, total: Long) -> Unit = { _, _ -> },
) {
    sealed class Outcome {
        /** [apk] is ready: every part has been verified and the whole fingerprint checks too. */
        data class Done(val apk: File) : Outcome()

        /** Not enough free space for what is left to download. */
        data class Space(val needBytes: Long, val freeBytes: Long) : Outcome()

        /** The network cut. Do not re-download what is already on disk: ask again and it continues at the cut point. */
        data class Cut(val why: String) : Outcome()

        /** It is not going to work again: an HTTP 4xx on a part, or a size or hash that does not match app.json. */
        data class Bad(val why: String) : Outcome()

        /** The part is no longer on the server (HTTP 404/410). */
        data class Gone(val why: String) : Outcome()
    }

    // It is read inside the download loop while another thread may set it. @Volatile makes that
    // write visible.
    @Volatile
    var cancelled = false

    /** Set only once the whole file is joined and verified. */
    val apk: File get() = File(dir, "app.apk")

    /** Working file with the parts already verified. */
    private val joined: File get() = File(dir, "app.apk.part")

    private fun partFile(i: Int) = File(dir, "part-%02d.part".format(i))

    /** Bytes on disk the resume can aim for: parts already verified plus the current one in progress. */
    fun have(m: AppManifest): Long {
        // An existing apk counts in full here. Its fingerprint is checked in download.
        if (apk.isFile) return apk.length()
        val parts = m.parts ?: emptyList()
        val joinedBytes = if (joined.isFile) joined.length() else 0L
        val current = wholeParts(parts, joinedBytes)
        // Only the first part not yet joined can be resumed, so loose files for later parts are
        // ignored.
        val inFlight = partFile(current).takeIf { current < parts.size && it.isFile }?.length() ?: 0L
        // A dirty write can have left a part in progress that is already bigger than that part: it counts up to its size, never more.
        return joinedBytes + (if (current < parts.size) inFlight.coerceAtMost(parts[current].bytes) else 0L)
    }

    /**
     * Brings the download to completion or cuts it where it is.
     */
    fun download(m: AppManifest): Outcome {
        dir.mkdirs()
        val parts = m.parts ?: emptyList()

        if (apk.isFile) {
            if (apk.length() == m.bytes && AppUpdate.sha256(apk) == m.sha256) {
                log("already downloaded, fingerprint ok")
                return Outcome.Done(apk)
            }
            log("app.apk on disk does not match: downloading again")
            apk.delete()
        }

        // A cut can leave the joined file ending inside a part: trim it back to the last part boundary.
        if (joined.isFile) {
            val current = wholeParts(parts, joined.length())
            val justAfter = boundary(parts, current)
            if (joined.length() != justAfter) {
                log("joined file ends inside part ${current + 1}: back to $justAfter bytes")
                // Only the partial tail is dropped. Every part before the boundary was verified
                // before it was appended.
                RandomAccessFile(joined, "rw").use { it.setLength(justAfter) }
            }
        }

        // Measured after the trim, so the space check does not count a dropped tail as already
        // present.
        val needed = AppUpdate.spaceNeeded(m, have(m))
        val free = freeBytes()
        if (free < needed) {
            log("not enough space: needs ${AppUpdate.mb(needed)} MB, free ${AppUpdate.mb(free)} MB")
            return Outcome.Space(needed, free)
        }

        // Parts already in the joined file no longer need their loose file.
        var current = wholeParts(parts, if (joined.isFile) joined.length() else 0L)
        for (i in 0 until current) partFile(i).delete()

        var doneBytes = have(m)
        progress(doneBytes, m.bytes)

        while (current < parts.size) {
            if (cancelled) return Outcome.Cut("cancelled")
            val part = parts[current]
            val partFile = partFile(current)
            var have = if (partFile.isFile) partFile.length() else 0L

            // An oversized leftover cannot be resumed, so the part starts again from zero. have()
            // counted it only up to the part's size, so that much comes off the progress.
            if (have > part.bytes) { partFile.delete(); doneBytes -= part.bytes; have = 0L }

            if (have < part.bytes) {
                try {
                    fetcher.open(part.path, have).use { r ->
                        when {
                            // Resume if the server honoured the range; otherwise start the part again.
                            r.code == 206 && have > 0 && (r.length < 0 || have + r.length == part.bytes) -> Unit
                            // A 206 is accepted only when resuming (have > 0) and its length, if
                            // known, completes the part exactly. For a 1000-byte part with 400 on
                            // disk, 600 resumes and 500 lands here, so misaligned bytes are never
                            // appended.
                            r.code == 206 -> throw IOException("range reply does not match")
                            r.code == 200 -> {
                                if (have > 0) log("part ${current + 1}: server sent the whole part, starting it again")
                                // A 200 body starts at byte 0. Zeroing have makes the stream below
                                // truncate the part file instead of appending to it.
                                doneBytes -= have; have = 0L
                            }
                            r.code == 404 || r.code == 410 ->
                                return Outcome.Gone("part ${current + 1}: HTTP ${r.code}")
                            // 408/429: the server is busy, treated as a network cut.
                            r.code == 408 || r.code == 429 ->
                                throw IOException("HTTP ${r.code}, busy")
                            // Other 4xx replies will not change on retry, so the partial file
                            // goes. A 404/410 keeps it.
                            r.code in 400..499 -> {
                                partFile.delete()
                                return Outcome.Bad("part ${current + 1}: HTTP ${r.code}")
                            }
                            else -> throw IOException("HTTP ${r.code}")
                        }

                        // Appends only when resuming. Otherwise any leftover bytes are
                        // overwritten.
                        FileOutputStream(partFile, have > 0).use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (!cancelled) {
                                val n = r.body.read(buf)
                                if (n < 0) break
                                have += n; doneBytes += n
                                // A part bigger than the declared size makes no sense. Delete it before sealing it into the joined file.
                                if (have > part.bytes) {
                                    partFile.delete()
                                    return Outcome.Bad("part ${current + 1} is longer than app.json says")
                                }
                                out.write(buf, 0, n)
                                progress(doneBytes, m.bytes)
                            }
                        }
                    }
                } catch (e: IOException) {
                    // This also catches the IOExceptions thrown above for range mismatches, busy
                    // replies and other statuses. The part file is kept, so the next call resumes
                    // from its length.
                    log("cut in part ${current + 1} (${partFile.length()} of ${part.bytes} bytes): ${e.message}")
                    return Outcome.Cut(e.message ?: "network")
                }
            }

            // A break out of the loop can come with cancelled = true without having finished the part.
            // It has to be cut here, before reading those incomplete bytes, or a cancelled download gets reported as a failed verification and deletes good progress.
            if (cancelled) return Outcome.Cut("cancelled")

            // The body can end early without an exception. Those bytes stay on disk for the next
            // call.
            if (partFile.length() < part.bytes) {
                log("cut in part ${current + 1} (${partFile.length()} of ${part.bytes} bytes)")
                return Outcome.Cut("part ${current + 1} incomplete")
            }
            if (AppUpdate.sha256(partFile) != part.sha256) {
                partFile.delete()
                return Outcome.Bad("bad fingerprint for part ${current + 1}")
            }
            // Verified. Moved into the joined file once and never downloaded again.
            FileOutputStream(joined, true).use { out ->
                partFile.inputStream().use { inp -> inp.copyTo(out, 64 * 1024) }
                out.flush()
                // A failed sync is ignored. The appended bytes still count, and later damage is
                // found by the whole-file check.
                runCatching { out.fd.sync() }
            }
            // If the process stops between the append and this delete, the next call finds the
            // part inside the joined file and removes the loose copy before the loop.
            partFile.delete()
            current++
            log("part $current of ${parts.size} ok")
        }

        // Parts can verify one by one and the join still go wrong.
        if (joined.length() != m.bytes) {
            val why = "joined file is ${joined.length()} bytes, app.json says ${m.bytes}"
            joined.delete()
            return Outcome.Bad(why)
        }
        if (AppUpdate.sha256(joined) != m.sha256) {
            // The parts already passed their hash, so the damage is in the join or on disk. Find out where.
            // Only the part where the fingerprint stops matching is discarded, not the whole thing: if the sums
            // line up down to part N-1, the file is good up to there.
            var off = 0L
            for ((i, p) in parts.withIndex()) {
                if (AppUpdate.sha256(joined, p.bytes, off) != p.sha256) {
                    RandomAccessFile(joined, "rw").use { it.setLength(off) }
                    log("whole file fingerprint wrong: part ${i + 1} damaged on disk, kept the parts before it")
                    // Reported as a cut, not bad, because the truncated file resumes from this
                    // part on the next call.
                    return Outcome.Cut("part ${i + 1} damaged on disk")
                }
                off += p.bytes
            }
            // Every part matches its hash on disk: app.json is what is wrong.
            joined.delete()
            return Outcome.Bad("whole file fingerprint does not match app.json")
        }

        // The verified joined file stays in place, so the next call checks it again and retries
        // the rename.
        if (!joined.renameTo(apk)) return Outcome.Cut("could not rename the joined file")
        log("downloaded ${m.versionName}: ${parts.size} parts, ${AppUpdate.mb(m.bytes)} MB, fingerprint ok")
        return Outcome.Done(apk)
    }

    /** Index of the first part whose bytes are not all in [bytes]. */
    private fun wholeParts(parts: List<AppPart>, bytes: Long): Int {
        var acc = 0L
        var i = 0
        // With parts of 100, 200 and 300 bytes, 250 gives 1 (100 + 200 > 250) and 300 gives 2.
        while (i < parts.size && acc + parts[i].bytes <= bytes) { acc += parts[i].bytes; i++ }
        return i
    }

    /** Offset marking where the part right before index [current] ends. */
    private fun boundary(parts: List<AppPart>, current: Int) =
        parts.take(current).fold(0L) { acc, p -> acc + p.bytes }
}
