/*
 * Forwards playback controls for "spotify:" items to the Spotify app's player, asking the link
 * function for the connection on every call. While that function returns null, each control does
 * nothing, and play and skipToIndex also ignore URIs that SourceKind.of does not map to SPOTIFY.
 */
package org.velleren.kidsplayer.offlinetest

import com.spotify.android.appremote.api.PlayerApi
import com.spotify.android.appremote.api.SpotifyAppRemote

/** Plays "spotify:" items through the Spotify app via [SpotifyAppRemote]. */
class SpotifySource(private val link: () -> SpotifyAppRemote?) : MusicSource {

    override val kinds = setOf(SourceKind.SPOTIFY)

    private val player: PlayerApi? get() = link()?.playerApi

    /**
     * Ready only when a connection exists and reports itself connected.
     */
    override fun ready(): Boolean = link().let { it != null && it.isConnected }

    private fun ours(uri: String) = SourceKind.of(uri) == SourceKind.SPOTIFY

    override fun pause() { player?.pause() }
    override fun resume() { player?.resume() }
    override fun seekTo(ms: Long) { player?.seekTo(ms) }

    fun play(uri: String) { if (ours(uri)) player?.play(uri) }
    fun setShuffle(on: Boolean) { player?.setShuffle(on) }
    fun skipToIndex(listUri: String, index: Int) { if (ours(listUri)) player?.skipToIndex(listUri, index) }
    fun skipNext() { player?.skipNext() }
    fun skipPrevious() { player?.skipPrevious() }
}
