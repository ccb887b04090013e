package org.velleren.kidsplayer.offlinetest

import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

// ─── Pure download logic, no Android dependencies
object PodPlan {
    const val NEXT_DAY_DELETE = false

    // Show modes
    const val BOOK = "book"; const val KID = "kid"; const val PICK = "pick"; const val SEASON = "season"
    // File-name marker of publisher promotions
    const val PROMO_MARK = "app_rf_promotion"
    // Earlier clock readings are not trusted
    const val CLOCK_FLOOR = 1790000000000L; const val DAY_MS = 86400000L

    const val NEWEST = 5; const val KID_MAX_DEFAULT = 10; val KID_MAX_CHOICES = listOf(5, 10, 20)
    const val ALL_SEASONS_MAX = 40; const val STORAGE_WARN = 80; const val STORAGE_FULL = 95
    const val KEEP_FIRST = 40; const val KEEP_UNSEASONED = 200 // ~200 newest per unseasoned show

    // ── Publisher promotions are recognised by a marker in the file name.
    fun isPromo(url: String?): Boolean =
        url?.substringBefore('?')?.substringAfterLast('/')?.contains(PROMO_MARK, ignoreCase = true) == true
    private fun full(e: PodEp) = e.type != "trailer" && !isPromo(e.url)
    // A show counts as seasoned when at least 80% of its full episodes carry a season
    fun hasSeasons(show: PodShow): Boolean {
        val f = show.eps.filter(::full)
        if (f.isEmpty()) return false
        // Integer form of the 80% rule. 4 of 5 seasoned gives 20 >= 20, which counts, but 3 of 4
        // gives 15 >= 16, which does not.
        return f.count { it.season != null } * 5 >= f.size * 4
    }

    // Real size, else a plausible feed size, else 16 kB per second, else 25 MB
    fun estBytes(e: PodEp): Long {
        // Feed size is used only if it lies between 4,000 and 48,000 bytes per second of duration.
        // For 600 s that is 2.4 to 28.8 MB, otherwise 600 s is estimated at 9.6 MB.
        val feedBytes = e.feedBytes; val durSec = e.durSec
        return e.bytes
            ?: when { feedBytes != null && feedBytes > 0 && (durSec == null || (feedBytes >= durSec * 4000L && feedBytes <= durSec * 48000L)) -> feedBytes; durSec != null -> durSec.toLong() * 16000L; else -> 25L * 1024 * 1024 }
    }

    // Published season count / total estimated size (from feed metadata, before you download)
    fun seasons(show: PodShow, now: Long): List<SeasonInfo> =
        show.eps.filter(::full).filter { it.season != null }.groupBy { it.season!! }.map { (s, eps) ->
            val latest = eps.maxOf { it.date ?: 0 }
            // Undated episodes count as time 0. The recent flag is set only when the clock is past
            // CLOCK_FLOOR and the season's latest date is under 60 days old.
            SeasonInfo(s, eps.size, eps.sumOf { estBytes(it) }, now >= CLOCK_FLOOR && now - latest < 60L * DAY_MS)
        }.sortedByDescending { it.season }

    fun allSeasonsOffered(show: PodShow): Boolean = show.eps.count(::full) <= ALL_SEASONS_MAX
    fun allSeasonsInfo(show: PodShow): SeasonInfo {
        val f = show.eps.filter(::full)
        return SeasonInfo(null, f.size, f.sumOf { estBytes(it) }, false)
    }
    /**
     * seasons() is sorted descending, so lastOrNull() yields the lowest season number.
     */
    fun defaultSeason(show: PodShow, now: Long): Int? = seasons(show, now).lastOrNull()?.season

