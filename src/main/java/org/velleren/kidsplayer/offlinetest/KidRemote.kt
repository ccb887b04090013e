package org.velleren.kidsplayer.offlinetest

import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.PlayerContext
import com.spotify.protocol.types.PlayerState

/**
 * This is a process-wide singleton, so its state outlives any single activity.
 */
object KidRemote {
    var app: SpotifyAppRemote? = null
    /** True while a connect is in flight. */
    var connecting: Boolean = false
    /** Why the last connection attempt failed. */
    var lastError: String = ""
    var refusedAt: Long = 0L
    /** When the current connect started. */
    var connectingSince: Long = 0L
    var stateSub: Subscription<PlayerState>? = null
    var contextSub: Subscription<PlayerContext>? = null
    /**
     * A null app counts as not connected.
     */
    val connected: Boolean get() = app?.isConnected == true
}
