package org.velleren.kidsplayer.offlinetest

import java.net.URI

object AmazonLinks {

    const val MAX_SONGS = 300
    const val PKG = "com.amazon.mp3"

    // Detect a supported Amazon Music playlist URL anywhere in free text.
    // group1=domain, group2=kind, group3=id.
    private val linkPattern = Regex(
        """https?://music\.amazon\.((?:[a-z]{2,3}\.)?[a-z]{2,3})/(user-playlists|playlists)/([A-Za-z0-9]+)(?=$|[/?#\s"'<>)\]])"""
    )

    // Generic id gate for kind=user; a real ASIN for kind=asin.
    private val idPattern = Regex("""^[A-Za-z0-9]{6,64}$""")
    private val asinPattern = Regex("""^[A-Z0-9]{10}$""")

    /**
     * Pull a canonical Amazon Music playlist URL out of free text (or a bare URL).
     * Returns null if no supported playlist link is present. The canonical link on
     * the result carries no query string.
     */
    fun parse(text: String?): AmzLink? {
        if (text == null) return null
        val m = linkPattern.find(text) ?: return null
        val domain = m.groupValues[1]
        val kind = m.groupValues[2]
        val id = m.groupValues[3]
        // The match runs over every alphanumeric char, so an id longer than 64 fails here rather
        // than being cut short.
        if (!idPattern.matches(id)) return null
        val type = if (kind == "user-playlists") "user" else "asin"
        // Playlist ids must be a 10-char uppercase ASIN. User-playlist ids only need the generic
        // gate.
        if (type == "asin" && !asinPattern.matches(id)) return null
        // Rebuilt from the captured parts, so any query and fragment are dropped and http input
        // becomes https.
        val url = "https://music.amazon.$domain/$kind/$id"
        return AmzLink(type, id, url)
    }

    /** The play URL for a canonical link. */
    fun playUrl(link: String): String = "$link?do=play"

    // Base for queue ids: 2^32.
    const val QUEUE_BASE = 4_294_967_296L

    /**
     * Map a queue id back to its song number n, or null if [queueId] is not
     * one of the ids produced by [queueId].
     */
    fun indexOf(queueId: Long): Int? {
        if (queueId < QUEUE_BASE) return null
        val d = queueId - QUEUE_BASE
        // Rejects any d where d + 1 would exceed Int.MAX_VALUE.
        if (d >= Int.MAX_VALUE.toLong()) return null
        return (d + 1).toInt()
    }

    /**
     * n = 1 maps to 2^32 and n = 3 to 4294967298. indexOf inverts this for n >= 1.
     */
    fun queueId(n: Int): Long = QUEUE_BASE + n - 1

    // ---- Flattened Amazon-playlist shelf + direct play ----

    // songUri scheme: "amz:track:<playlistId>:<asin>". The playlist id matches
    // [idPattern] and so never holds a colon; the ASIN is always last.
    const val PLAYLIST_PREFIX = "amz:playlist:"
    const val TRACK_PREFIX = "amz:track:"

    fun shelfUri(playlistId: String): String = PLAYLIST_PREFIX + playlistId
    fun trackUri(playlistId: String, asin: String): String = "$TRACK_PREFIX$playlistId:$asin"

    /** Inverse of [trackUri]; null for anything that is not a well-formed track uri. */
    fun parseTrackUri(uri: String?): Pair<String, String>? {
        if (uri == null || !uri.startsWith(TRACK_PREFIX)) return null
        val rest = uri.removePrefix(TRACK_PREFIX)
        // The playlist id holds no colon, so the first colon separates it from the ASIN.
        val playlistId = rest.substringBefore(':')
        // With no colon the ASIN comes out empty and is rejected below.
        val asin = rest.substringAfter(':', "")
        if (!idPattern.matches(playlistId)) return null
        if (asin.isEmpty() || asin.contains(':')) return null
        return playlistId to asin
    }

    /** Inverse of [shelfUri]; null for anything that is not one of our shelf uris. */
    fun playlistIdOf(uri: String?): String? {
        if (uri == null || !uri.startsWith(PLAYLIST_PREFIX)) return null
        val id = uri.removePrefix(PLAYLIST_PREFIX)
        return if (idPattern.matches(id)) id else null
    }

    /**
     * Per-row subtitle that tells apart tracks sharing a title: a title
     * occurring only once shows the plain artist, while a duplicated title
     * shows "artist · album" (just the artist when album is blank).
     * Index i corresponds to songs[i].
     */
    fun subtitles(songs: List<AmzSong>): List<String> {
        val counts = songs.groupingBy { key(it.title) }.eachCount()
        return songs.map { s ->
            if ((counts[key(s.title)] ?: 0) > 1 && s.album.isNotBlank()) {
                // A blank artist is dropped, leaving only the album.
                listOf(s.artist, s.album).filter { it.isNotBlank() }.joinToString(" · ")
            } else {
                s.artist
            }
        }
    }

    // Normalised title used to detect duplicate titles.
    internal fun key(title: String): String = title.trim().lowercase()

    /**
     * True only for https artwork URLs on the Amazon image hosts
     * (m.media-amazon.com or the ssl-images-amazon.com family). Everything else
     * (plain http, other hosts, malformed input) is rejected.
     */
    fun artUrlAllowed(url: String?): Boolean {
        // Malformed input makes the URI constructor throw, which becomes false.
        val uri = runCatching { URI(url ?: return false) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        // The leading dot means only subdomains of ssl-images-amazon.com pass, not the bare
        // domain.
        return uri.scheme == "https" && (
            host == "m.media-amazon.com" || host.endsWith(".ssl-images-amazon.com"))
    }

    /** One display row per song of [pl]: title, subtitle and track uri. */
    fun rows(pl: AmzPlaylist): List<AmzRow> {
        val subs = subtitles(pl.songs)
        return pl.songs.mapIndexed { i, s -> AmzRow(s.title, subs[i], trackUri(pl.id, s.asin)) }
    }

    /** The stored queue id of song [n] in [pl] if it has one, else [queueId] of [n]. */
    fun jumpId(pl: AmzPlaylist?, n: Int): Long = pl?.songs?.firstOrNull { it.n == n }?.qid ?: queueId(n)

    /**
     * True iff every song that carries a queue id carries exactly [queueId] of
     * its own n. Songs without a queue id are trusted.
     */
    fun inOrder(songs: List<AmzSong>): Boolean = songs.all { s ->
        s.qid == null || s.qid == queueId(s.n)
    }

    /**
     * n of [pl]'s first song whose [AmzSong.asin] is [asin], else null.
     */
    fun positionOf(pl: AmzPlaylist, asin: String): Int? =
        pl.songs.firstOrNull { it.asin == asin }?.n
}
