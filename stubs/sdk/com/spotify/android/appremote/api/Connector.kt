// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.android.appremote.api

interface Connector {
    /** How a connect ends: on the main looper, once. */
    interface ConnectionListener {
        fun onConnected(spotifyAppRemote: SpotifyAppRemote)
        fun onFailure(throwable: Throwable)
    }
}
