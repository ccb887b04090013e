// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.android.appremote.api

import com.spotify.protocol.client.CallResult
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.Empty
import com.spotify.protocol.types.PlayerContext
import com.spotify.protocol.types.PlayerState

/** The player of the Spotify app, through one connection. Calls on a dropped connection fail. */
class PlayerApi internal constructor(private val remote: SpotifyAppRemote) {

    private fun call(change: () -> Unit): CallResult<Empty> {
        if (!remote.isConnected) return CallResult.failed(IllegalStateException("Spotify is not connected"))
        change()
        return CallResult.ok(Empty())
    }

    /** Plays a track, or a playlist, album or show from its first track. */
    fun play(uri: String): CallResult<Empty> = call { StandInPlayer.play(uri, 0) }
    fun pause(): CallResult<Empty> = call { StandInPlayer.pause() }
    fun resume(): CallResult<Empty> = call { StandInPlayer.resume() }
    fun seekTo(positionMs: Long): CallResult<Empty> = call { StandInPlayer.seekTo(positionMs) }
    /** The stand-in plays in order either way. */
    fun setShuffle(enabled: Boolean): CallResult<Empty> = call { }
    /** Plays track [index] (from 0) of a playlist, album or show. */
    fun skipToIndex(uri: String, index: Int): CallResult<Empty> = call { StandInPlayer.play(uri, index) }
    fun skipNext(): CallResult<Empty> = call { StandInPlayer.skipNext() }
    fun skipPrevious(): CallResult<Empty> = call { StandInPlayer.skipPrevious() }

    /** The player's state now. */
    val playerState: CallResult<PlayerState>
        get() = if (!remote.isConnected) CallResult.failed(IllegalStateException("Spotify is not connected"))
                else CallResult.ok(StandInPlayer.state())

    /** Every change of the player's state, starting with the current one. */
    fun subscribeToPlayerState(): Subscription<PlayerState> =
        StandInPlayer.subscribeState(remote)

    /** Every change of what is played from, starting with the current one when there is one. */
    fun subscribeToPlayerContext(): Subscription<PlayerContext> =
        StandInPlayer.subscribeContext(remote)
}
