package org.velleren.kidsplayer.offlinetest

import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the human title for a Spotify item.
 *
 * Scrapes the public open.spotify.com page's og:title and cleans it, for example
 * "Bluey: Summer Beach Party | Spotify" becomes "Bluey: Summer Beach Party".
 * Returns null on any failure.
 */
object Titles {

    fun fetch(item: SpotifyItem): String? {
        if (!item.isSpotify) return null
        return try {
            val url = URL("https://open.spotify.com/${item.type}/${item.id}")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 7.0) KidsPlayer")
            // A non-200 reply becomes empty html, so fromPage returns null instead of throwing.
            val html = if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else ""
            conn.disconnect()
            fromPage(html)
        } catch (_: Exception) {
            null
        }
    }

    /** Pull the og:title out of a Spotify page and tidy it up; null if absent/blank. */
    fun fromPage(html: String): String? {
        val pattern = Regex("<meta[^>]+property=\"og:title\"[^>]+content=\"([^\"]*)\"")
        val m = pattern.find(html)
            ?: Regex("<meta[^>]+content=\"([^\"]*)\"[^>]+property=\"og:title\"").find(html)
            ?: return null
        val cleaned = clean(m.groupValues[1])
        return cleaned.ifBlank { null }
    }

    /** Decode entities, strip Spotify wrapping, and cap the length. */
    fun clean(raw: String): String {
        var t = decode(raw)
        // The " | Spotify" suffix goes first so the end-anchored "by" pattern can match, e.g.
        // "Bluey - Album by Bluey | Spotify" becomes "Bluey".
        t = Regex("""\s*\|\s*Spotify\s*$""").replace(t, "")
        t = Regex("""\s+-\s+(Album|Single|EP|Audiobook|Podcast) by .*$""").replace(t, "")
        // Any pipe left inside the title becomes a slash.
        t = t.replace("|", "/")
        // Trimmed before capping, so the 60 characters are all title text.
        return t.trim().take(60)
    }

    private fun decode(s: String): String {
        var t = s
        t = Regex("""&#x([0-9a-fA-F]+);""").replace(t) { m ->
            String(Character.toChars(m.groupValues[1].toInt(16)))
        }
        t = Regex("""&#(\d+);""").replace(t) { m ->
            String(Character.toChars(m.groupValues[1].toInt()))
        }
        t = t.replace("&quot;", "\"").replace("&apos;", "'")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
        return t
    }
}
