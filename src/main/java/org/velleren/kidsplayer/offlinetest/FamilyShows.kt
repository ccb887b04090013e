package org.velleren.kidsplayer.offlinetest

import java.util.Locale

/**
 * Family shows: recordings copied to the device are kept as ordinary PodShow
 * entities under the feed "family:<kind>:<group>". This object holds the pure,
 * plain-JVM parts — naming, natural ordering, show/episode mutation.
 */
object FamilyShows {
    val KINDS = setOf("music", "book", "pod")
    const val PREFIX = "family:"

    /** Feed under which a family group's downloads land. */
    fun feed(kind: String, grp: String) = PREFIX + kind + ":" + grp.trim().replace(Regex("\\s+"), " ").lowercase(Locale.ROOT)

    fun isFamily(feedUrl: String?) = feedUrl != null && feedUrl.startsWith(PREFIX)

    fun guid(id: String) = PREFIX + id

    /** Insert or refresh one episode in its show, then renumber + reassign order. */
    fun addEp(show: PodShow, id: String, title: String, file: String, bytes: Long,
              sentAt: Long, durSec: Int?, now: Long) {
        show.eps.removeAll { it.guid == guid(id) }  // replace an earlier copy of the same id
        show.eps.add(PodEp().also {
            it.guid = guid(id); it.title = title; it.file = file; it.bytes = bytes
            it.downloadedAt = now; it.firstSeenAt = now; it.on = true; it.durSec = durSec
            // send time (seconds) when supplied; fetch time otherwise
            it.date = if (sentAt > 0) sentAt * 1000 else now
        })
        // renumber by natural title order
        show.eps.sortedWith(compareBy(natural) { it.title ?: "" })
            .forEachIndexed { i, e -> e.number = i + 1 }
        // For non-book shows, episodes sharing second s get dates s*1000, s*1000+1, s*1000+2 in
        // title order. Any earlier millisecond part is discarded.
        if (!show.book) {
            // make date order follow title order: lay same-second episodes onto
            // consecutive ms in natural title order
            show.eps.groupBy { (it.date ?: 0) / 1000 }.values.forEach { sec ->
                sec.sortedWith(compareBy(natural) { it.title ?: "" })
                    .forEachIndexed { i, e -> e.date = (e.date ?: 0) / 1000 * 1000 + i }
            }
        }
    }

    fun ids(show: PodShow): List<String> = show.eps.mapNotNull { it.file?.let(FamilyCopy::idOf) }

    /** Drop the given ids; returns their local file names to delete from disk. */
    fun removeEps(show: PodShow, drop: Set<String>): List<String> {
        // An episode whose file does not match the w-<id>.<ext> pattern is never dropped.
        val dead = show.eps.filter { FamilyCopy.idOf(it.file ?: "")?.let(drop::contains) == true }
        show.eps.removeAll(dead.toSet())
        // Renumbering keeps episode numbers contiguous from 1 after removal. The sorted copy is
        // discarded, so the order of show.eps is unchanged.
        show.eps.sortedWith(compareBy(natural) { it.title ?: "" })
            .forEachIndexed { i, e -> e.number = i + 1 }
        return dead.mapNotNull { it.file }
    }

    // Case-insensitive natural order: digit runs compare numerically, so "Track 2"
    // sorts before "Track 10".
    val natural = Comparator<String> { a, b ->
        val ta = "[0-9]+|[^0-9]+".toRegex().findAll(a.lowercase(Locale.ROOT)).map { it.value }.toList()
        val tb = "[0-9]+|[^0-9]+".toRegex().findAll(b.lowercase(Locale.ROOT)).map { it.value }.toList()
        var r = 0; var i = 0
        while (r == 0 && i < minOf(ta.size, tb.size)) {
            val x = ta[i]; val u = tb[i]
            r = if (x[0].isDigit() && u[0].isDigit()) {
                // Digit runs compare by length without leading zeros, then by text, so long
                // numbers never overflow. "007" and "7" compare equal.
                compareValues(x.trimStart('0').length, u.trimStart('0').length).takeIf { it != 0 }
                    ?: x.trimStart('0').compareTo(u.trimStart('0'))
            } else x.compareTo(u)
            i++
        }
        // When every shared token matches, the shorter token list sorts first, so "track" comes
        // before "track 2".
        if (r == 0) ta.size - tb.size else r
    }
}
