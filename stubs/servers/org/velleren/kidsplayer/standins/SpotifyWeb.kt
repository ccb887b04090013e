/*
 * Stands in for Spotify's Web API (api.spotify.com: the user's saved playlists, albums, shows and
 * audiobooks with paging, search, an artist's albums, an album's tracks), for the public pages of
 * open.spotify.com (og:title, og:image) and for the image host i.scdn.co, answering from a small
 * catalogue of its own. Two accounts: the one SpotifySignIn signs in, and BIG, with 230 saved
 * playlists in a market without audiobooks (me/audiobooks answers 403 there).
 */
package org.velleren.kidsplayer.standins

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.spotify.sdk.android.auth.SpotifySignIn
import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

object SpotifyWeb {
    const val BIG = "standin-web-api-token-big"

    /** One thing of the catalogue; its id is its name's letters, padded to Spotify's 22. */
    class Item(
        val type: String, val name: String, val by: String = "", val artists: List<Item> = emptyList(),
        val album: Item? = null, val date: String = "", val single: Boolean = false,
    ) {
        val id = name.lowercase().filter { it.isLetterOrDigit() }.take(22).padEnd(22, '0')
        val uri get() = "spotify:$type:$id"
    }

    private val dino = Item("artist", "Dino Band")
    private val nora = Item("artist", "Nora Bell")
    /** Sings on one of Nora Bell's songs and has no albums of its own. */
    private val quiet = Item("artist", "Quiet Kid")
    private val stomp = Item("album", "Dino Stomp", artists = listOf(dino), date = "2021-05-01")
    private val roar = Item("album", "Roar Along", artists = listOf(dino), date = "2023-02-10", single = true)
    private val moon = Item("album", "Sleepy Moon", artists = listOf(nora), date = "2019-10-04")
    private val tracks = listOf("Dino Stomp", "Tiny Arms", "Volcano Hop", "Egg Hunt", "Long Neck Song", "Fossil Dig",
        "Swamp Splash", "Stegosaurus Steps", "Jurassic Nap", "Meteor Shower", "Tail Wag", "Goodnight Dinos")
        .map { Item("track", it, artists = listOf(dino), album = stomp) } +
        Item("track", "Roar Along", artists = listOf(dino), album = roar) +
        listOf("Sleepy Moon", "Counting Sheep").map { Item("track", it, artists = listOf(nora), album = moon) } +
        Item("track", "Hush Now", artists = listOf(nora, quiet), album = moon)
    private val partyList = Item("playlist", "Dino Party", by = "Spotify")
    private val calmList = Item("playlist", "Bedtime Calm", by = "Grown-up")
    private val show = Item("show", "Story Time Stories", by = "Little Ears")
    private val book = Item("audiobook", "The Brave Little Fox", by = "Ada Penn")

    /** Everything the search, the pages and the Spotify app's stand-in session know. */
    val catalogue: List<Item> = listOf(dino, nora, quiet, stomp, roar, moon, partyList, calmList, show, book) + tracks

    private val bigLists = (1..230).map { Item("playlist", "Saved playlist $it", by = "Grown-up") }

    /** What [token]'s account saved, by category; null for a category its market does not have. */
    private fun saved(token: String, what: String): List<Item>? = when (what) {
        "playlists" -> if (token == BIG) bigLists else listOf(partyList, calmList)
        "albums" -> listOf(if (token == BIG) stomp else moon)
        "shows" -> listOf(show)
        else -> if (token == BIG) null else listOf(book)
    }

    fun find(uri: String): Item? = (catalogue + bigLists).firstOrNull { it.uri == uri }

    /** Items whose name (and artists' or maker's names) hold every word of [q]. */
    fun search(q: String, type: String): List<Item> {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return emptyList()
        return catalogue.filter { it.type == type }
            .filter { i -> words.all { w -> "${i.name} ${i.by} ${i.artists.joinToString(" ") { it.name }}".lowercase().contains(w) } }
    }

    fun register() {
        StandIns.host("api.spotify.com") { ex -> api(ex) }
        StandIns.host("open.spotify.com") { ex -> page(ex) }
        StandIns.host("i.scdn.co") { ex ->
            val id = ex.requestURI.path.removePrefix("/image/")
            if (catalogue.none { it.id == id }) StandIns.send(ex, 404, "no image")
            else StandIns.send(ex, 200, images.getOrPut(id) { picture(id) }, "image/jpeg")
        }
    }

