/*
 * Tries several ways of getting Spotify to start playing from the host activity, and writes each
 * attempt and outcome through the supplied log function. connectBrowser finds Spotify's media
 * browser service and connects to it; on connection it builds a MediaController whose callback
 * feeds report, so browserPlay works only after a successful connect. openLink, searchPlay and key
 * send intents or media key events directly and need no connection. Every delayed follow-up
 * reading is posted to one main-thread Handler, and the browser and controller fields are shared
 * state that disconnectBrowser clears together.
 */
package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.service.media.MediaBrowserService
import android.view.KeyEvent

/**
 * Other ways of getting Spotify to play, for trying out side by side:
 * Spotify's media browser service, opening a Spotify address, a
 * play-from-search request, and media keys. Every step is written to [log].
 */
class Backup(private val activity: Activity, private val log: (String) -> Unit) {

    /**
     * Set by connectBrowser: browser exists from before connect() is called, while controller is
     * set only once onConnected runs; both return to null in disconnectBrowser.
     */
    private var browser: MediaBrowser? = null
    private var controller: MediaController? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * The line report last logged, so repeated callbacks carrying the same state and title log
     * nothing new, for example a metadata change that still yields "PLAYING: Song".
     */
    private var lastReported = ""

    // Spotify's own reports of its playback state and title, written to the
    // log whenever they change.

