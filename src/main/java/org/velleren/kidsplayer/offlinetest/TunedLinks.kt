package org.velleren.kidsplayer.offlinetest

/** Parses tg: links into a SpotifyItem (playlist or single track). */
object TunedLinks {
    /**
     * Anchored at both ends, and the id is 1 to 40 letters, digits or hyphens, so trailing text or
     * a longer id fails.
     */
    private val pattern = Regex("""^tg:(playlist|track):([A-Za-z0-9-]{1,40})$""")

    fun parse(raw: String): LinkResult {
        val s = raw.trim()
        val m = pattern.find(s)
            ?: return LinkResult.Problem(s, "not a Music Cloud link (tg:playlist:<id> or tg:track:<id>)")
        return LinkResult.Ok(
            SpotifyItem(
                type = m.groupValues[1],
                id = m.groupValues[2],
                musicCloud = true,
            ),
        )
    }

    /**
     * The input is not trimmed here, unlike in parse, so surrounding whitespace gives null. A null
     * uri or a playlist link also gives null.
     */
    fun trackId(uri: String?): String? {
        val m = uri?.let { pattern.find(it) } ?: return null
        if (m.groupValues[1] != "track") return null
        return m.groupValues[2]
    }

    fun playlistId(uri: String?): String? {
        val m = uri?.let { pattern.find(it) } ?: return null
        if (m.groupValues[1] != "playlist") return null
        return m.groupValues[2]
    }
}
