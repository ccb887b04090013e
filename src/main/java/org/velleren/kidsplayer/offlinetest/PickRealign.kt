package org.velleren.kidsplayer.offlinetest

/** Tracks which entry of the picked list is playing from the reported [asin]. */
object PickRealign {
    /** Index to adopt, or null to keep the current one. A match after the current index is
     *  preferred; otherwise the first match anywhere else is used. */
    fun indexFor(play: AmzPlay, pickAsins: List<String>, asin: String?): Int? {
        if (asin == null) return null
        // Already on the reported asin, so nothing changes, even when it also appears elsewhere in
        // the list.
        if (pickAsins.getOrNull(play.index) == asin) return null
        (play.index + 1 until pickAsins.size)
            .firstOrNull { pickAsins[it] == asin }?.let { return it }
        // This fallback scans from the start, so it can return an index before the current one.
        pickAsins.indexOf(asin).let { idx -> return if (idx >= 0 && idx != play.index) idx else null }
    }
}
