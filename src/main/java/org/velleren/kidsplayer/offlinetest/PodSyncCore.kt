package org.velleren.kidsplayer.offlinetest

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.TimeZone

/**
 * Podcast feed reading, episode downloading and cleanup, on top of a [PodStore]
 * and a [PodFetcher].
 */
class PodSyncCore(
    private val store: PodStore,
    /** Answers feed and episode requests. */
    private val fetch: PodFetcher,
    private val freeBytes: () -> Long,
    private val log: (String) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Show id, episode key, bytes so far, expected size (0 when the server did not say). */
    private val progress: (String, String, Long, Long) -> Unit = { _, _, _, _ -> },
) {
    /** When set, downloads stop between chunks and between episodes. */
    @Volatile
    var cancelled: Boolean = false

    companion object {
        /** Spare space the player always keeps, never spent on podcasts. */
        internal const val MARGIN = 100L * 1024 * 1024

        /** Largest episode accepted, whatever the server says. */
        internal const val MAX_EPISODE = 250L * 1024 * 1024

        /** Tries for the same episode before it is no longer downloaded. */
        internal const val MAX_TRIES = 3

        const val OK = 0

        const val CUT = 1

        const val BAD = 2

        const val SPACE = 3
    }

    /** Reads and parses one feed. Throws when it cannot be read. */
    fun readFeed(url: String): Feed {
        val r = fetch.open(PodNet.https(url), 0L, null)
        // The body is closed even when the status check throws.
        return r.body.use { stream ->
            if (r.code !in 200..299) throw IOException("feed answered ${r.code}")
            val bytes = readCapped(stream, FeedParser.MAX_FEED_BYTES)
            FeedParser.parse(bytes)
        }
    }

    /** Reads up to [cap] bytes. A feed bigger than a few megabytes is not a feed. */
    private fun readCapped(input: InputStream, cap: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // The size is checked before writing, so the buffer never holds more than the cap.
            if (total > cap) throw IOException("feed is larger than ${cap / 1024 / 1024} MB")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    // -------------------------------------------------------------------------
    // Feed
    // -------------------------------------------------------------------------

    /** Reads this show's feed, follows one move ([Feed.newFeedUrl]) and keeps the
     *  new address, then merges it into the show. Returns false and records why
     *  when the feed could not be read. */
    fun refresh(id: String): Boolean {
        val url = store.show(id)?.feedUrl ?: return false
        // Family shows are not refreshed from their feed here.
        if (FamilyShows.isFamily(url)) return true
        try {
            var feed = readFeed(url)
            var moved = url
            // A feed saying it moved is believed once, when the new address reads
            // with episodes.
            val nf = feed.newFeedUrl
            if (nf != null && nf.isNotBlank() && nf != url) {
                // Only an address starting with "http" is tried. If it cannot be read, the old
                // feed and address stay in use.
                val f2 = if (nf.startsWith("http")) runCatching { readFeed(nf) }.getOrNull() else null
                if (f2 != null && f2.items.isNotEmpty()) { feed = f2; moved = nf
                    log("$id: feed moved to $nf")
                }
            }
            if (feed.items.isEmpty()) throw IOException("the feed has no episodes")
            store.edit(id) { s ->
                val p = store.play(id)
                PodPlan.merge(s, feed, now(), p)
                s.feedUrl = moved
                // A show without a mode starts in season mode.
                if (s.mode == null) s.mode = PodPlan.SEASON
                PodPlan.kidSeed(s, p, now())
                // A show that carries several seasons but has none chosen yet
                // starts on the default season.
                if (!s.picks && s.season == null && s.allSeasons != true &&
                    PodPlan.hasSeasons(s)
                ) s.season = PodPlan.defaultSeason(s, now())
                s.problem = null
            }
            log("$id: feed read, ${feed.items.size} episodes")
            return true
        } catch (e: Exception) {
            log("$id: feed failed: ${e.message}")
            // Keeps the old feed, if there is one.
            store.edit(id) { it.problem = "Could not read this podcast's feed. Try again on Wi-Fi." }
            return false
        }
    }

    // -------------------------------------------------------------------------
    // Download
    // -------------------------------------------------------------------------

    /** Downloads what the plan wants for this show. Returns how it ended:
     *  0 all wanted episodes are here or out of tries, 1 cancelled, 3 the
     *  player is out of space. */
    fun downloadWanted(id: String): Int {
        // Family shows download nothing here.
        if (FamilyShows.isFamily(store.show(id)?.feedUrl)) return OK
        // When the show cannot be read, there is nothing to download and the result is OK.
        val todo = store.read(id) { s, p ->
            PodPlan.wanted(s, p)
                .filter { store.fileOf(id, it) == null && (it.tries ?: 0) < MAX_TRIES }
                .map { it.key }
        } ?: return OK
        for (key in todo) {
            if (cancelled) return CUT
            // BAD and CUT move on to the next episode. Only SPACE stops the loop, and cancellation
            // is checked before each episode.
            when (downloadOne(id, key)) {
                SPACE -> { store.edit(id) {
                    it.problem = "Not enough space on this player for more episodes."
                }
                    return SPACE
                }
                else -> Unit
            }
        }
        return OK
    }

    /** Fetches one episode into its .part file, resuming where an earlier try
     *  stopped, and keeps it only when it arrived whole. */
    fun downloadOne(id: String, key: String): Int {
        val ep = store.read(id) { s, _ -> s.eps.firstOrNull { it.key == key } } ?: return BAD
        val url = ep.url ?: return BAD
        val part = store.part(id, ep)
        val dest = store.audio(id, ep)
        // A .part is resumed only while it is shorter than the size the server
        // gave; anything else starts over.
        var from = if (part.isFile && ep.total != null) {
            // With a stored total of 40 MB and a 12 MB .part, the download resumes at 12 MB. A
            // .part of 40 MB or more starts over.
            if (part.length() < ep.total!!) part.length() else 0L } else 0L
        if (from == 0L && part.exists()) part.delete()
        try {
            val out = fetch.open(PodNet.https(url), from,
                // A resumed request carries the stored ETag, so the server only
                // continues the same file.
                if (from > 0) ep.etag else null)
            out.body.use { stream ->
                // Whether the answer continues the .part or starts it over.
                val append = when {
                    // On a fresh start, only a 2xx answer that begins at byte 0 is accepted. A 206
                    // starting anywhere else would leave a hole at the head of the file.
                    from <= 0 -> {
                        val rejected = out.code !in 200..299 ||
                            (out.code == 206 && out.start != 0L)
                        if (rejected) {
                            throw IOException("answered ${out.code}")
                        }
                        false
                    }
                    // A resume is kept only when the range starts exactly at the .part length and
                    // any stated total matches the stored one. Otherwise the bytes could belong to
                    // a different file.
                    out.code == 206 && out.start == from &&
                        (out.total == null || out.total == ep.total) -> true
                    // The server ignored the range and sent the whole file, so the .part is
                    // emptied and the write starts again from byte 0.
                    out.code == 200 ||
                        (out.code == 206 && out.start == 0L) -> {
                        part.delete(); from = 0L; false
                    }
                    else -> throw IOException("resume answered ${out.code}")
                }
                // What the finished file should weigh, when the server says.
                val expect = out.total ?: out.length.takeIf { it >= 0 }?.let { from + it }
                store.edit(id) { s ->
                    s.eps.firstOrNull { it.key == key }?.let {
                        it.total = expect; it.etag = out.etag
                        // A type already known from the feed is kept.
                        if (out.mime != null && it.mime == null) it.mime = out.mime
                    }
                }
                // A known size over the limit is refused before any byte is written.
                if (expect != null && expect > MAX_EPISODE) {
                    // An episode that is too large counts as a failed try, so it stops being
                    // fetched after MAX_TRIES.
                    strike(id, key, "larger than ${MAX_EPISODE / (1024 * 1024)} MB"); return BAD
                }
                // With expect 50 MB and 20 MB already on disk, want is 30 MB, so at least 130 MB
                // must be free.
                val want = (expect ?: PodPlan.estBytes(ep)) - from
                // Refuses an episode that would take the free space below the
                // margin. An answer without length is counted by the estimate
                // and rechecked as bytes arrive.
                if (freeBytes() < want + MARGIN) {
                    log("$id/$key: not enough space"); return SPACE
                }
                var written = from
                var sinceCheck = 0L
                FileOutputStream(part, append).use { o ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled) return CUT
                        val n = stream.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n); written += n; sinceCheck += n
                        // More bytes than announced means the answer is wrong.
                        if (expect != null && written > expect)
                            throw IOException("longer than the server said")
                        // Free space is rechecked every few megabytes.
                        if (sinceCheck > 4L * 1024 * 1024) { sinceCheck = 0; if (freeBytes() < MARGIN) {
                            log("$id/$key: space ran out"); return SPACE
                        } }
                        // The expected size is reported as 0 when unknown, as the progress
                        // callback expects.
                        progress(id, key, written, expect ?: 0)
                    }
                    o.fd.sync()  // on disk before the file is kept
                }
                // A short file returns CUT without a strike, and the .part stays so the next run
                // can resume it.
                if (expect != null && part.length() != expect) {
                    log("$id/$key: cut at ${part.length()} of $expect"); return CUT
                }
                // A file this small is not an episode; it counts as a failed try.
                if (part.length() < 10_000L) {
                    // The too-small file is deleted rather than kept for resuming, so the next try
                    // starts from zero.
                    part.delete(); strike(id, key, "too small"); return BAD
                }
                // An older file under the kept name is removed first, so it cannot block the
                // rename.
                dest.delete()
                if (!part.renameTo(dest)) throw IOException("could not keep the file")
                val size = dest.length()
                store.edit(id) { s ->
                    s.eps.firstOrNull { it.key == key }?.let {
                        it.file = dest.name; it.bytes = size; it.downloadedAt = now()
                        // A finished file needs no resume data.
                        it.total = null; it.etag = null; it.tries = 0
                    }
                }
                log("$id/$key: downloaded ${size / 1024} KB"); return OK
            }
        } catch (e: Exception) {
            log("$id/$key: ${e.message}")
            strike(id, key, e.message ?: "failed"); return CUT
        }
    }

    private fun strike(id: String, key: String, why: String) {
        // Each failure adds one try. Once an episode reaches MAX_TRIES, downloadWanted skips it.
        store.edit(id) { s -> s.eps.firstOrNull { it.key == key }?.let { it.tries = (it.tries ?: 0) + 1 } }
        log("$id/$key: try failed ($why)")
    }

    // -------------------------------------------------------------------------
    // Clean up
    // -------------------------------------------------------------------------

    /** Removes the files of episodes the plan no longer wants. [playing] is
     *  spared, and so is [kept], except promos. Heard episodes still on the
     *  list keep their files. Returns the keys whose files were removed. */
    fun cleanUp(
        id: String,
        tz: TimeZone,
        playing: String?,
        kept: Set<String> = emptySet(),
    ): List<String> {
        // Shows the store could not read are left alone.
        if (id in store.unreadable) return emptyList()
        val removed = mutableListOf<String>()
        store.edit(id) { s ->
            val p = store.play(id)
            val promo = s.eps.filter { PodPlan.isPromo(it.url) }.map { it.key }.toSet()
            // Heard episodes that are still on the list stay.
            val droppedHeard = s.eps.filter { ep ->
                ep.on != false &&
                    p.of(ep.key)?.heardAt != null && ep.key !in promo
            }.map { it.key }
            // Promos are taken out of kept, so kept never saves a promo file.
            val wanted = PodPlan.wanted(s, p).map { it.key }.toSet() +
                (kept - promo) + droppedHeard
            // The playing episode is never touched here, even when it is no longer wanted.
            for (ep in s.eps.filter { it.key !in wanted && it.key != playing }) {
                if (ep.file != null) {
                    val f = store.fileOf(id, ep)
                    if (f != null) f.delete()
                    ep.file = null
                    ep.bytes = null
                    removed += ep.key
                }
                // Leftover partial download.
                store.part(id, ep).takeIf { it.exists() }?.delete()
                // Tries are cleared, so an episode that is wanted again later gets a full set of
                // tries.
                ep.tries = null
            }
        }
        if (removed.isNotEmpty()) log("$id: removed ${removed.size} episode files")
        return removed
    }

    /** Removes the files of the given episodes on a grown-up's request and marks
     *  them deleted in the play state. Returns how many files were removed and
     *  the bytes they held. */
    fun removeHeard(id: String, keys: Set<String>): Pair<Int, Long> {
        if (id in store.unreadable) return 0 to 0L
        if (FamilyShows.isFamily(store.show(id)?.feedUrl)) return 0 to 0L
        var n = 0
        var freed = 0L
        store.edit(id) { s ->
            val p = store.play(id)
            for (ep in s.eps) {
                if (ep.key !in keys || ep.file == null) continue
                // An episode with no recorded size adds nothing to the freed total.
                freed += ep.bytes ?: 0L
                store.fileOf(id, ep)?.delete()
                ep.file = null
                ep.bytes = null
                n++
                p.map[ep.key] = (p.map[ep.key] ?: EpPlay()).apply {
                    deleted = true
                }
            }
            if (n > 0) store.editPlay(id) { }  // marks the play state changed
        }
        if (n > 0) log("$id: a grown-up removed $n heard episodes")
        return n to freed
    }
}
