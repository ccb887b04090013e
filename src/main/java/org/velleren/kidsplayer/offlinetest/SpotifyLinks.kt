package org.velleren.kidsplayer.offlinetest

/**
 * Parses Spotify links. Accepts:
 *  - the web link:      https://open.spotify.com/playlist/37i9dQZF1DXcBWIGoYBM5M?si=abc
 *  - the spotify: URI:  spotify:playlist:37i9dQZF1DXcBWIGoYBM5M
 *
 * The type must be a supported one and the id 22 letters and numbers.
 *
 * Short links (spotify.link / spoti.fi) are turned away; the message says to open those in a
 * browser first.
 */
object SpotifyLinks {

    /**
     * Includes artist, which browseUri does not, so artist links parse Ok but fromBrowseUri gives
     * null for them.
     */
    val supportedTypes = setOf("playlist", "album", "track", "episode", "show", "audiobook", "artist")

    /**
     * The optional "user:<name>:" segment is accepted here but not by parse.
     */
    private val browseUri = Regex("""^spotify:(?:user:[^:]+:)?(playlist|album|show|episode|track|audiobook):([A-Za-z0-9]{22})$""")

    private val idPattern = Regex("""^[A-Za-z0-9]{22}$""")
    /**
     * The id group takes any length; check enforces 22. Locale ("intl-de/") and "embed/" segments
     * are skipped.
     */
    private val webPattern = Regex(
        """^https?://open\.spotify\.com/(?:intl-[a-zA-Z-]+/)?(?:embed/)?([a-z]+)/([A-Za-z0-9]+)(?:[/?#].*)?$"""
    )

    /** Browse-root URI ("spotify:show:<id>") → SpotifyItem, or null if not a playable type. */
    fun fromBrowseUri(uri: String?): SpotifyItem? =
        uri?.let { browseUri.find(it) }?.let { SpotifyItem(it.groupValues[1], it.groupValues[2]) }

    fun parse(raw: String): LinkResult {
        val s = raw.trim()
        // Only this Problem carries the untrimmed input; later ones carry the trimmed string.
        if (s.isEmpty()) return LinkResult.Problem(raw, "empty line")

        if (s.startsWith("spotify:")) {
            // Exactly three parts, so "spotify:user:x:playlist:<id>" is a Problem here.
            val parts = s.split(":")
            // spotify:type:id
            return if (parts.size == 3) check(s, parts[1], parts[2])
            else LinkResult.Problem(s, "not a spotify:type:id link")
        }

        // Short links fail webPattern anyway; this gives them a useful message first.
        if (Regex("""^https?://(spotify\.link|spoti\.fi)/""").containsMatchIn(s)) {
            return LinkResult.Problem(s, "short link: open it in a browser first, then copy the full open.spotify.com link")
        }

        val m = webPattern.find(s)
            ?: return LinkResult.Problem(s, "not a Spotify link")
        return check(s, m.groupValues[1], m.groupValues[2])
    }

    /** Parse every line of a pasted block; blank lines are skipped, bad lines become Problems. */
    fun parseAll(text: String): List<LinkResult> =
        text.lines().filter { it.isNotBlank() }.map { parse(it) }

    /**
     * Type is checked first, so an unsupported type is reported even when the id is bad too.
     */
    private fun check(input: String, type: String, id: String): LinkResult {
        if (type !in supportedTypes) return LinkResult.Problem(input, "unsupported type '$type'")
        if (!idPattern.matches(id)) return LinkResult.Problem(input, "id should be 22 letters and numbers")
        return LinkResult.Ok(SpotifyItem(type, id))
    }
}
