// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.types

class Artist(
    @JvmField val name: String,
    @JvmField val uri: String,
)
