// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.types

/** One track (or episode) of what Spotify plays. */
class Track(
    @JvmField val uri: String,
    @JvmField val name: String,
    @JvmField val artist: Artist,
    /** Length in ms. */
    @JvmField val duration: Long,
)
