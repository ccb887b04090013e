/*
 * Stands in for Music Cloud (Tuned Global's sign-in, services and catalogue servers, all three on
 * music-cloud.example): the OAuth token route, the device registration, playlist tracks, song
 * search, stream addresses and stream tokens, and the play logs. One account (grown-up / tunes),
 * songs of its own, and a second of silence as the audio of every song. "Busy Line" is always
 * playing on another device of the account, so its stream answers 409.
 */
package org.velleren.kidsplayer.standins

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object MusicCloud {
    const val HOST = "music-cloud.example"
    const val USER = "grown-up"
    const val PASSWORD = "tunes"

    /** The play logs received, in order: the device id, a space and the request body (an offline batch is a JSON array). */
    val logs: MutableList<String> = Collections.synchronizedList(ArrayList())

    private class Song(val id: String, val name: String, val artist: String, val secs: Int)

    private val songs = listOf(
        Song("1001", "Morning Song", "The Sunny Days", 95),
        Song("1002", "Puddle Jump", "The Sunny Days", 120),
        Song("1003", "Counting Stars", "Nora Bell", 80),
        Song("1004", "Sleepy Moon", "Nora Bell", 150),
        Song("9009", "Busy Line", "The Sunny Days", 60),
    )
    private val playlists = mapOf("kids-mix" to listOf("1001", "1002", "1003"), "bedtime" to listOf("1004", "1003"))

    private val access = ConcurrentHashMap.newKeySet<String>()
    private val refresh = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap.newKeySet<String>()
    private val n = AtomicInteger()

    fun register() {
        StandIns.host(HOST) { ex -> handle(ex) }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path.startsWith("/audio/")) return StandIns.sendRanged(ex, silence, "audio/wav")
        if (ex.requestHeaders.getFirst("StoreId").isNullOrBlank()) return json(ex, 401, "{\"error\":\"invalid_client\"}")
        if (path == "/oauth2/token") return token(ex)
        Regex("/api/v2.4/playlists/([^/]+)/tracks").matchEntire(path)?.let { return tracks(ex, it.groupValues[1]) }
        if (path == "/api/v2.4/search/songs") return search(ex)
        // Everything below is asked as the user.
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (bearer !in access) return json(ex, 401, "{\"Message\":\"token expired\"}")
        if (path == "/api/v3/users/me/device") {
            val id = "dev-" + n.incrementAndGet()
            devices.add(id)
            return json(ex, 200, "{\"Device\":{\"DeviceId\":\"$id\",\"DisplayName\":\"Pix Player\"}}")
        }
        val m = Regex("/api/v(2|3)/plays/([^/]+)(/([^/]+)/(stream|token)|/offline)?").matchEntire(path)
            ?: return json(ex, 404, "{\"Message\":\"no such route\"}")
        val (_, device, _, track, what) = m.destructured
        if (device !in devices) return json(ex, 403, "{\"Message\":\"unknown device\"}")
        when {
            what == "token" -> json(ex, 200, "{\"Token\":\"st-$track\"}")
            what == "stream" -> when {
                songs.none { it.id == track } -> json(ex, 404, "{\"Message\":\"no such track\"}")
                track == "9009" -> json(ex, 409, "{\"Message\":\"playing elsewhere\"}")
                else -> json(ex, 200, "{\"Url\":\"https://$HOST/audio/$track.wav\"}")
            }
            else -> {
                logs.add("$device " + StandIns.body(ex))
                json(ex, 200, "{\"Status\":true}")
            }
        }
    }

    /** The password grant for the one account, and the refresh grant, which rotates the refresh token. */
    private fun token(ex: HttpExchange) {
        val form = StandIns.body(ex).split("&").associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val ok = when (form["grant_type"]) {
            "password" -> form["username"] == USER && form["password"] == PASSWORD
            "refresh_token" -> refresh.remove(form["refresh_token"])
            else -> false
        }
        if (!ok) return json(ex, 400, "{\"error\":\"invalid_grant\"}")
        val i = n.incrementAndGet()
        access.add("at-$i")
        refresh.add("rt-$i")
        json(ex, 200, "{\"access_token\":\"at-$i\",\"refresh_token\":\"rt-$i\",\"expires_in\":3600,\"token_type\":\"bearer\"}")
    }

    /** A playlist's tracks from a 1-based offset. */
    private fun tracks(ex: HttpExchange, id: String) {
        val ids = playlists[id] ?: return json(ex, 404, "{\"Message\":\"no such playlist\"}")
        val q = StandIns.query(ex)
        val from = (q["offset"]?.toIntOrNull() ?: 1) - 1
        val results = JsonArray()
        ids.drop(from).take(q["count"]?.toIntOrNull() ?: 50).map { s -> songs.first { it.id == s } }.forEach { s ->
            results.add(JsonObject().apply {
                addProperty("TrackId", s.id.toLong())
                addProperty("Name", s.name)
                add("Artists", JsonArray().apply { add(JsonObject().apply { addProperty("Name", s.artist) }) })
                addProperty("Duration", s.secs)
                addProperty("AllowStream", true)
                addProperty("IsExplicit", false)
            })
        }
        json(ex, 200, JsonObject().apply { addProperty("Total", ids.size); add("Results", results) }.toString())
    }

    /** Songs whose name or artist holds every word asked. */
    private fun search(ex: HttpExchange) {
        val words = StandIns.query(ex)["q"].orEmpty().lowercase().split(" ").filter { it.isNotBlank() }
        val hits = JsonArray()
        songs.filter { s -> words.isNotEmpty() && words.all { "${s.name} ${s.artist}".lowercase().contains(it) } }.forEach { s ->
            hits.add(JsonObject().apply {
                add("_source", JsonObject().apply {
                    addProperty("id", s.id)
                    addProperty("name", s.name)
                    add("artists", JsonArray().apply { add(JsonObject().apply { addProperty("name", s.artist) }) })
                    add("meta", JsonObject().apply { addProperty("duration", s.secs); addProperty("isexplicit", false) })
                })
            })
        }
        val doc = JsonObject().apply {
            add("results", JsonObject().apply { add("hits", JsonObject().apply { add("hits", hits) }) })
        }
        json(ex, 200, doc.toString())
    }

    private fun json(ex: HttpExchange, code: Int, body: String) = StandIns.send(ex, code, body, "application/json")

    /** One second of 8 kHz 8-bit mono silence as a WAV file. */
    private val silence: ByteArray by lazy {
        val data = ByteArray(8000) { 0x80.toByte() }
        val out = ByteArrayOutputStream()
        fun int(v: Int, bytes: Int) = repeat(bytes) { out.write((v shr (8 * it)) and 0xFF) }
        out.write("RIFF".toByteArray()); int(36 + data.size, 4); out.write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(8000, 4); int(8000, 4); int(1, 2); int(8, 2)
        out.write("data".toByteArray()); int(data.size, 4); out.write(data)
        out.toByteArray()
    }
}
