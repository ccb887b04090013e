/*
 * Fetches a user's saved Spotify library, search results, an artist's songs and albums, and an
 * album's tracks over the Web API, and flattens them into LibItem or Hit rows. Every request goes
 * through the private get, which returns the HTTP status and body text, or -1 and the exception
 * message when the request throws. Each public method checks that status, parses the body with
 * Gson, reads fields through a str helper that turns missing or JSON-null values into "", and
 * keeps only entries whose uri SpotifyLinks.fromBrowseUri accepts; artist search hits are the one
 * exception. No state is kept between calls, and the token is passed to each one.
 */
package org.velleren.kidsplayer.offlinetest

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Data and Spotify Web API helpers. */
internal object Library {
    /**
     * One display row. Artist hits from search have a null item and carry their id in artistId
     * instead, for later calls to artistSongs or artistAlbums.
     */
    data class Hit(
        val kind: String, val title: String, val sub: String,
        val item: SpotifyItem?, val artistId: String? = null
    )

    /** The user's saved playlists, albums, podcasts and audiobooks
     * (up to 4 pages of 50 each). Parts that fail are reported
     * rather than silently left out. */
    fun read(token: String): Pair<List<KidActivity.LibItem>, String?> {
        val out = ArrayList<KidActivity.LibItem>()
        val errs = ArrayList<String>()
        /**
         * Follows each page's "next" link for at most 4 pages. A non-200 status records a short
         * label and ends only this collection, so items already added stay in out.
         */
        fun paging(
            url: String,
            onItem: (JsonObject) -> Unit
        ) {
            var next: String? = url
            var guard = 0
            while (next != null && guard < 4) {
                val (code, body) = get(next, token)
                if (code != 200) { errs.add("HTTP $code on ${url.substringAfter("/v1/").substringBefore("?")}"); return }
                val j = JsonParser.parseString(body).asJsonObject
                j.getAsJsonArray("items")?.forEach { if (it.isJsonObject) onItem(it.asJsonObject) }
                // An absent or JSON-null "next" ends the loop. With the guard this gives at most 4
                // × 50 = 200 items per collection.
                next = j.get("next")?.let { if (it.isJsonNull) null else it.asString }
                guard++
            }
        }
        /**
         * Returns "" when the object is null or the key is missing or null, so names never come
         * back null.
         */
        fun str(o: JsonObject?, k: String) =
            o?.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
        paging("https://api.spotify.com/v1/me/playlists?limit=50") {
            SpotifyLinks.fromBrowseUri(str(it, "uri"))?.let { item ->
                out.add(
                    KidActivity.LibItem(
                        str(it, "name"), str(it.getAsJsonObject("owner"), "display_name"),
                        item, "playlist"
                    )
                )
            }
        }
        paging("https://api.spotify.com/v1/me/albums?limit=50") {
            // return@paging leaves only this item's lambda, skipping saved entries that have no
            // album object.
            val a = it.getAsJsonObject("album") ?: return@paging
            val artist = a.getAsJsonArray("artists")?.firstOrNull()?.asJsonObject
            SpotifyLinks.fromBrowseUri(str(a, "uri"))?.let { item ->
                out.add(KidActivity.LibItem(str(a, "name"), str(artist, "name"), item, "album"))
            }
        }
        paging("https://api.spotify.com/v1/me/shows?limit=50") {
            val s = it.getAsJsonObject("show") ?: return@paging
            SpotifyLinks.fromBrowseUri(str(s, "uri"))?.let { item ->
                out.add(KidActivity.LibItem(str(s, "name"), str(s, "publisher"), item, "show"))
            }
        }
        paging("https://api.spotify.com/v1/me/audiobooks?limit=50") {
            SpotifyLinks.fromBrowseUri(str(it, "uri"))?.let { item ->
                val first = it.getAsJsonArray("authors")?.firstOrNull()?.asJsonObject
                out.add(
                    KidActivity.LibItem(
                        str(it, "name"), str(first, "name"), item, "audiobook"
                    )
                )
            }
        }
        /**
         * The note is null only when all four collections were read without a non-200 status.
         */
        val note = if (errs.isEmpty()) null
            else "Some of your library could not be read (${errs.joinToString()})."
        return out to note
    }