    // What a show should be holding
    fun wanted(show: PodShow, play: PodPlay): List<PodEp> {
        val eps = show.eps.filter(::full)
        // Audiobooks: the whole book, in track order
        if (show.book) return chapterOrder(eps.filter { it.on != false && play.of(it.key)?.deleted != true })
        val chosen = when {
            show.picks -> eps.filter { it.on == true }
            else -> {
                val base = when {
                    // Unseasoned: the oldest NEWEST unheard episodes that are not switched off or deleted.
                    !hasSeasons(show) -> eps.sortedBy { it.date ?: 0 }   // oldest five unheard, not switched off
                        .filter { play.of(it.key)?.heardAt == null && play.of(it.key)?.deleted != true && it.on != false }.take(NEWEST)
                    show.allSeasons == true -> eps   // whole show, all seasons
                    else -> eps.filter { it.season == show.season }   // one season
                }
                // Episodes explicitly switched on are added even when they fall outside the base
                // set.
                base.filter { it.on != false } + eps.filter { it.on == true && it !in base }
            }
        }
        return chosen.filter { play.of(it.key)?.deleted != true }.sortedBy { it.date ?: 0 }
    }
    // Grown-up card list, newest first; a seasoned show shows one season unless all are asked for
    fun shown(show: PodShow, filterSeason: Int?, all: Boolean): List<PodEp> {
        var eps = show.eps.filter(::full)
        if (hasSeasons(show) && !all) eps = eps.filter { it.season == filterSeason }
        return eps.sortedByDescending { it.date ?: 0 }
    }

    // Heard at 90% of a short episode, or within the last minute of a longer one
    fun isHeard(posMs: Long, durMs: Long): Boolean =
        if (durMs <= 0) false else if (durMs < 300_000L) posMs >= durMs * 9 / 10 else posMs >= durMs - 60_000L

    // Due once the local calendar day has changed since hearing, and only with a trusted clock
    fun dueForDelete(heardAt: Long, now: Long, tz: TimeZone): Boolean =
        now >= CLOCK_FLOOR && heardAt <= now && dayNumber(now, tz) > dayNumber(heardAt, tz)

    /**
     * The offset at t shifts the count to local midnight. floorDiv keeps times before the epoch on
     * the correct day.
     */
    fun dayNumber(t: Long, tz: TimeZone): Long = Math.floorDiv(t + tz.getOffset(t), DAY_MS)

    // Downloaded episodes a season switch would drop, and how many of them are unheard
    fun seasonChangeLoss(show: PodShow, play: PodPlay, newSeason: Int?, all: Boolean): Pair<List<PodEp>, Int> {
        // Works on a deep copy so that asking about a switch never changes the real show.
        val after = copyOf(show).also { it.season = newSeason; it.allSeasons = all; it.mode = SEASON }
        val keep = wanted(after, play).map { it.key }.toSet()
        val losing = show.eps.filter { it.file != null && it.key !in keep }
        return losing to losing.count { play.of(it.key)?.heardAt == null }
    }

    // Into Kid Pick: every downloaded episode that is not switched off becomes a pick
    fun toPick(show: PodShow) {
        show.eps.filter { it.file != null && it.on != false }.forEach { it.on = true }
        show.mode = PICK
    }
    // Series max size: 5, 10, or 20 only. Default 10.
    fun kidMax(show: PodShow): Int = show.kidMax?.takeIf { it in KID_MAX_CHOICES } ?: KID_MAX_DEFAULT
    fun kidCount(show: PodShow, play: PodPlay): Int = show.eps.count { full(it) && it.on == true && play.of(it.key)?.deleted != true }
    fun kidFull(show: PodShow, play: PodPlay): Boolean = kidCount(show, play) >= kidMax(show)
    // Every full episode of a show (one season if seasoned and given), oldest first
    fun kidAll(show: PodShow, season: Int?): List<PodEp> =
        show.eps.filter(::full).filter { !isPromo(it.url) && (!hasSeasons(show) || season == null || it.season == season) }.sortedBy { it.date ?: 0 }
    fun kidSeasons(show: PodShow, now: Long): List<Int> = seasons(show, now).mapNotNull { it.season }.distinct().sorted()
    fun toKid(show: PodShow, play: PodPlay, now: Long) {   // grownup → kid
        val keep = wanted(show, play)   // season pack under its current season choice
        show.mode = KID                        // then read as picks, capped at the max
        // Only the first kidMax wanted episodes are lit. Episodes already on stay on.
        keep.take(kidMax(show)).forEach { it.on = true }
        if (show.eps.any { it.on == true }) show.kidSeeded = true   // it carries real lit picks
        else kidSeed(show, play, now)          // oldest unheard, up to the max
    }
    fun kidSeed(show: PodShow, play: PodPlay, now: Long) {
        // Seeding happens once: kidSeeded is set even when nothing got lit.
        if (show.kidSeeded == true || !show.kid || show.eps.isEmpty()) return
        val season = if (hasSeasons(show)) defaultSeason(show, now) else null
        show.eps.filter(::full).filter { !isPromo(it.url) }.filter { season == null || it.season == season }
            .filter { play.of(it.key)?.heardAt == null }
            .sortedBy { it.date ?: 0 }
            .take(minOf(NEWEST, kidMax(show)))
            .forEach { it.on = true }
        show.kidSeeded = true
    }
    // Back to grownup: keep the season filter the user is reading
    fun toSeason(show: PodShow, now: Long) {   // kid → grownup
        show.mode = SEASON
        // With no season and not all seasons, the lowest season is chosen.
        if (show.season == null && show.allSeasons != true) show.season = defaultSeason(show, now)
    }

