package org.velleren.kidsplayer.offlinetest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The library's decisions, as pure functions. A pack installed at a version >= the published
 * one is on the player; an older copy keeps playing and shows as an update.
 */
object LibraryRows {
    /** story packs only — test packs never appear here. */
    fun storyPacks(c: Catalog?): List<CatalogPack> = (c?.packs ?: emptyList()).filter { it != null && it.kind != "test" }
    fun testPacks(c: Catalog?): List<CatalogPack> = (c?.packs ?: emptyList()).filter { it != null && it.kind == "test" }

    /** Published, never chosen, never downloaded, and not already seen. */
    fun newStories(c: Catalog?, s: PackStore.State): List<CatalogPack> =
        storyPacks(c).filter { it.id !in s.chosen() && it.id !in s.installed() && it.id !in s.seen() }

    /** "2 new stories" / singular. */
    fun newChip(n: Int): String = if (n == 1) "1 new story" else "$n new stories"

    /** Text for new stories and songs; null when both are zero. */
    fun newChip(stories: Int, songs: Int): String? {
        // Two and one read "2 new stories · 1 new song".
        val s = listOfNotNull(
            if (stories > 0) newChip(stories) else null,
            if (songs > 0) (if (songs == 1) "1 new song" else "$songs new songs") else null,
        ).joinToString(" · ")
        // Both counts zero give an empty string, returned as null.
        return s.takeIf { it.isNotEmpty() }
    }

    /**
     * What "My Player" lists: chosen OR installed packs. Installed packs the catalog doesn't
     * know are resolved through [extra]; test packs are left out.
     */
    fun onPlayer(
        c: Catalog?,
        s: PackStore.State,
        extra: (String) -> CatalogPack?,
    ): List<CatalogPack> {
        val fromCatalog = storyPacks(c).filter { it.id in s.chosen() || it.id in s.installed() }
        val knownByCatalog = storyPacks(c).map { it.id }.toSet()
        // Ids the catalog lacks are sorted for a stable order, and ones [extra] can't resolve are
        // dropped. They always come after the catalog packs.
        val rest = s.installed().keys.filter { it !in knownByCatalog }.sorted().mapNotNull(extra)
        // Only rest needs the test filter, because storyPacks already removed test packs.
        return fromCatalog + rest.filter { it.kind != "test" }
    }

    /** Needs Wi-Fi to download this one — nothing of it is installed. */
    fun needsWifi(p: CatalogPack, s: PackStore.State): Boolean = s.installed()[p.id] == null

    /** The on-switch position: chosen or installed. */
    fun switchOn(p: CatalogPack, s: PackStore.State): Boolean =
        p.id in s.chosen() || p.id in s.installed()

    /** Every visible state of a library row, so each word has one source. */
    enum class Chip { ON_PLAYER, UPDATE_READY, DOWNLOADING, NEW, WAITING, NONE }

    fun chip(p: CatalogPack, s: PackStore.State, downloading: Boolean, isNew: Boolean): Chip {
        val installedV = s.installed()[p.id]
        return when {
            // Order matters: downloading hides every other state, and the version checks must run
            // before the chosen/test test.
            downloading -> Chip.DOWNLOADING                          // transient, overrides all
            // Installed 3 against published 3 is on the player. Only a lower installed version is
            // an update.
            installedV != null && installedV >= p.version -> Chip.ON_PLAYER
            installedV != null -> Chip.UPDATE_READY                  // older copy plays, fresh ready
            // An unchosen story pack with nothing installed is NEW or blank. A chosen pack or a
            // test pack with nothing installed falls through to WAITING.
            p.id !in s.chosen() && p.kind != "test" -> if (isNew) Chip.NEW else Chip.NONE
            else -> Chip.WAITING                                     // chosen, nothing on device, test pack
        }
    }

    fun chipText(c: Chip, onWifi: Boolean): String = when (c) {
        Chip.ON_PLAYER -> "On this player"
        Chip.UPDATE_READY -> "Update ready"
        Chip.DOWNLOADING -> "Downloading"
        Chip.NEW -> "New"
        Chip.WAITING -> if (onWifi) "Waiting to download" else "Waiting for Wi-Fi"
        Chip.NONE -> ""
    }

    /** KB/MB never GB. */
    fun size(bytes: Long): String = "${sizeNumber(bytes, bytes)} ${unit(bytes)}"

    /** The unit from the TOTAL, the number from the value in that unit — so both sides of
     *  the progress line use one unit and round the same way. */
    private fun unit(total: Long): String = if (total < 100_000) "KB" else "MB"

