// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.client

fun interface ErrorCallback {
    fun onError(t: Throwable)
}
