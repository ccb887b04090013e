/*
 * Stands in for Apple's podcast directory search (itunes.apple.com/search), answering from a small
 * directory of its own: a show is found when every word of "term" is in its name, its maker or its
 * words about it, case and accents aside. The feeds it names are on feeds.example (FeedHost). The
 * term "garbled" gets an answer that is not JSON, as a broken directory would send.
 */
package org.velleren.kidsplayer.standins

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.text.Normalizer

object PodcastDirectory {
    private class Entry(val name: String, val artist: String, val about: String, val feed: String?, val count: Int)

    private val entries = listOf(
        Entry("Bedtime Tales", "Nora Bell", "calm stories for sleep", "https://feeds.example/bedtime-tales.xml", 3),
        Entry("Science Kids", "Lab Crew", "questions about nature and science", "https://feeds.example/science-kids.xml", 4),
        Entry("Cuentos de la Luna", "Ana Ruiz", "cuentos para dormir stories", "https://feeds.example/cuentos.xml", 2),
        Entry("Contes du Soir", "Léa Martin", "histoires pour enfants stories", "https://feeds.example/contes.xml", 2),
        Entry("Moving Tales", "Nora Bell", "stories on the move", "https://feeds.example/old-address.xml", 1),
        // Listed without a feed, as some directory entries are.
        Entry("Story Radio Live", "Nora Bell", "a radio stream of stories", null, 0),
    )

    fun register() {
        StandIns.host("itunes.apple.com") { ex -> handle(ex) }
    }

    private fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/search") return StandIns.send(ex, 404, "not here")
        val q = StandIns.query(ex)
        val words = fold(q["term"].orEmpty()).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words == listOf("garbled")) return StandIns.send(ex, 200, "{\"resultCount\": 1, \"results\": [{\"collectionName\"", "text/javascript")
        val limit = q["limit"]?.toIntOrNull() ?: 50
        val found = if (words.isEmpty()) emptyList()
            else entries.filter { e -> words.all { fold("${e.name} ${e.artist} ${e.about}").contains(it) } }.take(limit)
        val results = JsonArray()
        for (e in found) results.add(JsonObject().apply {
            addProperty("wrapperType", "track")
            addProperty("kind", "podcast")
            addProperty("collectionName", e.name)
            addProperty("trackName", e.name)
            addProperty("artistName", e.artist)
            e.feed?.let { addProperty("feedUrl", it) }
            addProperty("artworkUrl100", "https://feeds.example/art/${e.name.length}.png")
            addProperty("trackCount", e.count)
        })
        val body = JsonObject().apply { addProperty("resultCount", found.size); add("results", results) }
        StandIns.send(ex, 200, body.toString(), "text/javascript; charset=utf-8")
    }
}