    /**
     * The branch is picked by total, so both sides share one unit. 1_100_000 gives "1.1" and
     * 14_600_000 gives (14_600_000 + 500_000) / 1_000_000 = "15". Any non-zero amount under 1000
     * bytes shows as 1 KB, not 0. Locale.US keeps the decimal point a dot.
     */
    private fun sizeNumber(bytes: Long, total: Long): String = if (total < 100_000) {
        "${(bytes / 1000).coerceAtLeast(if (bytes > 0) 1L else 0L)}"
    } else if (total < 10_000_000) {
        String.format(Locale.US, "%.1f", bytes / 1_000_000.0)
    } else {
        "${(bytes + 500_000) / 1_000_000}"              // rounded whole MB, locale-free
    }

    /** Free-space display, in GB. */
    fun gb(bytes: Long): String = String.format(Locale.US, "%.1f GB", bytes.coerceAtLeast(0) / 1_000_000_000.0)

    /** "Downloading 42% · 6 of 14 MB" — floored percent so 100 is only the true end,
     *  and both size sides come from one rounding. */
    fun downloading(done: Long, total: Long): String {
        // Floored, so 13_990_000 of 14_000_000 shows 99% and 100% appears only when done reaches
        // total. A total of zero or less reads 0%.
        val pct = if (total > 0) (100L * done / total).coerceIn(0, 100) else 0L
        // Keeps the left-hand size between 0 and total, so the line never reads more done than
        // there is. A negative total clamps to 0.
        val clamped = done.coerceIn(0, total.coerceAtLeast(0))
        return "Downloading $pct% · ${sizeNumber(clamped, total)} of ${size(total)}"
    }

    /** Narrators as display names, comma-separated: trimmed, first letter upper-cased,
     *  blank entries dropped. */
    fun voices(narrators: List<String>?): String = (narrators ?: emptyList()).filterNotNull().filter { it.isNotBlank() }.joinToString(", ") {
        // Only the first character is upper-cased, and the rest keeps its case.
        val t = it.trim()
        if (t.isNotEmpty()) t[0].uppercase() + t.substring(1) else t
    }

    /** The set label for the line: "Set 2" for a number, the set as-is for a name.
     *  Null when the pack has no set. */
    fun setLabel(set: String?): String? {
        // Blank or whitespace-only sets count as no set. "2" becomes "Set 2", and names pass
        // through unchanged.
        val s = set?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
        return if (s.all { it.isDigit() }) "Set $s" else s
    }

    /** "Set 2 · 1.1 MB · <voices>" — the caregiver line: set, size, voices; a pack without
     *  a set or voices simply omits that part. */
    fun libraryLine(p: CatalogPack): String = listOf(
        setLabel(p.set), size(p.bytes), voices(p.narrators).takeIf { it.isNotEmpty() },
    ).filterNotNull().joinToString(" · ")

    /** "Story · <voices>" — the player area's small print: no size, no connection. */
    fun hearsLine(p: CatalogPack): String = listOf(
        "Story", voices(p.narrators).takeIf { it.isNotEmpty() },
    ).filterNotNull().joinToString(" · ")

    /** "On Wi-Fi · checked 9:13 PM · 20.1 GB free". Same day reads "9:13 PM", another
     *  day adds "Jul 14, ". */
    fun checkedLine(
        onWifi: Boolean,
        checkedAt: Long,
        hasCatalog: Boolean,
        freeBytes: Long,
        now: Long,
        tz: TimeZone = TimeZone.getDefault(),
    ): String {
        val wifi = if (onWifi) "On Wi-Fi" else "Not on Wi-Fi"
        val checked = when {
            // Without a catalog the line reads "never checked", even if checkedAt is set.
            !hasCatalog || checkedAt <= 0L -> "never checked"
            else -> {
                // A new formatter is built per pattern, each set to tz so times and day boundaries
                // follow the given zone.
                fun df(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = tz }
                // Compares calendar dates in tz, not a 24-hour window. 11:50 PM and 12:10 AM count
                // as different days.
                val sameDay = df("yyyy-MM-dd").format(Date(checkedAt)) == df("yyyy-MM-dd").format(Date(now))
                "checked ${df(if (sameDay) "h:mm a" else "MMM d, h:mm a").format(Date(checkedAt))}"
            }
        }
        // Negative free space shows as 0.0 GB.
        return "$wifi · $checked · ${gb(freeBytes)} free"
    }

    /** A failed download explained in words; [space] marks a lack of storage. */
    data class Problem(val text: String, val space: Boolean)

    fun problem(p: CatalogPack, installed: Int?, raw: String?): Problem? {
        if (raw.isNullOrBlank()) return null
        /**
         * A copy at or above the published version makes the stored error stale, so nothing is
         * reported.
         */
        if (installed != null && installed >= p.version) return null   // already superseded
        return when {
            // Only the message prefix is matched. Other raw text is never shown.
            raw.startsWith("Not enough space") ->
                Problem("Not enough space for ${p.title} (${size(p.bytes)}). Remove something to make room.", true)
            // An installed version of 0 gets the plain message, without "still plays".
            installed != null && installed > 0 ->
                Problem("${p.title} version ${p.version} didn't download correctly. Version $installed still plays.", false)
            else -> Problem("${p.title} version ${p.version} didn't download correctly.", false)
        }
    }

