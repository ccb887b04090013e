// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.android.appremote.api

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.PlayerContext
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track

/**
 * The stand-in's Spotify app player. A track uri ("spotify:track:..." or "spotify:episode:...")
 * plays alone; any other uri plays [TRACKS] generated tracks "<uri>:track:1" to "<uri>:track:N",
 * each [TRACK_MS] long. The position runs on SystemClock while playing and carries on into the
 * next track; after the last one the player pauses at its end.
 */
internal object StandInPlayer {
    const val TRACKS = 5
    const val TRACK_MS = 180_000L

    private val main = Handler(Looper.getMainLooper())
    private var context: PlayerContext? = null
    private var tracks: List<Track> = emptyList()
    private var index = 0
    private var paused = true

    // The position at [baseAt] (elapsedRealtime); it grows from there while playing.
    private var basePos = 0L
    private var baseAt = 0L

    private val stateSubs = ArrayList<Pair<SpotifyAppRemote, Subscription<PlayerState>>>()
    private val contextSubs = ArrayList<Pair<SpotifyAppRemote, Subscription<PlayerContext>>>()

    /** Tells the subscribers when the playing track runs out. */
    private val trackEnd = Runnable { changed(false) }

    private fun now() = SystemClock.elapsedRealtime()

    /** Brings the position up to now, moving through the tracks that ended meanwhile. */
    private fun settle() {
        val t = now()
        if (!paused && tracks.isNotEmpty()) {
            var pos = basePos + (t - baseAt)
            while (pos >= tracks[index].duration) {
                if (index == tracks.lastIndex) { pos = tracks[index].duration; paused = true; break }
                pos -= tracks[index].duration
                index++
            }
            basePos = pos
        }
        baseAt = t
    }

    private fun tracksOf(uri: String): List<Track> {
        val artist = Artist("Stand-in Artist", "spotify:artist:standin")
        if (uri.startsWith("spotify:track:") || uri.startsWith("spotify:episode:"))
            return listOf(Track(uri, "Track " + uri.substringAfterLast(':'), artist, TRACK_MS))
        return (1..TRACKS).map { n -> Track("$uri:track:$n", "Track $n", artist, TRACK_MS) }
    }

    fun play(uri: String, at: Int) {
        settle()
        val fresh = context?.uri != uri
        if (fresh) {
            tracks = tracksOf(uri)
            val parts = uri.split(':')
            context = PlayerContext(uri, parts.drop(1).joinToString(" "), "", parts.getOrElse(1) { "" })
        }
        index = at.coerceIn(0, tracks.lastIndex)
        basePos = 0; paused = false
        changed(fresh)
    }

    fun pause() { settle(); paused = true; changed(false) }

    fun resume() {
        settle()
        if (tracks.isEmpty()) return
        // Resuming at the very end of the last track starts it over.
        if (basePos >= tracks[index].duration) basePos = 0
        paused = false
        changed(false)
    }

    fun seekTo(ms: Long) {
        settle()
        if (tracks.isEmpty()) return
        basePos = ms.coerceIn(0, tracks[index].duration)
        changed(false)
    }

    fun skipNext() {
        settle()
        if (tracks.isEmpty()) return
        if (index < tracks.lastIndex) { index++; basePos = 0; paused = false }
        else { basePos = tracks[index].duration; paused = true }
        changed(false)
    }

    /** Like Spotify: past the first 3 seconds, back to the start of the track; else the track before. */
    fun skipPrevious() {
        settle()
        if (tracks.isEmpty()) return
        if (basePos <= 3000 && index > 0) index--
        basePos = 0; paused = false
        changed(false)
    }

    fun state(): PlayerState {
        settle()
        return PlayerState(tracks.getOrNull(index), paused, basePos, if (paused) 0f else 1f)
    }

    fun subscribeState(remote: SpotifyAppRemote): Subscription<PlayerState> {
        val s = Subscription<PlayerState>()
        if (remote.isConnected) { stateSubs += remote to s; s.emit(state()) }
        else s.fail(IllegalStateException("Spotify is not connected"))
        return s
    }

    fun subscribeContext(remote: SpotifyAppRemote): Subscription<PlayerContext> {
        val s = Subscription<PlayerContext>()
        if (remote.isConnected) { contextSubs += remote to s; context?.let { s.emit(it) } }
        else s.fail(IllegalStateException("Spotify is not connected"))
        return s
    }

    fun dropSubscriptions(remote: SpotifyAppRemote) {
        val gone = IllegalStateException("Spotify disconnected")
        stateSubs.filter { it.first === remote }.forEach { it.second.fail(gone) }
        contextSubs.filter { it.first === remote }.forEach { it.second.fail(gone) }
        stateSubs.removeAll { it.first === remote }
        contextSubs.removeAll { it.first === remote }
    }

    /** Tells every subscriber, and sets the alarm for the end of the playing track. */
    private fun changed(contextChanged: Boolean) {
        val st = state()
        stateSubs.removeAll { it.second.isCanceled }
        contextSubs.removeAll { it.second.isCanceled }
        stateSubs.forEach { it.second.emit(st) }
        if (contextChanged) context?.let { c -> contextSubs.forEach { it.second.emit(c) } }
        main.removeCallbacks(trackEnd)
        val track = st.track
        if (!st.isPaused && track != null) main.postDelayed(trackEnd, maxOf(1L, track.duration - st.playbackPosition))
    }
}
