package org.velleren.kidsplayer.offlinetest

/**
 * Pure logic for the per-service curation: which providers are shown, and how
 * a mix stays single-service.
 */
object Services {

    /** Whether [uri]'s provider should show in selection lists. */
    fun shown(uri: String, spotifyOn: Boolean, tgOn: Boolean): Boolean =
        when (SourceKind.of(uri)) {
            SourceKind.SPOTIFY -> spotifyOn
            SourceKind.TUNED -> tgOn
            SourceKind.FILE, SourceKind.STORY, SourceKind.POD, SourceKind.AMAZON -> true
            // An address whose source kind is not recognised is never listed.
            null -> false
        }

    /** A mix is disabled service-wise when it mixes in a disabled service. */
    fun mixShown(trackUris: List<String>, spotifyOn: Boolean, tgOn: Boolean): Boolean {
        // A single entry from a switched-off service hides the whole mix. An empty list is always
        // shown.
        if (!spotifyOn && trackUris.any { SourceKind.of(it) == SourceKind.SPOTIFY }) return false
        if (!tgOn && trackUris.any { SourceKind.of(it) == SourceKind.TUNED }) return false
        return true
    }

    /** The first account-bound service a mix uses, if any. */
    fun serviceOf(trackUris: List<String>): SourceKind? =
        trackUris.map { SourceKind.of(it) }
            .firstOrNull { it == SourceKind.SPOTIFY || it == SourceKind.TUNED || it == SourceKind.AMAZON }

    /** Adding [uri] to a mix built of [trackUris] is allowed only if it doesn't
     *  bring in a different account-bound service. */
    fun canAdd(trackUris: List<String>, uri: String): Boolean {
        // With no account-bound entry yet (an empty mix, or only file, story or podcast entries),
        // anything may be added.
        val service = serviceOf(trackUris) ?: return true
        val kind = SourceKind.of(uri)
        // Entries that are not account-bound, including unrecognised ones, are always allowed. An
        // account-bound entry must match the mix's first account-bound service.
        return kind !in setOf(SourceKind.SPOTIFY, SourceKind.TUNED, SourceKind.AMAZON) || kind == service
    }

    fun isTunedList(trackUris: List<String>) = trackUris.any { SourceKind.of(it) == SourceKind.TUNED }

    /** A track-list mix containing an Amazon Music entry. */
    fun isAmzList(trackUris: List<String>) = trackUris.any { SourceKind.of(it) == SourceKind.AMAZON }

    /** Every entry is on Spotify. */
    fun allSpotify(trackUris: List<String>): Boolean =
        trackUris.all { SourceKind.of(it) == SourceKind.SPOTIFY }

    /** Separate the Amazon Music lists from the other [items]. */
    fun <T> splitMixes(
        items: List<T>,
        uris: (T) -> List<String>,
    ): Pair<List<T>, List<T>> {
        val (amz, rest) = items.partition { isAmzList(uris(it)) }
        // partition returns (matching, rest), so the pair is swapped here to put the plain lists
        // first.
        return rest to amz   // plain first, amz lists last
    }

    /** Re-merge a filtered [plain] view with its excluded [amz] lists,
     *  keeping [order]'s relative arrangement. */
    fun <T> mergeMixes(
        plain: List<T>,
        amz: List<T>,
        order: List<String>,
        key: (T) -> String,
    ): List<T> {
        // A plain item with the same key as an Amazon list is dropped, so that list appears only
        // once. Its position then comes from [order].
        val amzIds = amz.map(key).toSet()
        return keepOrder(plain.filter { key(it) !in amzIds } + amz, order, key)
    }

    /** The media address of one shelf line — the part after a `Name | addr`
     *  pipe, or the whole line when no pipe names it. */
    fun lineAddress(line: String): String {
        val parts = line.split("|").map(String::trim)
        // "Song | addr | extra" gives "addr", and any third part is ignored. "| addr" also gives
        // "addr".
        return if (parts.size == 1) parts[0] else parts[1]
    }

    /** Split shelf text into (other lines, TuneGenie playlist lines). */
    fun splitShelfText(text: String): Pair<String, String> {
        val tuned = text.lines()
            .filter { it.isNotBlank() }
            .partition { SourceKind.of(lineAddress(it)) != SourceKind.TUNED }
        return tuned.first.joinToString("\n") to tuned.second.joinToString("\n")
    }

    /** Split shelf text into (other lines, podcast lines). */
    fun splitPodText(text: String): Pair<String, String> {
        val pod = text.lines()
            .filter { it.isNotBlank() }
            .partition { SourceKind.of(lineAddress(it)) != SourceKind.POD }
        return pod.first.joinToString("\n") to pod.second.joinToString("\n")
    }

    /** Whether one shelf line is a podcast line. */
    fun isPodLine(line: String) = SourceKind.of(lineAddress(line)) == SourceKind.POD

    /** Whether one shelf line is an Amazon Music playlist line. */
    fun isAmzLine(line: String) = SourceKind.of(lineAddress(line)) == SourceKind.AMAZON

    /** Split shelf text into (plain material, podcast shows, Amazon lists). */
    fun splitShelves(text: String): Triple<String, String, String> {
        // Blank lines are dropped, so no part has empty lines. Empty text gives three empty
        // strings.
        val lines = text.lines().filter { it.isNotBlank() }
        return Triple(
            lines.filterNot(::isPodLine).filterNot(::isAmzLine).joinToString("\n"),
            lines.filter(::isPodLine).joinToString("\n"),
            lines.filter(::isAmzLine).joinToString("\n"),
        )
    }

    /** One Amazon catalog entry as a shelf item. */
    fun amzItem(address: String): SpotifyItem? =
        AmazonLinks.playlistIdOf(address.trim())?.let {
            SpotifyItem("playlist", it, amazon = true)
        }

    /** One shelved podcast line as a show item, keyed by its address. */
    fun podItem(address: String): SpotifyItem? =
        address.trim().takeIf { it.startsWith(SourceKind.POD.prefix) }
            ?.removePrefix(SourceKind.POD.prefix)
            ?.takeIf { it.matches(Regex("^[0-9a-f]{6,40}$")) }
            ?.let { SpotifyItem("pod", it) }

    /** Join the two shelf boxes back into the stored line format. */
    fun joinShelfText(plain: String, tg: String): String =
        listOf(plain.trim(), tg.trim()).filter { it.isNotEmpty() }.joinToString("\n")

    /** Apply a saved id [order] to [items] (ids via [key]): ordered items
     *  first in that order, the rest appended right after in their loaded
     *  order, so partial loads never drop the remainder. */
    fun <T> keepOrder(items: List<T>, order: List<String>, key: (T) -> String): List<T> {
        // For a duplicated id in [order], the last position wins. Example: order [b, a] and items
        // [a, c, b] give [b, a, c]. Unranked items and equal ranks keep loaded order through the
        // index tie-break.
        val rankOf = order.withIndex().associate { (rank, id) -> id to rank }
        return items.withIndex()
            .sortedWith(compareBy({ rankOf[key(it.value)] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }
}
