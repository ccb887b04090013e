// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.android.appremote.api

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * One connection to the Spotify app. [connect] hands it over; [disconnect] ends it.
 *
 * The stand-in's Spotify app is one player inside this process (every connection drives the same
 * one): it accepts every connect unless [refuse] is set, and plays generated tracks.
 */
class SpotifyAppRemote private constructor() {

    internal var connected = true

    val isConnected: Boolean get() = connected

    val playerApi: PlayerApi = PlayerApi(this)

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /** Stand-in only: when set, every connect fails with it (e.g. Spotify refusing the app). */
        @JvmStatic
        var refuse: Throwable? = null

        /** Connects to Spotify. The listener hears the outcome later, on the main looper. */
        @JvmStatic
        fun connect(context: Context, params: ConnectionParams, listener: Connector.ConnectionListener) {
            main.post {
                val why = refuse
                if (why != null) listener.onFailure(why) else listener.onConnected(SpotifyAppRemote())
            }
        }

        /** Ends a connection; its subscriptions end and its calls fail from then on. */
        @JvmStatic
        fun disconnect(remote: SpotifyAppRemote?) {
            if (remote == null || !remote.connected) return
            remote.connected = false
            StandInPlayer.dropSubscriptions(remote)
        }
    }
}