    /** Switches an episode on or off; switching on clears its deleted mark, heard time and position. */
    fun setOn(show: PodShow, play: PodPlay, key: String, on: Boolean) {
        show.eps.firstOrNull { it.key == key }?.on = on
        // Clearing the deleted mark lets wanted() and kidList() include the episode again.
        if (on) play.of(key)?.let { it.deleted = null; it.heardAt = null; it.pos = null }
    }

    /** The elapsed track length. The player's duration is trusted only when it is near the feed track length. */
    fun heardDurMs(playerMs: Long, durSec: Int?): Long {
        val trackMs = (durSec ?: 0) * 1_000L
        if (playerMs <= 0) return maxOf(0L, trackMs)
        if (trackMs <= 0) return playerMs
        // The player length is trusted within 10% of itself. With track 600 s and player 540 s,
        // 60,000 × 10 > 540,000, so 540,000 ms is used. With player 580 s, 580,000 is used.
        return if (abs(trackMs - playerMs) * 10 > playerMs) minOf(trackMs, playerMs) else playerMs
    }

    fun isNewForGrownUp(show: PodShow, e: PodEp, play: PodPlay): Boolean {
        val discovered = e.firstSeenAt ?: return false
        // Episodes first seen within a minute of adding the show are the initial import, not new.
        return show.addedAt?.let { added -> discovered > added + 60_000L } == true &&
            e.file == null && play.of(e.key)?.heardAt == null
    }

    fun usedBytes(show: PodShow): Long = show.eps.filter { it.file != null }.sumOf { it.bytes ?: 0L }
    /** Player order. A book is one story, so it is always track order. */
    fun kidList(show: PodShow, play: PodPlay): List<PodEp> =
        if (show.book) chapterOrder(show.eps.filter { it.file != null && !isPromo(it.url) && play.of(it.key)?.deleted != true })
        else show.eps.filter { it.file != null && !isPromo(it.url) && play.of(it.key)?.deleted != true }
            .sortedWith(compareBy<PodEp> { play.of(it.key)?.heardAt != null }.thenBy { it.date ?: 0 })
    // Heard downloads that may be removed; books and family shows are never swept, nor kept or playing episodes
    fun heardRemovable(show: PodShow, play: PodPlay, kept: Set<String>, playing: String?): List<PodEp> =
        if (show.book || FamilyShows.isFamily(show.feedUrl)) emptyList()
        else show.eps.filter { it.file != null && play.of(it.key)?.heardAt != null && it.key !in kept && it.key != playing }
    /**
     * For example, total 200 and free 50 give 75. A zero total gives 0.
     */
    fun usedPercent(total: Long, free: Long): Int =
        if (total > 0) (((total - free) * 100) / total).toInt().coerceIn(0, 100) else 0
    fun isNew(play: PodPlay, e: PodEp): Boolean = (play.of(e.key)?.pos ?: 0) == 0L && play.of(e.key)?.heardAt == null
    fun isHalfway(play: PodPlay, e: PodEp): Boolean = (play.of(e.key)?.pos ?: 0) > 0 && play.of(e.key)?.heardAt == null
    /** Visible show chip: unseen episodes in the player list; always 0 for a book. */
    fun newCount(show: PodShow, play: PodPlay): Int = if (show.book) 0
        else kidList(show, play).count { play.of(it.key)?.seen != true }
    /**
     * 89 s gives 1 min and 90 s gives 2 min. Anything under 30 s still shows 1 min.
     */
    fun minutes(e: PodEp): String? = e.durSec?.let { "${maxOf(1, (it + 30) / 60)} min" }   // rounds to nearest minute, at least 1
    fun mb(bytes: Long): String =
        when { bytes <= 0 -> "0 MB"; bytes < 1_000_000_000L -> "${(bytes + 500_000) / 1_000_000} MB"; else -> "%.1f GB".format(Locale.US, bytes / 1e9) }