    /** Counts for the home status: all items, those that need Wi-Fi, and those not
     *  checked yet. */
    data class Hears(val total: Int, val needWifi: Int, val unchecked: Int) {
        /** The one offline figure. */
        val withoutWifi: Int get() = (total - needWifi - unchecked).coerceAtLeast(0)
    }

    /** Marks of "no" and flagged stories need Wi-Fi; a missing mark is unchecked, never
     *  counted as offline. */
    fun hears(marks: List<String?>, files: Int, stories: List<Boolean>): Hears = Hears(
        total = marks.size + files + stories.size,
        needWifi = marks.count { it == "no" } + stories.count { it },
        unchecked = marks.count { it == null },
    )

    /** The home screen's status line: "Nothing yet" when empty, otherwise the item count
     *  with the offline listening time (from one minute on), then what needs Wi-Fi, what is
     *  not checked yet, or "all play without Wi-Fi". */
    fun homeStatus(h: Hears, offlineMs: Long? = null): String {
        val of = if (h.total == 1) "1 item" else "${h.total} items"
        // The 60_000 floor keeps short times off the line. From 30 s the rounding would already
        // read "1 min", and below that "0 min".
        val offline = if (offlineMs != null && offlineMs >= 60_000) " · ${listenTime(offlineMs)} without Wi-Fi" else ""
        return when {
            h.total == 0 -> "Nothing yet"
            // Needing Wi-Fi outranks unchecked items, so only one of the two counts is ever shown.
            h.needWifi > 0 -> "$of$offline · ${h.needWifi} need${if (h.needWifi == 1) "s" else ""} Wi-Fi"
            h.unchecked > 0 -> "$of$offline · ${h.unchecked} not checked yet"
            // When an offline time is shown, it replaces "all play without Wi-Fi".
            offline.isNotEmpty() -> "$of$offline"
            else -> "$of · all play without Wi-Fi"
        }
    }

    /** Listening time rounded to the minute; above an hour the hours show —
     *  "17 min", "1 h 5 min", "3 h". */
    fun listenTime(ms: Long): String {
        // Adding 30_000 rounds to the nearest minute: 89_999 ms gives 1 min and 90_000 gives 2. So
        // 3_899_000 ms gives 65 min, which reads "1 h 5 min".
        val min = ((ms + 30_000) / 60_000).toInt()
        if (min < 60) return "$min min"
        val h = min / 60
        val m = min % 60
        return when (m) {
            0 -> if (h == 1) "1 h" else "$h h"
            else -> if (h == 1) "1 h $m min" else "$h h $m min"
        }
    }

    /** Standing line: "12 of 14 play without Wi-Fi". */
    fun strip(h: Hears): String = "${h.withoutWifi} of ${h.total} play without Wi-Fi"

    /** The daily limit in the parent's own words. */
    fun timeSet(limitMin: Int): String = when {
        limitMin <= 0 -> "No limit"
        limitMin < 60 -> "$limitMin min a day"
        // 120 reads "2 h a day" and 90 reads "1 h 30 min a day".
        limitMin % 60 == 0 -> "${limitMin / 60} h a day"
        else -> "${limitMin / 60} h ${limitMin % 60} min a day"
    }

    /** The live line for today's totals. Unlimited reports what was used, not what is left. */
    fun timeStatus(limitMin: Int, extraMin: Int, usedMin: Int, up: Boolean): String = when {
        // Without a limit, extraMin and up are ignored.
        limitMin <= 0 -> "$usedMin min today"
        // The total includes extra minutes: limit 30, extra 10, used 25 reads "25 of 40 min
        // today".
        up -> "Time is up today"
        else -> "$usedMin of ${limitMin + extraMin} min today"
    }

    /** Builds a catalog entry from a pack manifest, for packs not in the catalog. */
    fun fromManifest(m: PackManifest?): CatalogPack? {
        m ?: return null
        val id = m.id ?: return null
        // A manifest without an id or a kind builds no entry.
        val kind = m.kind ?: return null
        // The manifest entry may carry title, picture and narrators; anything unreadable
        // or missing is left out, and a bare manifest still builds.
        val e = m.entry
        // Non-primitive values and any read failure give null, not an exception.
        fun stringField(key: String): String? = try {
            e?.get(key)?.let { el -> if (el.isJsonPrimitive) el.asString else null }
        } catch (t: Throwable) { null }
        val narrators = try {
            // One element that can't be read as a string drops the whole narrator list.
            e?.getAsJsonArray("narrators")?.map { it.asString }
        } catch (t: Throwable) { null }
        // Defaults to the pack id, so a manifest without a title still has a name.
        val title = stringField("title")?.takeIf { it.isNotBlank() } ?: id
        return CatalogPack(id, m.version, kind, title, picture = stringField("picture"), narrators = narrators)
    }
}
