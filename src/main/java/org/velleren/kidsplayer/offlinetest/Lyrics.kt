package org.velleren.kidsplayer.offlinetest

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Fetches time-synced lyrics (LRC) for the now-playing track from LRCLIB (lrclib.net).
 *
 * For each title variant we try /get (exact-ish match) first and fall back to /search, where the
 * best candidate is picked and rejected if its duration is more than 15 s off.
 * Network errors yield [Result.Failed]; instrumental search results are skipped.
 */
object Lyrics {

    /**
     * @param durationSec track length in seconds (used to pick the right version); null = unknown.
     * @param album       album name (used by LRCLIB's exact match); null/blank = unknown.
     */
    fun fetch(title: String, artist: String, album: String?, durationSec: Long?): Result {
        // Only the first credited artist is sent, so "A, B" becomes "A".
        val primary = artist.substringBefore(",").trim()
        // distinct() skips a second query when simpler() leaves the title unchanged.
        val titles = listOf(title, simpler(title)).distinct().filter { it.isNotBlank() }
        var anyHttpFailure = false

        for (t in titles) {
            // 1) /get (exact match), with album and duration when known.
            val getUrl = buildString {
                append("https://lrclib.net/api/get?track_name=").append(t.urlEncode())
                append("&artist_name=").append(primary.urlEncode())
                if (!album.isNullOrBlank()) append("&album_name=").append(album.urlEncode())
                if (durationSec != null && durationSec > 0) append("&duration=").append(durationSec)
            }
            val (code, body) = get(getUrl)
            when (code) {
                // A 200 reply with no usable lyrics falls through to the search step.
                200 -> toLyrics(JsonParser.parseString(body).asJsonObject)?.let { return Result.Found(it) }
                404 -> {}
                else -> anyHttpFailure = true
            }

            // 2) /search fallback → pick best candidate
            val (scode, sbody) = get("https://lrclib.net/api/search?track_name=${t.urlEncode()}&artist_name=${primary.urlEncode()}")
            if (scode == 200) {
                val arr = JsonParser.parseString(sbody).asJsonArray
                pick(arr, durationSec)?.let { return Result.Found(it) }
            } else anyHttpFailure = true
        }
        // Failed is returned only when nothing was found and at least one request failed;
        // otherwise the result is NotFound.
        return if (anyHttpFailure) Result.Failed else Result.NotFound
    }

    /** "5000 Spirits - Spirits Opening" → "5000 Spirits"; "A (B mix)" → "A". */
    fun simpler(title: String): String =
        title.substringBefore(" - ").substringBefore(" (").trim()

    private fun pick(arr: JsonArray, durationSec: Long?): Lyr? {
        val cands = arr.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
            .filter { it.get("instrumental")?.asBoolean != true }
        // Candidates with synced lyrics sort first; within each group the one closest in duration
        // wins. When the duration is unknown, the order of the search results decides.
        val best = cands.sortedWith(compareBy<JsonObject>(
            { if (it.get("syncedLyrics")?.isJsonNull == false) 0 else 1 },
            { if (durationSec == null) 0.0 else kotlin.math.abs((it.get("duration")?.asDouble ?: 0.0) - durationSec) },
        )).firstOrNull() ?: return null
        // Rejects the best candidate if its duration is more than 15 s off the track; a candidate
        // with no duration counts as 0 s, so it is rejected for any track longer than 15 s.
        if (durationSec != null && kotlin.math.abs((best.get("duration")?.asDouble ?: 0.0) - durationSec) > 15) return null
        return toLyrics(best)
    }

    private fun toLyrics(o: JsonObject): Lyr? {
        val synced = o.get("syncedLyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val plain = o.get("plainLyrics")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
        val pairs = parseLrc(synced)
        val l = Lyr(pairs.map { it.first }, pairs.map { it.second }, plain, System.currentTimeMillis())
        return if (l.found) l else null
    }

    /** Parses `[mm:ss.xx]line` tags into (timeMs, text). Supports multiple tags per line; lines without time tags are skipped. */
    fun parseLrc(text: String): List<Pair<Long, String>> {
        val tag = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")
        val out = ArrayList<Pair<Long, String>>()
        text.lines().forEach { line ->
            val matches = tag.findAll(line).toList()
            if (matches.isEmpty()) return@forEach
            // All tags on a line share the text after the last tag. For example,
            // "[00:12.00][01:30.50]Hi" gives (12000, "Hi") and (90500, "Hi").
            val body = line.substring(matches.last().range.last + 1).trim()
            matches.forEach { m ->
                val ms = m.groupValues[1].toLong() * 60_000 + (m.groupValues[2].toDouble() * 1000).toLong()
                out += ms to body
            }
        }
        // Lines with several tags add their times out of order, so sorting keeps the times
        // ascending, as lineAt's early break needs.
        return out.sortedBy { it.first }
    }

    /** Index of the current line: the last line whose timestamp <= position (-1 before the first). */
    fun lineAt(times: List<Long>, posMs: Long): Int {
        var idx = -1
        // Stops at the first later timestamp, so this is only correct when times are ascending.
        for (i in times.indices) { if (times[i] <= posMs) idx = i else break }
        return idx
    }

    private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

    /** Returns (HTTP status, body); the body is only read on 200, and any error gives (-1, ""). */
    private fun get(url: String): Pair<Int, String> = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 15_000
        conn.setRequestProperty("User-Agent", "KidsPlayer prototype (Sample Labs; home testing)")
        val code = conn.responseCode
        val body = if (code == 200) conn.inputStream.bufferedReader().use { it.readText() } else ""
        conn.disconnect()
        code to body
    } catch (e: Exception) {
        -1 to ""
    }

    /** @param t line start times in ms, ascending; empty = not synced. @param l lyric text parallel to [t]. */
    data class Lyr(val t: List<Long> = emptyList(), val l: List<String> = emptyList(), val plain: String = "", val at: Long = 0L) {
        val synced: Boolean get() = t.isNotEmpty()
        val found: Boolean get() = synced || plain.isNotBlank()
    }

    sealed class Result { data class Found(val lyr: Lyr) : Result(); object NotFound : Result(); object Failed : Result() }
}