    // Feed refresh: update episodes in place. Episodes gone from the feed stay while they have a file
    // or a play record (promotions only while they have a file).
    fun merge(show: PodShow, feed: Feed, now: Long, play: PodPlay) {
        if (!feed.title.isNullOrBlank() && !show.book) show.title = feed.title  // books keep their name
        if (!feed.author.isNullOrBlank() && !show.book) show.author = feed.author
        if (!feed.image.isNullOrBlank()) show.image = feed.image
        if (!feed.lang.isNullOrBlank()) show.lang = feed.lang
        val byKey = show.eps.associateBy { it.key }
        // Fallback match on title plus publication minute, for episodes whose guid changed.
        val byTitleMin = show.eps.associateBy { "${it.title ?: ""}|${(it.date ?: 0) / 60_000}" }
        val matched = LinkedHashSet<String>()
        val fresh = ArrayList<PodEp>()
        for (fe in feed.items) {
            // takeUnless stops one stored episode from being claimed by two feed items.
            val kept = byKey[fe.guid]
                ?: byTitleMin["${fe.title}|${(fe.date ?: 0) / 60_000}"]?.takeUnless { it.key in matched }
                ?: PodEp().also { it.guid = fe.guid; it.firstSeenAt = now }
            // A key already matched means a second feed item resolved to the same episode, so it
            // is skipped.
            if (!matched.add(kept.key)) continue   // same episode listed twice in one feed
            kept.title = fe.title; kept.date = fe.date; kept.season = fe.season; kept.number = fe.number
            kept.type = fe.type; kept.durSec = fe.durSec; kept.mime = fe.mime
            kept.feedBytes = fe.bytes; kept.image = fe.image
            if (kept.url != fe.url) kept.url = fe.url
            fresh.add(kept)
        }
        // Unmatched episodes survive only with a file. Non-promotions also survive with a play
        // record.
        val orphans = show.eps.filter { it.key !in matched &&
            when { isPromo(it.url) -> it.file != null; else -> it.file != null || play.of(it.key) != null } }
        val merged = (fresh + orphans).toMutableList()
        if (show.book) { show.episodes = merged; show.checkedAt = now; return }   // chapters can exceed a catalogue cap
        // sortByDescending is stable, so equal or missing dates keep their existing order.
        if (merged.size > 1) merged.sortByDescending { it.date ?: 0 }   // ties/undated keep publisher order
        // Cap applies to unseasoned feeds only
        val tmp = PodShow().also { it.episodes = merged.toMutableList() }
        // Unseasoned cap: keep the newest 200 and the oldest 40, plus anything with a file or play
        // record. With 500 episodes, indices 0–199 and 460–499 stay.
        val capped = if (hasSeasons(tmp)) merged.toMutableList() else merged.filterIndexed { i, e ->
            i < KEEP_UNSEASONED || i >= merged.size - KEEP_FIRST || e.file != null || play.of(e.key) != null }.toMutableList()
        show.episodes = capped; show.checkedAt = now
    }

    /**
     * Unnumbered chapters go last. Equal numbers keep the input order through the index.
     */
    fun chapterOrder(list: List<PodEp>): List<PodEp> = list
        .withIndex()
        .sortedWith(compareBy<IndexedValue<PodEp>>({ it.value.number ?: Int.MAX_VALUE }, { it.index }))
        .map { it.value }

    /** Deep copy for what-if simulation */
    fun copyOf(show: PodShow): PodShow =
        PodStore.gson.fromJson(PodStore.gson.toJson(show), PodShow::class.java)

    /**
     * Trimming makes feed URLs that differ only by surrounding whitespace share one id.
     */
    fun showId(feedUrl: String) = sha1(feedUrl.trim()).take(12)
    fun fileKey(guid: String) = sha1(guid).take(16)
    fun extFor(mime: String?, url: String?): String {
        val m = mime?.lowercase(Locale.ROOT) ?: ""
        val u = url?.substringBefore('?')?.lowercase(Locale.ROOT) ?: ""
        return when {
            "mp4" in m || "m4a" in m || "aac" in m || u.endsWith(".m4a") || u.endsWith(".mp4") || u.endsWith(".aac") -> "m4a"
            "ogg" in m || u.endsWith(".ogg") || u.endsWith(".opus") -> "ogg"
            else -> "mp3"
        }
    }
    fun sha1(s: String): String = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