    private fun api(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token != SpotifySignIn.TOKEN && token != BIG) return error(ex, 401, "Invalid access token")
        val q = StandIns.query(ex)
        val path = ex.requestURI.path.removePrefix("/v1/")
        Regex("me/(playlists|albums|shows|audiobooks)").matchEntire(path)?.let { m ->
            val what = m.groupValues[1]
            val items = saved(token, what) ?: return error(ex, 403, "Audiobooks are not available in this market")
            return json(ex, paged(ex, q, items) { i ->
                when (what) {
                    "albums" -> JsonObject().apply { add("album", obj(i)) }
                    "shows" -> JsonObject().apply { add("show", obj(i)) }
                    else -> obj(i)
                }
            })
        }
        if (path == "search") {
            val text = q["q"].orEmpty()
            // artist:"Name" asks for the tracks that name the artist; other words match names.
            val artist = Regex("^artist:\"(.*)\"$").find(text)?.groupValues?.get(1)
            val out = JsonObject()
            for (type in q["type"].orEmpty().split(",")) {
                val found = if (artist != null) catalogue.filter { i -> i.type == type && i.artists.any { it.name.equals(artist, true) } }
                    else search(text, type)
                out.add(type + "s", paged(ex, q, found) { obj(it) })
            }
            return json(ex, out)
        }
        Regex("artists/([A-Za-z0-9]+)/albums").matchEntire(path)?.let { m ->
            val a = catalogue.firstOrNull { it.type == "artist" && it.id == m.groupValues[1] } ?: return error(ex, 404, "Non existing id")
            val groups = q["include_groups"].orEmpty().split(",")
            val albums = catalogue.filter { it.type == "album" && it.artists.firstOrNull() === a && (if (it.single) "single" else "album") in groups }
            return json(ex, paged(ex, q, albums) { obj(it) })
        }
        Regex("albums/([A-Za-z0-9]+)/tracks").matchEntire(path)?.let { m ->
            val album = catalogue.firstOrNull { it.type == "album" && it.id == m.groupValues[1] } ?: return error(ex, 404, "Non existing id")
            return json(ex, paged(ex, q, tracks.filter { it.album === album }) { obj(it) })
        }
        error(ex, 404, "Service not found")
    }

    /** One page of [items] by limit and offset, with the next page's address while more remain. */
    private fun paged(ex: HttpExchange, q: Map<String, String>, items: List<Item>, shape: (Item) -> JsonObject): JsonObject {
        val limit = q["limit"]?.toIntOrNull() ?: 20
        val offset = q["offset"]?.toIntOrNull() ?: 0
        val page = JsonArray()
        items.drop(offset).take(limit).forEach { page.add(shape(it)) }
        val rest = q.filterKeys { it != "offset" }.entries.joinToString("") { "&${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}" }
        return JsonObject().apply {
            add("items", page)
            addProperty("total", items.size)
            if (offset + limit < items.size) addProperty("next", "https://api.spotify.com${ex.requestURI.path}?offset=${offset + limit}$rest")
            else add("next", com.google.gson.JsonNull.INSTANCE)
        }
    }

    private fun obj(i: Item): JsonObject = JsonObject().apply {
        addProperty("id", i.id)
        addProperty("uri", i.uri)
        addProperty("name", i.name)
        when (i.type) {
            "playlist" -> add("owner", JsonObject().apply { addProperty("display_name", i.by) })
            "show" -> addProperty("publisher", i.by)
            "audiobook" -> add("authors", JsonArray().apply { add(JsonObject().apply { addProperty("name", i.by) }) })
            "album" -> { addProperty("album_type", if (i.single) "single" else "album"); addProperty("release_date", i.date) }
        }
        if (i.artists.isNotEmpty()) add("artists", JsonArray().apply { i.artists.forEach { add(obj(it)) } })
        i.album?.let { add("album", obj(it)) }
    }

    /** The public page of one item: only what Titles and Covers read. */
    private fun page(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        val i = catalogue.firstOrNull { it.type == parts.getOrNull(0) && it.id == parts.getOrNull(1) }
            ?: return StandIns.send(ex, 404, "<html><head><title>Page not found</title></head></html>", "text/html")
        val name = i.name.replace("&", "&amp;")
        StandIns.send(ex, 200, "<html><head><title>$name | Spotify</title>\n" +
            "<meta property=\"og:title\" content=\"$name | Spotify\"/>\n" +
            "<meta property=\"og:image\" content=\"https://i.scdn.co/image/${i.id}\"/>\n</head><body></body></html>", "text/html; charset=utf-8")
    }

    private val images = ConcurrentHashMap<String, ByteArray>()

    /** A 300-pixel square of stripes in a colour of the id's own. */
    private fun picture(id: String): ByteArray {
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(id.hashCode() or 0x404040)
        g.fillRect(0, 0, 300, 300)
        g.color = Color.WHITE
        for (y in 0 until 300 step 40) g.fillRect(0, y, 300, 12)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun error(ex: HttpExchange, code: Int, msg: String) =
        json(ex, JsonObject().apply { add("error", JsonObject().apply { addProperty("status", code); addProperty("message", msg) }) }, code)

    private fun json(ex: HttpExchange, body: JsonObject, code: Int = 200) = StandIns.send(ex, code, body.toString(), "application/json; charset=utf-8")
}
