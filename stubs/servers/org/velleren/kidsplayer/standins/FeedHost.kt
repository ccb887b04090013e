/*
 * Stands in for the podcast and audiobook hosts the feeds name (all on feeds.example): RSS 2.0
 * feeds with the itunes namespace for the shows of its own directory and for the books of the
 * player's book index, and their audio, twenty seconds of silence as WAV, sent whole or as the part a
 * Range asks for (206). Made here, nothing read from disk:
 *   /<show>.xml              a show's feed; old-address.xml moves to new-address.xml, which moves
 *                            on to newer-address.xml; broken.xml is not a feed
 *   /books/<id>.xml          a book's chapters, numbered, listed newest first
 *   /audio/<name>.wav        an episode
 *   /audio/cut/<name>.wav    the first whole request of each address is cut off halfway
 *   /audio/huge.wav          says it is 300 MB and sends nothing
 */
package org.velleren.kidsplayer.standins

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

object FeedHost {
    const val HOST = "feeds.example"

    private class Ep(val title: String, val date: String, val season: Int? = null, val number: Int? = null)
    private class Show(val title: String, val author: String, val lang: String, val eps: List<Ep>, val moveTo: String? = null)

    private val shows = mapOf(
        "bedtime-tales" to Show("Bedtime Tales", "Nora Bell", "en", listOf(
            Ep("The Sleepy Owl", "Mon, 08 Jan 2024 18:00:00 GMT"),
            Ep("The Quiet Fox", "Mon, 15 Jan 2024 18:00:00 GMT"),
            Ep("The Moon Boat", "Mon, 22 Jan 2024 18:00:00 GMT"))),
        "science-kids" to Show("Science Kids", "Lab Crew", "en", listOf(
            Ep("Why is the sky blue?", "Tue, 02 Jan 2024 09:00:00 GMT", 1, 1),
            Ep("How do plants eat?", "Tue, 09 Jan 2024 09:00:00 GMT", 1, 2),
            Ep("What is a volcano?", "Tue, 03 Sep 2024 09:00:00 GMT", 2, 1),
            Ep("Where does rain come from?", "Tue, 10 Sep 2024 09:00:00 GMT", 2, 2))),
        "cuentos" to Show("Cuentos de la Luna", "Ana Ruiz", "es", listOf(
            Ep("El gato viajero", "Fri, 05 Apr 2024 19:00:00 +0200"),
            Ep("La nube azul", "Fri, 12 Apr 2024 19:00:00 +0200"))),
        "contes" to Show("Contes du Soir", "Léa Martin", "fr", listOf(
            Ep("Le petit phare", "Sun, 07 Jul 2024 20:00:00 +0200"),
            Ep("La forêt qui chante", "Sun, 14 Jul 2024 20:00:00 +0200"))),
        "old-address" to Show("Moving Tales", "Nora Bell", "en", listOf(Ep("Packing up", "Mon, 04 Mar 2024 10:00:00 GMT")), "new-address"),
        "new-address" to Show("Moving Tales", "Nora Bell", "en", listOf(
            Ep("Packing up", "Mon, 04 Mar 2024 10:00:00 GMT"),
            Ep("A new house", "Mon, 11 Mar 2024 10:00:00 GMT")), "newer-address"),
        "newer-address" to Show("Moving Tales", "Nora Bell", "en", listOf(Ep("Far away", "Mon, 18 Mar 2024 10:00:00 GMT"))),
    )

    private val books = mapOf(
        "1" to Show("The Little Lighthouse", "M. Reed", "en", listOf(Ep("The Storm", ""), Ep("The Boat", ""), Ep("Home Again", ""))),
        "2" to Show("Tom and the Kite", "J. Park", "en", listOf(Ep("Chapter 1", ""), Ep("Chapter 2", ""))),
        "3" to Show("El viaje de Nico", "C. Vidal", "es", listOf(Ep("La salida", ""), Ep("El río", ""))),
        "4" to Show("Le jardin secret", "F. Hodgson", "fr", listOf(Ep("La clé", ""), Ep("La porte", ""))),
    )

    /** Addresses already cut once. */
    private val cut = ConcurrentHashMap.newKeySet<String>()

    fun register() {
        StandIns.host(HOST) { ex -> handle(ex) }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val key = path.removePrefix("/").removeSuffix(".xml")
        when {
            path == "/audio/huge.wav" -> {
                ex.sendResponseHeaders(200, 300L * 1024 * 1024)
                runCatching { ex.close() }
            }
            path.startsWith("/audio/cut/") && ex.requestHeaders.getFirst("Range") == null && cut.add(ex.requestURI.toString()) -> {
                ex.responseHeaders.set("Content-Type", "audio/wav")
                ex.responseHeaders.set("ETag", etag(path))
                ex.sendResponseHeaders(200, silence.size.toLong())
                runCatching { ex.responseBody.write(silence, 0, silence.size / 2); ex.responseBody.flush() }
                runCatching { ex.close() }
            }
            path.startsWith("/audio/") -> StandIns.sendRanged(ex, silence, "audio/wav", etag(path))
            path == "/broken.xml" -> StandIns.send(ex, 200, "<rss><channel><title>Broken", "application/rss+xml")
            key in shows -> StandIns.send(ex, 200, feed(key, shows.getValue(key), false), "application/rss+xml; charset=utf-8")
            key.removePrefix("books/") in books -> StandIns.send(ex, 200, feed(key, books.getValue(key.removePrefix("books/")), true),
                "application/rss+xml; charset=utf-8")
            else -> StandIns.send(ex, 404, "not here")
        }
    }

    private fun etag(path: String) = "\"" + Integer.toHexString(path.hashCode()) + "\""

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")

    /** A feed of [s]; a book's chapters carry their number and come newest first, as book feeds do. */
    private fun feed(key: String, s: Show, book: Boolean): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n")
        append("<title>${esc(s.title)}</title><language>${s.lang}</language><itunes:author>${esc(s.author)}</itunes:author>\n")
        append("<itunes:image href=\"https://$HOST/art/$key.png\"/>\n")
        s.moveTo?.let { append("<itunes:new-feed-url>https://$HOST/$it.xml</itunes:new-feed-url>\n") }
        val eps = s.eps.withIndex().let { if (book) it.reversed() else it }
        for ((i, e) in eps) {
            val id = "$key-${i + 1}"
            append("<item><title>${esc(e.title)}</title><guid>$id</guid>")
            if (e.date.isNotEmpty()) append("<pubDate>${e.date}</pubDate>")
            e.season?.let { append("<itunes:season>$it</itunes:season>") }
            (e.number ?: if (book) i + 1 else null)?.let { append("<itunes:episode>$it</itunes:episode>") }
            append("<itunes:duration>0:20</itunes:duration>")
            append("<enclosure url=\"https://$HOST/audio/${id.replace('/', '-')}.wav\" type=\"audio/wav\" length=\"${silence.size}\"/>")
            append("</item>\n")
        }
        append("</channel></rss>\n")
    }

    /** Twenty seconds of 8 kHz 8-bit mono silence as a WAV file. */
    val silence: ByteArray by lazy {
        val n = 160_000
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(8000, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(n, 4)
        repeat(n) { out.write(0x80) }
        out.toByteArray()
    }
}