    private val controllerCallback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = report()
        override fun onMetadataChanged(metadata: MediaMetadata?) = report()
    }

    /**
     * Returns without logging when no controller is connected; a missing title shows as "?" and a
     * missing playback state as "NONE".
     */
    private fun report() {
        val c = controller ?: return
        val title = c.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "?"
        val state = stateName(c.playbackState?.state)
        val line = "$state: $title"
        if (line == lastReported) return
        lastReported = line
        log("Backup browser says: $line")
    }

    /**
     * Any code not listed here, such as a skipping state, is logged as "state " followed by its
     * number.
     */
    private fun stateName(state: Int?) = when (state) {
        PlaybackState.STATE_PLAYING -> "PLAYING"
        PlaybackState.STATE_PAUSED -> "PAUSED"
        PlaybackState.STATE_BUFFERING -> "BUFFERING"
        PlaybackState.STATE_STOPPED -> "STOPPED"
        PlaybackState.STATE_ERROR -> "ERROR"
        PlaybackState.STATE_CONNECTING -> "CONNECTING"
        PlaybackState.STATE_NONE, null -> "NONE"
        else -> "state $state"
    }

    // 1. Spotify's own browser

    // Spotify's browser service, if it is offering one at all.
    private fun spotifyBrowserService(): ComponentName? {
        // Asks the package manager for services in Spotify's package that answer the media browser
        // service action; the first match is used, and no match gives null.
        val query = Intent(MediaBrowserService.SERVICE_INTERFACE).setPackage("com.spotify.music")
        val info = activity.packageManager.queryIntentServices(query, 0).firstOrNull()
            ?: return null
        return ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
    }

    fun connectBrowser() {
        val target = spotifyBrowserService()
        if (target == null) {
            log("Backup browser: Spotify offers no media browser")
            return
        }
        // Drops any earlier connection first, so repeated taps do not leave an older controller's
        // callback registered.
        disconnectBrowser()
        log("Backup browser: connecting to ${target.className.substringAfterLast('.')}")
        // Declared before construction so the callback object can reach its own browser; by the
        // time onConnected runs, the assignment below has finished.
        var b: MediaBrowser? = null
        b = MediaBrowser(activity, target, object : MediaBrowser.ConnectionCallback() {
            override fun onConnected() {
                val mb = b ?: return
                // The callback is registered with the main handler, so state changes arrive and
                // are logged on the main thread.
                controller = MediaController(activity, mb.sessionToken).also {
                    it.registerCallback(controllerCallback, main)
                }
                log("Backup browser: CONNECTED (root '${mb.root}')")
                report()
                // List what Spotify offers at its top level.
                try {
                    // A failure to list the top level is only logged; the controller stays
                    // connected and usable.
                    mb.subscribe(mb.root, object : MediaBrowser.SubscriptionCallback() {
                        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowser.MediaItem>) {
                            log("Backup browser: top level has ${children.size}: " +
                                children.take(8).joinToString(", ") { it.description.title.toString() })
                        }
                        override fun onError(parentId: String) {
                            log("Backup browser: could not list the top level")
                        }
                    })
                } catch (t: Throwable) {
                    log("Backup browser: list failed ${t.javaClass.simpleName}: ${t.message}")
                }
            }

            override fun onConnectionFailed() { log("Backup browser: REFUSED by Spotify") }

            override fun onConnectionSuspended() {
                log("Backup browser: connection suspended")
            }
        }, null)
        // Stored before connect() so that disconnectBrowser can still reach and release it if
        // connect throws.
        browser = b
        try {
            b.connect()
        } catch (t: Throwable) {
            log("Backup browser: connect crashed ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    fun disconnectBrowser() {
        controller?.unregisterCallback(controllerCallback)
        controller = null
        // Errors from disconnecting are swallowed so the fields are always reset.
        runCatching { browser?.disconnect() }
        browser = null
    }

    /** Ask Spotify's own browser to play this one item. */
    fun browserPlay(item: SpotifyItem?, how: String) {
        if (item == null) { log("Backup: that item is missing"); return }
        val mc = controller
        if (mc == null) {
            log("Backup browser: not connected, tap 'Browser' first")
            return
        }
        log("Backup browser: $how ${item.uri}")
        try {
            // "playFromMediaId" passes the address as a media id, and any other value of how
            // parses it as a Uri for playFromUri.
            when (how) {
                "playFromMediaId" -> mc.transportControls.playFromMediaId(item.uri, null)
                else -> mc.transportControls.playFromUri(Uri.parse(item.uri), null)
            }
        } catch (t: Throwable) {
            log("Backup browser: $how crashed ${t.javaClass.simpleName}: ${t.message}")
        }
        // A second reading a few seconds on.
        main.postDelayed({ report() }, 4000)
    }

    // 2. Opening a Spotify address

    /**
     * Open a Spotify address in Spotify, optionally with ":play" added and a
     * PLAY key sent a few seconds later.
     */
    fun openLink(item: SpotifyItem?, autoplaySuffix: Boolean, thenPlayKey: Boolean) {
        if (item == null) { log("Backup: that item is missing"); return }
        var uri = item.uri
        // With autoplaySuffix, ":play" is appended to the stored address, so "spotify:album:abc"
        // is opened as "spotify:album:abc:play".
        if (autoplaySuffix) uri = "$uri:play"
        log("Backup link: opening $uri${if (thenPlayKey) " then PLAY key in 4 s" else ""}")
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    .setPackage("com.spotify.music")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (t: Throwable) {
            log("Backup link: FAILED ${t.javaClass.simpleName}: ${t.message}")
            // Returning here means no PLAY key is scheduled after a failed launch.
            return
        }
        // The PLAY key follows 4 seconds after Spotify was asked to open the address.
        if (thenPlayKey) main.postDelayed({ key(KeyEvent.KEYCODE_MEDIA_PLAY, "PLAY") }, 4000)
    }

    // Ask Spotify to play by name, optionally as a playlist, and report a few
    // seconds later whether any music is playing.
    fun searchPlay(name: String, focusPlaylist: Boolean) {
        if (name.isBlank()) { log("Backup search: type a name first"); return }
        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).apply {
            setPackage("com.spotify.music")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(SearchManager.QUERY, name)
            if (focusPlaylist) {
                // Playlist focus adds the media focus extra and reuses the same name as the
                // playlist extra.
                putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/playlist")
                putExtra(MediaStore.EXTRA_MEDIA_PLAYLIST, name)
            }
        }
        log("Backup search: asking Spotify to play '$name'" +
            if (focusPlaylist) " as a playlist" else "")
        try {
            activity.startActivity(intent)
        } catch (t: Throwable) {
            log("Backup search: FAILED ${t.javaClass.simpleName}: ${t.message}")
            // Returning here skips the 6-second check when the intent could not be started.
            return
        }
        val am = activity.getSystemService(AudioManager::class.java)
        // isMusicActive reports whether any app is playing music, not Spotify alone.
        main.postDelayed({
            log("Backup search: 6 s later, music active: ${am.isMusicActive}")
        }, 6000)
    }

    // 3. Media keys

    fun key(code: Int, name: String) {
        val am = activity.getSystemService(AudioManager::class.java)
        // A down event followed by an up event makes one full key press, dispatched through the
        // AudioManager.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        // Music activity is read once right away and again 3 seconds later, so the log shows
        // whether the key changed anything.
        log("Backup key: $name sent (music active: ${am.isMusicActive})")
        main.postDelayed({
            log("Backup key: 3 s after $name, music active: ${am.isMusicActive}")
        }, 3000)
    }
}
