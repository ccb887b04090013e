package org.velleren.kidsplayer.offlinetest

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder

/**
 * Turns Apple's podcast search answer into a list of shows.
 *
 * Only shows that carry a feed address are kept, so every hit has something
 * the player can read. There is no network code in here; this part only
 * builds the address and reads the answer.
 */
object AppleSearch {

    /** The words go after the search address, made safe for a web address. */
    fun url(words: String): String =
        "https://itunes.apple.com/search?media=podcast&entity=podcast&limit=15" +
            "&term=" + URLEncoder.encode(words.trim(), "UTF-8")

    /**
     * An answer that is not a JSON object with a "results" array gives an empty list, not an
     * error.
     */
    fun parse(json: String): List<SearchHit> {
        val results = runCatching {
            JsonParser.parseString(json).asJsonObject.getAsJsonArray("results")
        }.getOrNull() ?: return emptyList()

        // Keep only the first entry per show name.
        val seen = LinkedHashSet<String>()
        val hits = mutableListOf<SearchHit>()

        for (item in results) {
            val obj = item as? JsonObject ?: continue
            val feed = obj.str("feedUrl") ?: continue // no feed = nothing to play
            // The show name comes from collectionName, or from trackName if that is absent. An
            // entry with neither is dropped.
            val name = obj.str("collectionName") ?: obj.str("trackName") ?: continue
            // Names are compared lowercased and trimmed, so "Story Time" and "story time " count
            // as one show. The first one in the answer's order is kept.
            if (!seen.add(name.lowercase().trim())) continue

            hits += SearchHit(
                title = name,
                artist = obj.str("artistName").orEmpty(),
                feed = feed,
                image = obj.str("artworkUrl600") ?: obj.str("artworkUrl100"),
                episodes = obj["trackCount"]?.takeUnless { it.isJsonNull }?.asInt,
            )
        }
        return hits
    }

    /**
     * A missing key and a JSON null both come back as null.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.takeUnless { it.isJsonNull }?.asString
}