    /**
     * Form encoding, so a space in the query becomes "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // Hits from /search as Pair<hits, HTTP code>.
    fun search(token: String, q: String): Pair<List<Hit>, Int> {
        // limit=5 applies to each of the five types, so the result holds at most 25 hits, grouped
        // as artists, tracks, albums, playlists and then shows.
        val (code, body) = get(
            "https://api.spotify.com/v1/search?q=" + enc(q) +
                "&type=artist,track,album,playlist,show&limit=5", token
        )
        // A failed search gives no hits, only the code; -1 means the request itself threw.
        if (code != 200) return emptyList<Hit>() to code
        val j = JsonParser.parseString(body).asJsonObject
        fun items(k: String): List<JsonObject> =
            j.getAsJsonObject(k)?.getAsJsonArray("items")
                ?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: emptyList()
        fun str(o: JsonObject?, k: String) =
            o?.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""
        fun firstArtist(o: JsonObject) =
            o.getAsJsonArray("artists")?.firstOrNull()?.asJsonObject
                ?.let { str(it, "name") } ?: ""
        val out = ArrayList<Hit>()
        items("artists").forEach { out.add(Hit("artist", str(it, "name"), "Artist", null, str(it, "id"))) }
        items("tracks").forEach {
            SpotifyLinks.fromBrowseUri(str(it, "uri"))?.let { item ->
                out.add(Hit("track", str(it, "name"), firstArtist(it), item))
            }
        }
        items("albums").forEach {
            SpotifyLinks.fromBrowseUri(str(it, "uri"))?.let { item ->
                out.add(Hit("album", str(it, "name"), firstArtist(it), item))
            }
        }
        items("playlists").forEach {
            SpotifyLinks.fromBrowseUri(str(it, "uri"))?.let { item ->
                out.add(Hit("playlist", str(it, "name"), str(it.getAsJsonObject("owner"), "display_name"), item))
            }
        }
        items("shows").forEach {
            SpotifyLinks.fromBrowseUri(str(it, "uri"))?.let { item ->
                out.add(Hit("show", str(it, "name"), str(it, "publisher"), item))
            }
        }
        return out to code
    }

    private fun str(o: JsonObject?, k: String) =
        o?.get(k)?.takeIf { !it.isJsonNull }?.asString ?: ""

    // An artist's songs, kind track only. A page error stops the loop,
    // but the results so far are returned.
    // Returns (tracks, HTTP code, more pages?); code -1 = network error.
    fun artistSongs(
        token: String,
        id: String,
        name: String,
        offset: Int,
        pages: Int
    ): Triple<List<Hit>, Int, Boolean> {
        val out = ArrayList<Hit>()
        var last = 200
        var more = false
        for (p in 0 until pages) {
            val start = offset + p * 10
            // Pages whose start would reach 1000 are not requested. For example, offset 990 with
            // pages 3 fetches start 990 and then stops at 1000 with more false.
            if (start >= 1000) { more = false; break }
            // The name search can match tracks by other artists, so the loop below keeps only
            // tracks whose artists list contains the given id.
            val (code, body) = get(
                "https://api.spotify.com/v1/search?q=" + enc("artist:\"$name\"") +
                    "&type=track&limit=10&offset=$start", token
            )
            last = code
            // Tracks from earlier pages are kept, and last holds the failing code for the caller.
            if (code != 200) break
            val items = JsonParser.parseString(body).asJsonObject
                .getAsJsonObject("tracks")?.getAsJsonArray("items") ?: break
            for (t in items.filter { it.isJsonObject }.map { it.asJsonObject }) {
                val hasArtist = t.getAsJsonArray("artists")?.any {
                    it.asJsonObject.get("id")?.asString == id
                } == true
                if (!hasArtist) continue
                SpotifyLinks.fromBrowseUri(str(t, "uri"))?.let { item ->
                    out.add(Hit("track", str(t, "name"), str(t.getAsJsonObject("album"), "name"), item))
                }
            }
            // more follows the raw page size before the id filter, so a full page of 10 reports
            // more even if few of its tracks matched.
            more = items.size() == 10
            if (!more) break
        }
        // Pages can overlap, so duplicate tracks collapse
        return Triple(out.distinctBy { it.item?.uri }, last, more)
    }

    // An artist's albums: one Hit per album or single, limit=10 per page.
    fun artistAlbums(token: String, id: String): Pair<List<Hit>, Int> {
        val out = ArrayList<Hit>()
        var lastCode = 200
        // Offsets 0, 10, … 90 give at most 10 pages, so no more than 100 releases.
        for (offset in 0 until 100 step 10) {
            val (code, body) = get(
                "https://api.spotify.com/v1/artists/$id/albums" +
                    "?include_groups=album,single&limit=10&offset=$offset", token
            )
            lastCode = code
            if (code != 200) break
            val items = JsonParser.parseString(body).asJsonObject
                .getAsJsonArray("items") ?: break
            for (a in items.filter { it.isJsonObject }.map { it.asJsonObject }) {
                SpotifyLinks.fromBrowseUri(str(a, "uri"))?.let { item ->
                    out.add(
                        Hit(
                            kind = if (str(a, "album_type") == "single") "single" else "album",
                            title = str(a, "name"),
                            sub = str(a, "release_date").take(4),
                            item = item
                        )
                    )
                }
            }
            // A page with fewer than 10 items is taken as the last one.
            if (items.size() < 10) break
        }
        return out.distinctBy { it.item?.uri } to lastCode
    }

    // An album's tracks.
    // Returns (tracks, HTTP code); code -1 = network error.
    fun albumTracks(
        token: String,
        albumId: String,
        albumName: String
    ): Pair<List<Hit>, Int> {
        val out = ArrayList<Hit>()
        var last = 200
        // Same cap of 10 pages, so at most 100 tracks. Track objects here carry no album, so the
        // passed albumName is used as every subtitle.
        for (offset in 0 until 100 step 10) {
            val (code, body) = get(
                "https://api.spotify.com/v1/albums/$albumId/tracks?limit=10&offset=$offset",
                token
            )
            last = code
            if (code != 200) break
            val items = JsonParser.parseString(body).asJsonObject
                .getAsJsonArray("items") ?: break
            for (t in items.filter { it.isJsonObject }.map { it.asJsonObject }) {
                SpotifyLinks.fromBrowseUri(str(t, "uri"))?.let { item ->
                    out.add(Hit("track", str(t, "name"), albumName, item))
                }
            }
            // A short page ends paging; the tracks are returned in page order without removing
            // duplicates.
            if (items.size() < 10) break
        }
        return out to last
    }

    /**
     * Both timeouts are 15 seconds. Any exception, including a timeout, yields -1 with its
     * message, so callers never see the exception.
     */
    private fun get(url: String, token: String): Pair<Int, String> = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        val code = conn.responseCode
        // For non-2xx codes the error stream is read, so body holds the server's error text. A
        // null stream gives "".
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        conn.disconnect()
        code to text
    } catch (e: Exception) {
        -1 to (e.message ?: "")
    }
}
