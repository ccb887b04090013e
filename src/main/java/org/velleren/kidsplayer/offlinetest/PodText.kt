package org.velleren.kidsplayer.offlinetest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PodText {
    fun episodes(n: Int) = if (n == 1) "1 episode" else "$n episodes"

    /** Drops the show's own name from the start of an episode title, as long
     *  as at least three characters are left; an empty title is "Episode". */
    fun epTitle(title: String?, show: String?): String {
        var t = title?.trim() ?: ""
        if (t.isEmpty()) return "Episode"
        val s = show?.trim() ?: ""
        // A show name shorter than three characters is never stripped. With show "Wow", "Wow: The
        // Moon" becomes "The Moon", but "Wow Go" stays as it is, since "Go" is too short.
        if (s.length >= 3 && t.startsWith(s, ignoreCase = true)) {
            val rest = t.substring(s.length)
                .trimStart(' ', '-', ':', '|', '–', '—', '.', ',').trim()
            if (rest.length >= 3) t = rest
        }
        return t
    }

    /** "37 episodes · 3 new" */
    fun kidHeader(count: Int, fresh: Int) =
        episodes(count) + if (fresh > 0) " · $fresh new" else ""

    /**
     * Like kidSub, but without the season, number or date.
     */
    fun kidSubBook(e: PodEp, play: PodPlay): String {
        val pl = play.of(e.key)
        val state = when {
            // A heard episode shows "heard" even when a position is still saved.
            pl?.heardAt != null -> "heard"
            (pl?.pos ?: 0L) > 0 -> "halfway"
            else -> null
        }
        return listOfNotNull(PodPlan.minutes(e), state).joinToString(" · ")
    }

    /**
     * The year is taken in the device's default time zone.
     */
    private fun sameYear(t: Long): Boolean {
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        cal.timeInMillis = t
        return cal.get(Calendar.YEAR) == year
    }

    /** The line under an episode on the kid's screen: where it sits, its
     *  length, and whether it has been heard. */
    fun kidSub(e: PodEp, play: PodPlay): String {
        val pl = play.of(e.key)
        val state = when {
            pl?.heardAt != null -> "heard"
            (pl?.pos ?: 0L) > 0 -> "halfway"
            else -> null
        }
        return listOfNotNull(where(e), PodPlan.minutes(e), state).joinToString(" · ")
    }

    /**
     * Where in the show an episode sits: season and number when the feed
     * gives them, else the number, else the date; null when there is none.
     */
    fun where(e: PodEp): String? {
        if (e.season != null && e.number != null) return "S${e.season} · E${e.number}"
        if (e.number != null) return "E${e.number}"
        // A date of zero or less counts as no date.
        val t = e.date?.takeIf { it > 0 } ?: return null
        val pattern = if (sameYear(t)) "MMM d" else "MMM d, yyyy"
        return SimpleDateFormat(pattern, Locale.US).format(Date(t))
    }

    fun kidHeaderBook(count: Int) = Books.chapters(count)

    /** How far into an unfinished episode the player is, from 0.05 to 1;
     *  0.5 when the length is unknown, null when not started or heard. */
    fun halfway(e: PodEp, play: PodPlay): Float? {
        val pl = play.of(e.key) ?: return null
        val pos = pl.pos ?: 0L
        if (pl.heardAt == null && pos > 0) {
            val total = (e.durSec ?: 0) * 1000L
            // For example, 90_000 ms into a 600-second episode gives 0.15, and 10_000 ms into it
            // gives 0.0167, which is raised to 0.05.
            return if (total > 0) (pos.toFloat() / total).coerceIn(0.05f, 1f) else 0.5f
        }
        return null
    }

    /**
     * The line under the title in Grown Ups: the episode number, its length
     * or how much has been heard, and why it is not on the player.
     */
    fun grownSub(show: PodShow, e: PodEp, play: PodPlay): String {
        val pl = play.of(e.key)
        val pos = pl?.pos ?: 0L
        return buildList {
            e.number?.let { add(if (show.book) Books.chapterTitle(null, it, show.eps.size) else "Episode $it") }
            when {
                // Minutes are rounded down, with 1 as the least: 30_000 ms shows 1, and 150_000 ms
                // shows 2.
                pl?.heardAt == null && pos > 0 && e.durSec != null -> add(
                    "${(pos / 60_000).coerceAtLeast(1)} of ${PodPlan.minutes(e)} heard")
                else -> PodPlan.minutes(e)?.let { add(it) }
            }
            when {
                // Only the first matching reason is added, so "deleted" wins over "switched off".
                pl?.deleted == true -> add("deleted, 0 MB")
                e.on == false -> add("switched off by you")
                show.pick && e.on != true -> add("not picked yet")
                show.kid && e.on != true -> add("not on the player")
            }
        }.joinToString(" · ")
    }

    /**
     * The heading over the episode list: what kind of show this is, and how
     * many of the episodes counted are on the player.
     */
    fun listLabel(show: PodShow, play: PodPlay, shown: List<PodEp>): String {
        if (show.pick) return "PICK THE EPISODES"
        if (show.kid) return "ON THIS PLAYER · ${PodPlan.kidCount(show, play)} OF ${PodPlan.kidMax(show)} AT ONCE"
        val seasons = PodPlan.hasSeasons(show)
        val wantedKeys = shown.map { it.key }.toSet()
        val a = shown.count { it.file != null }
        // With seasons, every shown episode is counted; otherwise only the shown ones the plan
        // wants.
        val b = if (seasons) shown.size
                else PodPlan.wanted(show, play).count { it.key in wantedKeys }
        val scope = when {
            !seasons -> "ON THIS PLAYER"
            show.allSeasons == true -> "ALL SEASONS ON THIS PLAYER"
            else -> "SEASON ${show.season ?: "?"} ON THIS PLAYER"
        }
        return "$scope · $a OF $b"
    }

    /** "6 episodes · about 180 MB", or "so far" while the season is still
     *  coming out. */
    fun seasonLine(s: SeasonInfo): String =
        if (s.comingOut) "${episodes(s.count)} so far · still coming out"
        else "${episodes(s.count)} · about ${PodPlan.mb(s.bytes)}"

    /** Download progress as a percentage, or as a size when the total is
     *  unknown. */
    fun downloading(done: Long, total: Long): String =
        if (total > 0) "Downloading ${(done * 100 / total).coerceIn(0, 100)}%"
        else "Downloading ${PodPlan.mb(done)}"

    /** The name of a season, for the screen reader. */
    fun seasonName(s: SeasonInfo): String =
        if (s.season == null) "All seasons" else "Season ${s.season}"

    /** The status line: whether on Wi-Fi, when last checked, and the space
     *  used. */
    fun infoLine(onWifi: Boolean, checkedAt: Long?, usedBytes: Long,
                 now: Long, tz: TimeZone = TimeZone.getDefault()): String {
        val wifi = if (onWifi) "On Wi-Fi" else "Not on Wi-Fi"
        val synced = if (checkedAt != null && checkedAt > 0) {
            // "Today" means the same calendar day in tz: the time is shown for today, and the date
            // for any other day.
            val today = PodPlan.dayNumber(checkedAt, tz) == PodPlan.dayNumber(now, tz)
            val fmt = SimpleDateFormat(if (today) "h:mm a" else "MMM d", Locale.US)
            fmt.timeZone = tz
            "checked " + fmt.format(Date(checkedAt))
        } else "not checked yet"
        return "$wifi · $synced · uses ${PodPlan.mb(usedBytes)}"
    }
}
