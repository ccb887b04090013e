// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.types

/** The playlist, album or show the player plays from. */
class PlayerContext(
    @JvmField val uri: String,
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val type: String,
)
