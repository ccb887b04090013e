// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.types

/** What Spotify's player is doing. */
class PlayerState(
    /** Null when nothing was ever played. */
    @JvmField val track: Track?,
    @JvmField val isPaused: Boolean,
    /** Where in the track, ms. */
    @JvmField val playbackPosition: Long,
    /** 1 while playing, 0 while paused. */
    @JvmField val playbackSpeed: Float,
)
