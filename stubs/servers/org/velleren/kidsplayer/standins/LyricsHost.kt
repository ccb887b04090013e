/*
 * Stand-in for LRCLIB (lrclib.net), the lyrics service Lyrics asks: /api/get (a match by track
 * and artist) and /api/search (candidates by track and artist), answered from a few songs of its
 * own, written for the stand-in Spotify app's generated tracks.
 */
package org.velleren.kidsplayer.standins

import com.google.gson.Gson

object LyricsHost {

    /** One song the stand-in knows, in LRCLIB's answer shape. */
    class Song(
        val id: Int,
        val trackName: String,
        val artistName: String,
        val albumName: String,
        val duration: Double,
        val instrumental: Boolean,
        val plainLyrics: String?,
        val syncedLyrics: String?,
    )

    private val SONGS = listOf(
        Song(1, "Track 1", "Stand-in Artist", "Stand-in Album", 180.0, false,
            "Wake up, little sun\nThe morning has begun\nStretch up to the sky\nAnd wave the night goodbye",
            "[00:00.50]Wake up, little sun\n[00:04.00]The morning has begun\n[00:08.00]Stretch up to the sky\n[00:12.00]And wave the night goodbye"),
        Song(2, "Track 2", "Stand-in Artist", "Stand-in Album", 180.0, false,
            "Puddles in a row\nJump in, here we go", null),
        Song(3, "Track 3", "Stand-in Artist", "Stand-in Album", 180.0, true, null, null),
    )

    private val gson = Gson()

    fun register() {
        StandIns.host("lrclib.net") { ex ->
            val q = StandIns.query(ex)
            val track = q["track_name"].orEmpty().trim()
            val artist = q["artist_name"].orEmpty().trim()
            val byArtist = SONGS.filter { it.artistName.equals(artist, ignoreCase = true) }
            when (ex.requestURI.path) {
                "/api/get" -> {
                    val song = byArtist.firstOrNull { it.trackName.equals(track, ignoreCase = true) }
                    if (song == null) StandIns.send(ex, 404, """{"code":404,"name":"TrackNotFound","message":"Failed to find specified track"}""", JSON)
                    else StandIns.send(ex, 200, gson.toJson(song), JSON)
                }
                "/api/search" -> StandIns.send(ex, 200,
                    gson.toJson(byArtist.filter { track.isNotEmpty() && it.trackName.contains(track, ignoreCase = true) }), JSON)
                else -> StandIns.send(ex, 404, "not found")
            }
        }
    }

    private const val JSON = "application/json"
}
